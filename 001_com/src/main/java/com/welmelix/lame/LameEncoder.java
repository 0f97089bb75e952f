/*
 * Declares how an audio file is converted into an MP3 file.
 */
package com.welmelix.lame;

import java.io.File;
import java.io.IOException;

public interface LameEncoder {
  
  void encode(File in, File out) throws IOException;
  
  void encode(File in, File out, LameListener listener) throws IOException;

}
