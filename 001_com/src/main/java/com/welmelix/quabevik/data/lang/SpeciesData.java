/*
 * In-memory species with a parent link, a description and a BWPi id.
 */
package com.welmelix.quabevik.data.lang;

public interface SpeciesData extends ParentedObject {

  String getDescription();
  void setDescription(String description);

  String getBWPiId();
  void setBWPiId(String bwpiId);
}
