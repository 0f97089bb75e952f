/*
 * Adds RB1-specific settings to the common ones: loop timeout, notes and song rates, recording
 * control, and the input monitor, wind filter and dual-press modes. All are plain ints set once in
 * the constructor and exposed only through getters.
 */
package com.welmelix.quabevik.data.lang;

public class RB1State extends QuabevikState {

  protected int loopTimeout;
  protected int notesRate;
  protected int songRate;
  protected int recordingControl;
  protected int inputMonitorMode;
  protected int windFilterMode;
  protected int dualPressMode;

  /**
   * The argument order differs from the superclass: loopTimeout sits between loopDuration and
   * inactivityTimeout, and songButtonMode comes after windFilterMode. Every parameter is an int,
   * so swapped arguments still compile without error.
   */
  public RB1State(int loopDuration, int loopTimeout, int inactivityTimeout, int firmwareRevision,
                  int notesRate, int songRate, int recordingControl, int inputMonitorMode,
                  int windFilterMode, int songButtonMode, int dualPressMode) {
    super(loopDuration, inactivityTimeout, firmwareRevision, songButtonMode);
    this.loopTimeout = loopTimeout;
    this.notesRate = notesRate;
    this.songRate = songRate;
    this.recordingControl = recordingControl;
    this.inputMonitorMode = inputMonitorMode;
    this.windFilterMode = windFilterMode;
    this.dualPressMode = dualPressMode;
  }

  public int getLoopTimeout() {
    return loopTimeout;
  }

  /**
   * Returns the notesRate field; the getter and the field have different names, as with songRate
   * below.
   */
  public int getNotesCompressionRate() {
    return notesRate;
  }

  public int getSongCompressionRate() {
    return songRate;
  }

  public int getRecordingControl() {
    return recordingControl;
  }

  public int getInputMonitorMode() {
    return inputMonitorMode;
  }

  public int getWindFilterMode() {
    return windFilterMode;
  }

  public int getDualPressMode() {
    return dualPressMode;
  }
}
