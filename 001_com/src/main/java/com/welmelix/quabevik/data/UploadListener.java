package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.lang.LocationData;

import java.util.Date;

/**
 * Interface to receive upload callbacks from the uploader.
 */
public interface UploadListener
{
	/**
 	 * Handle next location pair.
 	 * @param last location last found.
 	 * @param date agreed start date of attaching this location.
 	 * @return the next location
 	 */
	public LocationData getNextLocation(LocationData last, Date date);
	
	/**
	 * Upload progress indication.
	 * @param blocksDone number of blocks done
	 */
	public void uploadProgress(int blocksDone);
	
	/**
	 * Upload has started. 
	 * @param totalBlocks number of uploadable blocks on the quabevik
	 * @param version firmware version
	 */
	public void uploadStarted(int totalBlocks, int version);
	
	/**
	 * Upload has finished.
	 */
	public void uploadFinished();
	
	/**
	 * Upload has been cancelled
	 */
	public void uploadCancelled();
	
	/**
	 * Report upload problem.
	 * @param message message describing problem.
	 */
	public void uploadError(String message);
	
	/**
	 * Report no quabevik found.
	 */
	public void noQuabevik();
}
