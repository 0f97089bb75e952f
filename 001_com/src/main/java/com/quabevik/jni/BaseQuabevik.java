/*
 * Picks the connected recorder and declares what every recorder must offer: its state, its clock,
 * an uploader and a downloader, and access to its libraries. getQuabevik tries the RB2 first and
 * answers null when no recorder can be opened.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.DataAccess;

import java.io.IOException;
import java.util.List;

/**
 * A connected recorder: the RB1 (Quabevik) or the RB2 (Quabevik2).
 */
public abstract class BaseQuabevik
{
	/**
	 * The connected recorder, RB2 first, or null if there is none. Callers close it.
	 */
	public static BaseQuabevik getQuabevik()
	{
		if (Quabevik2.present())
			return new Quabevik2();
		// The RB1 is tried only when supported and present; if opening it fails, the error is
		// logged and the method falls through to answer null rather than throw.
		if (Quabevik.isRB1Supported() && Quabevik.present())
		{
			try
			{
				return new Quabevik();
			}
			catch (IOException e)
			{
				Resources.logStackTrace(e);
			}
		}
		return null;
	}

	public abstract State getState() throws IOException;
	public abstract void setState(State state) throws IOException;
	public abstract long getTimeLagms();
	public abstract void setClock() throws IOException;
	public abstract void close();

	public abstract BaseUploader getUploader(UploadListener l, DataAccess dataAccess) throws IOException;
	public abstract Downloader getDownloader(DownloadListener l);

	public abstract int getMaxLibraries();
	public abstract boolean isLibraryPresent(int libnum) throws IOException;
	public abstract List readLibraryBlocks(int libnum) throws IOException;
	public abstract void readLibCluster(int libnum, int sector, byte[] buffer) throws IOException;
}
