/*
 * Holds one recording in memory and orders recordings by start time, so sorted collections of them
 * run in time order. The values come from arguments, from a RecordingAccess reader or from another
 * RecordingData. audioId starts as NO_ID in every constructor and changes only through a copy from
 * a source or through setAudioId.
 */
package com.welmelix.quabevik.data.lang;

public class RecordingDataImpl extends DataObjectImpl implements RecordingData, Comparable {

  protected long startTime;
  protected long duration;
  protected long[] annotationIds;
  protected long type;
  protected long audioId;

  public RecordingDataImpl() {
    super(NO_ID);
    audioId = NO_ID;
  }

  /**
   * This constructor takes no audio id, so audioId stays NO_ID until setAudioId is called.
   */
  public RecordingDataImpl(long id, long startTime, long duration, long[] annotationIds,
                           long type) {
    super(id);
    audioId = NO_ID;
    this.startTime = startTime;
    this.duration = duration;
    this.annotationIds = annotationIds;
    this.type = type;
  }

  public RecordingDataImpl(RecordingAccess ra) throws java.io.IOException {
    super(ra);
    audioId = NO_ID;
    // A null source leaves the times and type at 0 and annotationIds null.
    if (ra != null) {
      startTime = ra.getStartTime();
      duration = ra.getDuration();
      annotationIds = ra.getAnnotationIds();
      type = ra.getType();
      audioId = ra.getAudioId();
    }
  }

  public RecordingDataImpl(RecordingData rd) {
    super(rd);
    audioId = NO_ID;
    if (rd != null) {
      startTime = rd.getStartTime();
      duration = rd.getDuration();
      // The array reference is stored as returned, and getAnnotationIds hands back that same
      // reference.
      annotationIds = rd.getAnnotationIds();
      type = rd.getType();
      audioId = rd.getAudioId();
    }
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long[] getAnnotationIds() {
    return annotationIds;
  }

  public void setAnnotationIds(long[] annotationIds) {
    this.annotationIds = annotationIds;
  }

  public long getType() {
    return type;
  }

  public void setType(long type) {
    this.type = type;
  }

  public long getAudioId() {
    return audioId;
  }

  public void setAudioId(long audioId) {
    this.audioId = audioId;
  }

  public int compareTo(Object o) {
    RecordingData rd = (RecordingData)o;
    // Returns the sign of the difference instead of casting it to int, so large gaps keep their
    // sign: a gap of 5,000,000,000 gives 1. Two recordings with the same start time compare as 0
    // whatever their ids.
    long diff = getStartTime() - rd.getStartTime();
    return (diff < 0)? -1 : ((diff > 0)? 1 : 0);
  }
}
