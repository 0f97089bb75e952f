package com.welmelix.quabevik.ui.lang;

import java.util.Date;

public class RecordingGap extends Recording {

  public RecordingGap() {
  }

  /**
   * @param startDate is the date of the start of this gap.
   * @param duration is the length of this gap in milliseconds.
   */
  public RecordingGap(long id, Date startDate, long duration) {
    super(id, startDate, duration, null, null);
  }

  /**
   * The gap runs from the end of r1 to the start of r2. For example, r1 at 1000 lasting 500 and r2
   * at 2000 give a gap at 1500 of 500 ms. It is negative if r2 starts before r1 ends.
   */
  public static final RecordingGap createGap(long id, Recording r1, Recording r2) {
    long t1 = r1.getStartTime() + r1.getDuration();
    long t2 = r2.getStartTime();
    long gap = t2 - t1;
    return new RecordingGap(id, new Date(t1), gap);
  }

}
