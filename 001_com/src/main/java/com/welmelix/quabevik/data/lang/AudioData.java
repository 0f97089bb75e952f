/*
 * In-memory audio frame with its frame id and raw audio bytes, both read-only.
 */
package com.welmelix.quabevik.data.lang;

public interface AudioData extends DataObject {

  long getFrameId();

  byte[] getAudioBytes();
}
