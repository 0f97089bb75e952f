/*
 * Builds a synthetic amplitude envelope for a given duration, with one random byte per frame
 * shaped by two sine curves.
 */
package com.welmelix.quabevik.data.lang;

public class CannedWaveform implements Waveform {

  static double FRAMES_PER_MILLI = 0.03828125;
  static double PERIOD = Math.PI;
  long duration;
  int frames;
  byte[] amplitudes;

  public CannedWaveform(long duration) {
    this.duration = duration;
    // The frame count rounds up: a duration of 1000 gives 1000 × 0.03828125 = 38.28, so 39 frames.
    frames = (int) Math.ceil(duration * FRAMES_PER_MILLI);
    amplitudes = initAmplitudes();
  }

  public byte[] getAmplitudes() {
    return amplitudes;
  }

  public int getAmplitude(int frame) {
    int amp;
    // Frames outside 0..frames-1 read as silence instead of throwing.
    if ((frame < 0) || (frame >= frames)) {
      amp = 0;
    } else {
      // Masking keeps the result in 0..255, so stored bytes above 127 are not read back as
      // negative.
      amp = 0xFF & ((int) amplitudes[frame]);
    }
    return amp;
  }

  public long getDuration() {
    return duration;
  }

  public int getFrames() {
    return frames;
  }

  protected byte[] initAmplitudes() {
    byte[] amps = new byte[frames];
    int i;
    double arg;
    for (i = 0; i < frames; i++) {
      // arg runs from 0 to just under PERIOD, so the first sine term forms a single hump across
      // the frames.
      arg = PERIOD * (((double)i) / ((double)frames));
      amps[i] = (byte)java.lang.Math.max(0, (256 * (
          (Math.random() * Math.sin(arg)) +
          (Math.random() * Math.sin(arg * 8.0 + 0.1))
                                        )));
    }
    return amps;
  }
}
