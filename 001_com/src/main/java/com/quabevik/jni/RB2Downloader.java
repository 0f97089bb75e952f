package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.InputStream;

public class RB2Downloader extends Downloader
{
	public RB2Downloader(DownloadListener listener)
	{
		super(listener);
	}
	
	@Override
	protected int getBlockSize()
	{
		return (int)RB2Params.BLOCK_SIZE;
	}

	/**
	 * downloadFinished is sent only if both the upgrade and the reset succeed. The device is
	 * closed either way.
	 */
	@Override
	public void download(InputStream in)
	{
		listener.downloadStarting();
		Quabevik2 rb = null;
		try
		{
			rb = new Quabevik2();
			rb.upgrade(in);
			rb.reset();
			// give the RB time to settle before trying to talk to it.... crude but effective.
			try {
				Thread.currentThread().sleep(3000); // 3s
			} catch (InterruptedException e) {}
			listener.downloadFinished();
		}
		catch(Exception e)
		{
			Resources.logStackTrace(e);
			listener.downloadError(2);
		}
		finally
		{
			if (rb!=null)
			{
				rb.close();
			}
		}		
	}
}
