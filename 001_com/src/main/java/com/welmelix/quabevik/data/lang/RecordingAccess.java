/*
 * Reader for a stored recording's start time, duration, type, linked annotation ids and audio id.
 */
package com.welmelix.quabevik.data.lang;

public interface RecordingAccess extends BaseAccess {

  long getStartTime() throws java.io.IOException;

  long getDuration() throws java.io.IOException;

  long[] getAnnotationIds() throws java.io.IOException;

  long getType() throws java.io.IOException;

  long getAudioId() throws java.io.IOException;
}
