package com.welmelix.quabevik.data;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the download interface using the JNI Downloader.
 */
public class JniDownloader extends Thread implements Downloader, com.quabevik.jni.DownloadListener
{
	/** Listener to brief on events from the downloader. */
	protected DownloadListener listener;
	
	/** Directory containing jni DLLs */
	protected File dllDir;
	
	/** True if the downloader is running. */
	protected boolean running = false;

	/** JNI downloader */
	protected com.quabevik.jni.Downloader downloader;
	
	/** Stream to load from instead of file resources, if set. */
	protected InputStream in;
	
	/**
	 * Constructor
	 * @param dllDir location of JNI files
	 * @param listener listener to brief on progress
	 */
	public JniDownloader(File dllDir, DownloadListener listener)
	{
		this(dllDir, null, listener);
	}

	/**
	 * Constructor
	 * @param dllDir location of JNI files
	 * @param in input source to load from (instead of from file).
	 * @param listener listener to brief on progress
	 */
	public JniDownloader(File dllDir, InputStream in, DownloadListener listener)
	{
		this.listener = listener;
		this.in = in;
		this.dllDir = dllDir;
	}
	
	/**
	 * Start the download.	
	 */
	public void start()
	{
		running = true;
		super.start();
	}
	
	/**
	 * Run method. 
	 */
	public void run()
	{
		// This local shadows the field. The finally block closes whatever getStream returned,
		// including a stream passed to the constructor.
		InputStream in = null;
		
		try
		{
			BaseQuabevik rb = BaseQuabevik.getQuabevik();
			
			// Null means no device was found: the listener is told and nothing is downloaded.
			if (rb == null)
			{
				listener.noQuabevik();
			}
			else
			{
				downloader = rb.getDownloader(this);
				
				in = getStream(rb instanceof Quabevik2 ? "RB2.BIN" : "rb.bin");
				
				downloader.download(in);
			}
		}
		catch (Exception e)
		{
			Resources.logStackTrace(e);
			listener.downloadError(e.getMessage());
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException x)
				{
				}
			}
		}
	}
	
	/**
	 * Get a stream to read from. If the input stream variable is not null then that is returned.
	 * Otherwise a file input stream will be constructed with the given file name.
	 * @param filename the file to use if reading from file.
	 * @return an input stream. 
	 */
	protected InputStream getStream(String filename) throws IOException
	{
		if (in == null)
		{
			File f  = new File(Resources.getInstance().getEtcDir(), filename);
			return new java.io.FileInputStream(f);
		}
		else
		{
			return in;
		}
	}
	
	/**
	 * Download threw an error.
	 */
	public void downloadError(int code)
	{
		// Codes other than 1 and 2 are reported as "Unknown".
		String msg = "Unknown";
		
		// 2 = write error, 1 = read error
		if (code == 2)
		{
			msg = Resources.getInstance().getString("UploadDialog.Downloader.WriteError");
		}
		else if (code == 1)
		{
			msg = Resources.getInstance().getString("UploadDialog.Downloader.ReadError");
		}

		listener.downloadError(msg);
	}

	/**
	 * Download has finished.
	 */
	public void downloadFinished()
	{
		listener.downloadFinished();
	}

	/**
	 * Download is starting.
	 */
	public void downloadStarting()
	{
		listener.downloadStarting();
	}
	
	/**
	 * Command line tool for downloading from the command line.
	 * @param dlldir directory containing the JNI libraries
	 * @param firmwarePath location of binary firmware to load.
	 */
	public static void download(String dlldir, String firmwarePath) throws IOException
	{
		DownloadListener listener = new DownloadListener()
		{
			public void downloadError(String msg)
			{
				Resources.log("ERROR: " + msg);
			}
			
			public void downloadFinished()
			{
				Resources.log("Download finished.");
			}
			
			public void downloadStarting()
			{
				Resources.log("Download started ...");
			}
			
			public void noQuabevik()
			{
				Resources.log("Please plug in your Quabevik and try again");
			}
		};
		
		File dll = new File(dlldir);
		
		// The JNI libraries are loaded before the thread starts, so run() can find the device.
		Quabevik.load(dll);

		// The stream is owned by the downloader from here on; run() closes it when it ends.
		InputStream in = new FileInputStream(firmwarePath);
		
		JniDownloader downloader = new JniDownloader(dll, in, listener);
		downloader.start();
		
		try
		{
			// This blocks until run() ends, so the tool returns after the download. An interrupt
			// ends the wait early.
			downloader.join();
		}
		catch (InterruptedException e)
		{
		
		}
	}
}
