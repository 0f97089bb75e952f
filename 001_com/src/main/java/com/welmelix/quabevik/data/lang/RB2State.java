/*
 * Adds speaker settings and an array of recording controls, one per recording source, to the
 * common settings.
 */
package com.welmelix.quabevik.data.lang;

public class RB2State extends QuabevikState {

  /**
   * Index constants for positions in the recctrls array, one for each recording source.
   */
  public static final int REC_NOTES = 0;
  public static final int REC_SONG = 1;
  public static final int REC_EXT = 2;
  public static final int REC_LINE = 3;

  protected RecModeCtrl[] recctrls;
  protected int intSpkr;
  protected int autoSpkrSwitch;

  public RB2State(int loopDuration, int inactivityTimeout, int firmwareRevision,
                  int songButtonMode, int intSpkr, int autoSpkrSwitch, RecModeCtrl[] recctrls) {
    super(loopDuration, inactivityTimeout, firmwareRevision, songButtonMode);
    this.intSpkr = intSpkr;
    this.autoSpkrSwitch = autoSpkrSwitch;
    // The caller's array is kept by reference, and getRecctrls returns that same array, so a
    // change made through either reference shows in both.
    this.recctrls = recctrls;
  }

  public RecModeCtrl[] getRecctrls() {
    return recctrls;
  }

  public int getIntSpkr() {
    return intSpkr;
  }

  public int getAutoSpkrSwitch() {
    return autoSpkrSwitch;
  }
}
