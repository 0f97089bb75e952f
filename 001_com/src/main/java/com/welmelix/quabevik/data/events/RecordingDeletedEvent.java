package com.welmelix.quabevik.data.events;

import com.welmelix.quabevik.data.DataEvent;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AudioData;
import com.welmelix.quabevik.data.lang.RecordingData;

/**
 * Event that occurs when a recording is deleted. Holds the data of the
 * deleted recording.
 * 
 */
public class RecordingDeletedEvent implements DataEvent {

	/**
	 * Id of the Visit containing the deleted recording
	 */
	protected long visitId;

	/**
	 * The data for the deleted recording
	 */
	protected RecordingData recordingData;

	/**
	 * The audio data for the deleted recording
	 */
	protected AudioData audioData;

	/**
	 * The data for the annotations that were deleted along with the recording
	 */
	protected AnnotationData[] annotations;

	/**
	 * Creates a new RecordingDeletedEvent for the specified recording and its
	 * annotations
	 */
	public RecordingDeletedEvent(long visitId,
			RecordingData recordingData, AnnotationData[] annotations,
			AudioData audioData) {
		// The annotations array is stored as passed in, not copied, so later changes the caller
		// makes to it show through this event.
		this.visitId = visitId;
		this.recordingData = recordingData;
		this.annotations = annotations;
		this.audioData = audioData;
	}


	/**
	 * Fixed label; it does not vary with the recording deleted.
	 */
	public String getDescription() {
		return "Recording Deleted";
	}

	public void undo(DataModel model) {
	}
}
