/*
 * Reads one stored audio frame's id and bytes, appends audio with or without an explicit frame id,
 * and counts frames.
 */
package com.welmelix.quabevik.data.lang;

import java.io.IOException;

public interface AudioAccess extends BaseAccess {

  long getFrameId() throws java.io.IOException;

  byte[] getAudioBytes() throws java.io.IOException;

  void addAudio(long frameId, byte[] audioBytes) throws java.io.IOException;

  void addAudio(byte[] audioBytes) throws java.io.IOException;

  int countFrames() throws IOException;
}
