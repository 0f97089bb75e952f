/*
 * Receives non-fatal warnings raised while checking input audio.
 */
package com.welmelix.lame;

public interface LameListener {
  
  void warning(String message);

}
