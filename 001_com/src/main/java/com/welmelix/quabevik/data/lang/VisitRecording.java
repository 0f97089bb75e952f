/*
 * Pairs a visit id with a recording id, set at construction and read through getters.
 */
package com.welmelix.quabevik.data.lang;

public class VisitRecording 
{
	long visitId;
	long recordingId;
	
	public VisitRecording(long visitId, long recordingId) {
		this.visitId = visitId;
		this.recordingId = recordingId;
	}
	
	public long getVisitId() {
		return visitId;
	}
	
	public long getRecordingId() {
		return recordingId;
	}
}
