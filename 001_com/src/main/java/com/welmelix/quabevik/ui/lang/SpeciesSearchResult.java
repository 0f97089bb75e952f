/*
 * Steps through the visit recordings that match a species and pattern, starting at the selected
 * visit or recording and wrapping at either end of the list. The constructor fetches the matches
 * and fixes the start index. next moves the index, while isDone and the willWrap checks look one
 * step ahead. getVisit and getRecording load the entry at the current index from the model. The
 * first call to next only marks the search as started, so the start entry is visited before any
 * step.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.lang.VisitRecording;

import java.io.IOException;

public class SpeciesSearchResult {
  public static final int ERROR         = 0;
  public static final int NO_RESULTS    = 1;
  public static final int DONE          = 2;
  public static final int WILL_WRAP     = 3;
  public static final int OK            = 4;

  public static final int FORWARD  = 1;
  public static final int BACKWARD = -1;


  /**
   * Stays empty when fetching fails, so isNone then reports no results.
   */
  protected VisitRecording[] visitRecordings;
  protected int startIndex = 0;
  protected int index = -1;
  protected boolean started = false;
  protected int direction = 1;

  protected Visit currentVisit;

  protected DataModel model;

  public SpeciesSearchResult(Species species, String regex, DataModel model, Visit selectedVisit,
                             Recording selectedRecording, int direction) {
    this.model = model;
    try {
      visitRecordings = model.getRecordings(species, regex, false);
      startIndex = startIndex(selectedVisit, selectedRecording);
      index = startIndex;
      this.direction = direction;
    } catch (Exception e) {
      Resources.logStackTrace(e);
      // startIndex, index and direction keep their initial 0, -1 and 1 here, so isNone should be
      // checked before getVisit or getRecording.
      visitRecordings = new VisitRecording[0];
    }
  }

  protected int startIndex(Visit visit, Recording recording) {
    if (visit != null) {
      // A given recording takes precedence over the visit; when no entry matches, the search
      // starts at entry 0.
      if (recording == null) {
        for (int i = 0; i < visitRecordings.length; i++) {
          if (visitRecordings[i].getVisitId() == visit.getId())
            return i;
        }
      } else {
        for (int i = 0; i < visitRecordings.length; i++) {
          if (visitRecordings[i].getRecordingId() == recording.getId())
            return i;
        }
      }
    }
    return 0;
  }

  public boolean isNone() {
    return visitRecordings.length == 0;
  }

  public boolean isDone() {
    if (started) {
      // Done once the next step would land back on the entry the search began with.
      return lookAhead() == startIndex;
    } else {
      return false;
    }
  }

  public Visit getVisit() throws AccessException, IOException {
    long visitId = visitRecordings[index].getVisitId();
    // The cached visit is refetched only when the current entry belongs to a different visit.
    if (currentVisit == null || currentVisit.getId() != visitId) {
      currentVisit = model.getVisit(visitId);
    }
    return currentVisit;
  }

  public Recording getRecording() throws AccessException, IOException {
    return model.getRecording(visitRecordings[index].getRecordingId());
  }

  // Advances the index; the first call only marks the search as started.
  public void next() {
    if (index == startIndex && !started) {
      started = true;
    } else {
      index = lookAhead();
    }
  }

  // Returns the next index based upon the current index and direction,
  // wrapping around at either end.
  protected int lookAhead() {
    int i = index;
    i += direction;
    // With five entries, stepping forward from 4 gives 0 and stepping backward from 0 gives 4.
    if (i == visitRecordings.length)
      i = 0;
    if (i < 0)
      i = visitRecordings.length - 1;
    return i;
  }

  public boolean willWrapBack() {
    return direction == FORWARD && willWrap(0);
  }

  public boolean willWrapForward() {
    return direction == BACKWARD && willWrap(visitRecordings.length - 1);
  }

  public boolean willWrap(int i) {
    // True when the next step lands on i but the search did not begin there, as when a forward
    // search that began further in is about to go from the last entry to 0.
    return started && lookAhead() == i && startIndex != i;
  }
}
