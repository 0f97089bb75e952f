/*
 * In-memory location with a parent link, a description and a time zone.
 */
package com.welmelix.quabevik.data.lang;

public interface LocationData extends ParentedObject {

  String getDescription();
  void setDescription(String description);

  String getTimeZone();
}
