/*
 * Callbacks an uploader uses to report blocks done, look up a location for a date, and signal
 * cancellation or completion.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.data.lang.LocationData;

import java.util.Date;

public interface UploadListener
{
	public void 		progressIndication(int blocksDone);
	public LocationData getLocation(Date date);
	public void uploadCancelled();
	public void uploadFinished();
}
