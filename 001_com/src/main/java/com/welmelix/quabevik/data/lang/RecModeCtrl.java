/*
 * Mutable set of recording settings for one source, each held as a public int field; RB2State
 * keeps an array of these.
 */
package com.welmelix.quabevik.data.lang;

public class RecModeCtrl {

  public int enabled;
  public int inputMonitorMode;
  public int AGC;
  public int manualGain;
  public int windFilterMode;
  public int micbias;
  public int gain;
  public int rate;

  /**
   * Parameters are stored in the same order as the fields, with no validation.
   */
  public RecModeCtrl(int enabled, int inputMonitorMode, int AGC, int manualGain, int windFilterMode,
                     int micbias, int gain, int rate) {
    this.enabled = enabled;
    this.inputMonitorMode = inputMonitorMode;
    this.AGC = AGC;
    this.manualGain = manualGain;
    this.windFilterMode = windFilterMode;
    this.micbias = micbias;
    this.gain = gain;
    this.rate = rate;
  }
}
