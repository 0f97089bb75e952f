/*
 * Checks a WAV file before encoding by parsing its header and applying format rules.
 */
package com.welmelix.lame;

import com.welmelix.quabevik.tools.wav.WavParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;

public class LameUtil {

  public static void checkWav(File in, LameListener listener)
      throws LameException, IOException {
    FileInputStream fis = new FileInputStream(in);
    WavParser wp = new WavParser();
    try {
      wp.parse(fis);
    }
    catch (ParseException e) {
      throw new LameException("Bad wav: " + e.getMessage());
    }
    finally {
      // The stream is closed before any rule is checked, whether or not parsing succeeded.
      fis.close();
    }
    // Format tag 1 is uncompressed PCM in the WAV standard.
    if (wp.getTag() != 1) {
      throw new LameException("Bad wav tag");
    }
    // Extra channels only produce a warning, and only when a listener is given.
    if (wp.getChannels() != 1 && listener != null) {
      listener.warning("NotMono");
    }
    // Rates from 44000 to 44200 inclusive are accepted; e.g. 44056 passes with a Not44100Hz
    // warning, while 48000 throws.
    if (wp.getSamplesPerSec() < 44000 || wp.getSamplesPerSec() > 44200) {
      throw new LameException("Not 44.1 kHz");
    }
    if (wp.getSamplesPerSec() != 44100 && listener != null) {
      listener.warning("Not44100Hz");
    }
    if (wp.getBitsPerSample() != 16) {
      throw new LameException("Not 16 bit");
    }
  }

}
