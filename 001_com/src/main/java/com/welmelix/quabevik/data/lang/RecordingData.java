/*
 * In-memory recording: start time, duration, linked annotation ids, audio id, and a type matching
 * one of the four constants below.
 */
package com.welmelix.quabevik.data.lang;

public interface RecordingData extends DataObject {

  long VOICE = 0;
  long SONG = 1;
  long TEXT = 2;
  long GAP = 3;

  long getStartTime();
  void setStartTime(long startTime);

  long getDuration();

  long[] getAnnotationIds();
  void setAnnotationIds(long[] annotationIds);

  long getType();

  long getAudioId();
  void setAudioId(long audioId);
}
