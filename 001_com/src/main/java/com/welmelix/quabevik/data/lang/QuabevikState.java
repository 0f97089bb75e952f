/*
 * Read-only holder for the settings shared by RB1State and RB2State: loop duration, inactivity
 * timeout, firmware revision and song button mode, all set once at construction.
 */
package com.welmelix.quabevik.data.lang;

public abstract class QuabevikState {

  protected int loopDuration;
  protected int inactivityTimeout;
  protected int firmwareRevision;
  protected int songButtonMode;

  /**
   * Values are stored as given, with no range checks.
   */
  public QuabevikState(int loopDuration, int inactivityTimeout, int firmwareRevision,
         int songButtonMode) {
    this.loopDuration = loopDuration;
    this.inactivityTimeout = inactivityTimeout;
    this.firmwareRevision = firmwareRevision;
    this.songButtonMode = songButtonMode;
  }

  public int getLoopDuration() {
    return loopDuration;
  }

  public int getInactivityTimeout() {
    return inactivityTimeout;
  }

  public int getFirmwareRevision() {
    return firmwareRevision;
  }

  public int getSongButtonMode() {
    return songButtonMode;
  }
}
