/*
 * A recording with a start time, duration, optional note and annotations. Setting the note derives
 * the song, voice and text flags from its subclass, and a recording without a note counts as a
 * gap. hasSpecies scans the annotations for a species equal to the given one.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.data.DataUtil;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;

import java.util.Date;

public class Recording extends RecordingDataImpl {
  protected Note note;
  protected Annotation[] annotations;
  protected boolean isSong;
  protected boolean isVoice;
  protected boolean isInfo;

  public Recording() {
  }

  /**
   * startDate must be non-null. The annotation ids and note type are passed to the data layer,
   * while the objects themselves are kept here.
   */
  public Recording(long id, Date startDate, long duration, Note note, Annotation[] annotations) {
    super(id, startDate.getTime(), duration, DataUtil.toIds(annotations), DataUtil.toType(note));
    setNote(note);
    this.annotations = annotations;
  }

  public Recording(RecordingData recordingData) {
    super(recordingData);
  }

  public Date getStartDate() {
    return new Date(getStartTime());
  }

  public long getDuration() {
    long duration = super.getDuration();
    return duration;
  }

  public Note getNote() {
    return note;
  }

  public void setNote(Note note) {
    this.note = note;
    // A null note clears all three flags.
    isSong = note instanceof SongNote;
    isVoice = note instanceof VoiceNote;
    isInfo = note instanceof TextNote;
  }

  public boolean isSong() {
    return isSong;
  }

  public boolean isVoice() {
    return isVoice;
  }

  public boolean isInfo() {
    return isInfo;
  }

  public boolean hasNote() {
    return note != null;
  }

  public boolean isGap() {
    return !hasNote();
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  public void setAnnotations(Annotation[] annotations) {
    this.annotations = annotations;
  }

  public boolean hasSpecies(Species species) {
    if  (annotations != null) {
      for (int i = 0; i < annotations.length; i++) {
        Annotation a = annotations[i];
        // Species.equals compares by collator order, so a different Species object with a matching
        // description also counts.
        if (a.getSpecies() != null && a.getSpecies().equals(species)) {
          return true;
        }
      }
    }
    return false;
  }

}
