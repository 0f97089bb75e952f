/*
 * In-memory visit record with the same fields as its reader. Every field except the title has a
 * setter here, so code that uses only this interface cannot change a visit's title.
 */
package com.welmelix.quabevik.data.lang;

public interface VisitData extends DataObject {

  String getTitle();

  String getComments();
  void setComments(String comments);

  long[] getRecordingIds();
  void setRecordingIds(long[] recordingIds);

  long getLocationId();
  void setLocationId(long locationId);

  String getObservers();
  void setObservers(String observers);

  long[] getObserverIds();
  void setObserverIds(long[] observerIds);

  long getWeatherId();
  void setWeatherId(long weatherId);

  long getDate();
  void setDate(long date);

  String getTimeZone();
  void setTimeZone(String timeZone);
}
