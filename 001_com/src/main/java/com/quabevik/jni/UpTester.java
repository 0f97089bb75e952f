/*
 * Console test of uploading: the listener prints progress, completion and cancellation. main finds
 * the device, builds an uploader with a DataAccess from a DataAccessBridge and runs the upload.
 * Any exception is logged.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.lang.LocationData;

import java.text.DateFormat;
import java.util.Date;

public class UpTester implements UploadListener
{
	public void 		progressIndication(int blocksDone)
	{
		System.out.println("Blocks done = " + blocksDone);
	}
	/**
	 * Logs the requested date and returns null for every date, so no location is supplied.
	 */
	public LocationData getLocation(Date date)
	{
		System.out.println("getLocation " + DateFormat.getDateInstance().format(date));
		return null;
	}
	public void uploadFinished()
	{
		System.out.println("Finished");
	}
	public void uploadCancelled()
	{
		System.out.println("Cancelled");
	}

	public static void main(String[] args)
	{
		try
		{
			Quabevik2 rb = new Quabevik2();
			UpTester upt = new UpTester();
			RB2Uploader up = rb.getUploader(upt, new DataAccessBridge(null, false).getDataAccess());
			up.upload();
		}
		catch (Exception e) 
		{
			Resources.logStackTrace(e);
		}
	}
}
