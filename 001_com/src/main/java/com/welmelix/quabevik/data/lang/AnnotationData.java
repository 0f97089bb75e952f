/*
 * In-memory annotation record; of its fields, only the species id has a setter in this interface.
 */
package com.welmelix.quabevik.data.lang;

public interface AnnotationData extends DataObject {

  long getSpeciesId();
  void setSpeciesId(long speciesId);

  String getQuantity();

  String getComment();

  int getStars();
}
