/*
 * Callbacks for the start, cancellation and end of a playback.
 */
package com.welmelix.quabevik.tools.library;

public interface PlayListener {
  public void playStarted();
  public void playCancelled();
  public void playComplete();  
}
