/*
 * Reader for a stored visit: title, comments, date and time zone, the ids of its recordings,
 * location, observers and weather, and an observers text kept alongside the observer ids.
 */
package com.welmelix.quabevik.data.lang;

public interface VisitAccess extends BaseAccess {

  String getTitle() throws java.io.IOException;

  String getComments() throws java.io.IOException;

  long[] getRecordingIds() throws java.io.IOException;

  long getLocationId() throws java.io.IOException;

  String getObservers() throws java.io.IOException;

  long[] getObserverIds() throws java.io.IOException;

  long getWeatherId() throws java.io.IOException;

  long getDate() throws java.io.IOException;

  String getTimeZone() throws java.io.IOException;
}
