package com.welmelix.quabevik.ui.lang;

/**
 * A span of time: a start time and a duration, in milliseconds.
 */
public class TimeSpan {
  protected long startTime;
  protected long duration;

  public TimeSpan(long startTime, long duration) {
    this.startTime = startTime;
    this.duration = duration;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * A span starting at 1500 with a duration of 250 stops at 1750.
   */
  public long getStopTime() {
    return startTime + duration;
  }
}
