/*
 * Callbacks for the stages of recording an announcement, from capture through playback to save.
 */
package com.welmelix.quabevik.tools.library;

public interface RecordListener {
  public void recordStarted();
  public void recordComplete();
  public void playbackStarted();
  public void playbackComplete();
  public void saveComplete();
  public void nothingToRecord();
}
