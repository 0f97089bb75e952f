package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.lang.LocationData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dummy uploader, for testing.
 */
public class DummyUploader extends Thread implements Uploader
{
	UploadListener listener;
	boolean running = false;
	int available = 100, uploaded = 0;
	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	LocationData lastLocation;
	
	/**
	 * Constructor
	 * @param listener listener to brief on progress
	 */
	public DummyUploader(UploadListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Start the upload.
	 */
	public void start()
	{
		running = true;
		super.start();
	}
	
	/**
	 * Cancel the upload
	 */
	public void cancel()
	{
		running = false;
	}
	
	/**
	 * Get the number of recordings available for upload.
	 * @return number of recordings
	 */
	public int getAvailableCount()
	{
		return available;
	}
	
	/**
	 * Get number of recordings uploaded so far.
	 * @return number of recordings
	 */
	public int getUploadedCount()
	{
		return uploaded;
	}
	
	/**
	 * Run method. Sends data to listener in handshake.
	 */
	public void run()
	{
		listener.uploadStarted(available, 0);
		try
		{
			Thread.currentThread().sleep(500);
		}
		catch (InterruptedException e)
		{
		
		}
		
		// The first location is requested with null as the last one.
		lastLocation = listener.getNextLocation(null, getDate("20050825"));

		while (running)
		{
			try
			{
				Thread.currentThread().sleep(500);
				
				// With available at 100, progress is reported for 12 through 96; the ninth step
				// reaches 108 and ends the loop without a progress call.
				uploaded += 12;

				if (uploaded == 420)
				{
					lastLocation = listener.getNextLocation(lastLocation, getDate("20050802"));
				}
				 
				if (uploaded < available)
				{
					listener.uploadProgress(uploaded);
				}
				else
				{
					break;
				}
			}
			catch (InterruptedException e)
			{
				/* nothing */
			}
		}
		
		// The loop only sets running to false through cancel(), so a loop that ends with running
		// still true is reported as finished, and one ended by cancel() as cancelled.
		if (running)
		{
			listener.uploadFinished();
		}
		else
		{
			listener.uploadCancelled();
		}
	}
	
	/**
	 * Get a date from the given string.
	 * @param s string to parse
	 * @return date object
	 */
	protected Date getDate(String s)
	{
		try
		{
			return dateFormat.parse(s);
		}
		catch (ParseException e)
		{
			return new Date();
		}
	}
}
