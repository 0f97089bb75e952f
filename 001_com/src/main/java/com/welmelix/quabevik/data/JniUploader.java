package com.welmelix.quabevik.data;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.BaseUploader;
import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.lang.LocationData;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of the upload interface using the JNI Uploader.
 */
public class JniUploader extends Thread implements Uploader, com.quabevik.jni.UploadListener
{
	/** Listener to brief on events from the uploader. */
	protected UploadListener listener;
	
	/** Directory containing jni DLLs */
	protected File dllDir;
	
	/** True if the uploader is running. */
	protected boolean running = false;
	
	/** Number of recordings available for upload from the quabevik. */
	protected int available = 0;
	
	/** Number of recordings uploaded so far. */
	protected int uploaded = 0;

	/** Firmware version reported by the uploader. */
	protected int firmwareVersion;
	
	/** date formatter */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/** last location uploaded. */
	protected LocationData lastLocation;
	
	/** jni uploader */
	protected BaseUploader uploader;
	
	/** data access */
	protected DataAccess dataAccess;
	
	/**
	 * Constructor
	 * @param dllDir location of JNI files
	 * @param listener listener to brief on progress
	 * @param dataAccess data access to pass to jni
	 */
	public JniUploader(File dllDir, UploadListener listener, DataAccess dataAccess)
	{
		this.listener = listener;
		this.dllDir = dllDir;
		this.dataAccess = dataAccess;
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
	 * Cancel the upload.
	 */
	public void cancel()
	{
		// The uploader stays null until run() gets it from the device. A cancel before that only
		// clears the flag.
		running = false;
		if (uploader != null)
		{
			uploader.cancel();
		}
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
		BaseQuabevik bird = BaseQuabevik.getQuabevik();

		try
		{
			if (bird == null)
			{
				listener.noQuabevik();
			}
			else
			{
				if (bird instanceof Quabevik2)
				{
					// The autorun check runs only for a Quabevik2 and only while TweakAutorun is
					// set; it defaults to true.
					boolean tweakautorun = Resources.getInstance().isSet("TweakAutorun", true);
					
					if (tweakautorun)
					{
						((Quabevik2)bird).checkAutoRun(Resources.getInstance().getQuabevikExe());
					}
				}
				
				uploader = bird.getUploader(this, dataAccess);
	
				firmwareVersion = uploader.getFirmwareVersion();
			
				available = uploader.getTotalBlocks();
			
				listener.uploadStarted(available, firmwareVersion);
				
				// uploadStarted is sent even when nothing is available, with a count of 0, but
				// upload() is then skipped.
				if (available > 0)
				{
					uploader.upload();
				}
				
				// The device is taken back and detached from the uploader, so the finally block
				// does not close it twice.
				bird = uploader.getRB();
				
				if (bird != null)
				{
					uploader.setRB(null);
					// The clock is set only if no cancel arrived during the upload.
					if (running)
						bird.setClock();
				}
			}
		}
		catch (Exception e)
		{
			Resources.logStackTrace(e);
			listener.uploadError(e.getMessage());
		}
		finally
		{
			
			// If bird instance initialized - close it.
			if (bird != null) 
				bird.close();

			if (uploader != null)
			{
				bird = uploader.getRB();
				if (bird != null) 
					bird.close();
			}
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
	
	/**
	 * Get location for the given date. Delegates to listener. JNI get location command.
	 * @param date date of location required
	 * @return location applicable for the date.
	 */
	public LocationData getLocation(Date date)
	{
		LocationData ld = listener.getNextLocation(lastLocation, date);
		
		// lastLocation moves only on a non-null answer, so after a null the next call passes the
		// same previous location again.
		if (ld != null)
		{
			lastLocation = ld;
		}
		
		return ld;
	}
	
	/**
	 * JNI progress indicator. Delegates to listener.
	 * @param blocksDone number of blocks completed so far.
	 */
	public void progressIndication(int blocksDone)
	{
		listener.uploadProgress(blocksDone);
	}
	
	/**
	 * JNI Upload cancelled command.
	 */
	public void uploadCancelled()
	{
		// Clearing running here stops run() from setting the clock afterwards.
		running = false;
		listener.uploadCancelled();
	}
	
	/**
	 * JNI Upload finished command.
	 */
	public void uploadFinished()
	{
		listener.uploadFinished();
	}
}
