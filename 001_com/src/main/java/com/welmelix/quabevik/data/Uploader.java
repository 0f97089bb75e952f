package com.welmelix.quabevik.data;

/**
 * Interface defining recording uploading.
 */
public interface Uploader
{
	/**
	 * Start the upload.
	 */
	public void start();
	
	/**
	 * Cancel the upload
	 */
	public void cancel();
	
	/**
	 * Get the number of recordings available for upload.
	 * @return number of recordings
	 */
	public int getAvailableCount();
	
	/**
	 * Get number of recordings uploaded so far.
	 * @return number of recordings
	 */
	public int getUploadedCount();
}
