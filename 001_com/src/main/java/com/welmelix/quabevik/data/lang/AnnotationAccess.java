/*
 * Read-only view of a stored annotation: species id, quantity, comment and star count, each read
 * able to fail with IOException.
 */
package com.welmelix.quabevik.data.lang;

public interface AnnotationAccess extends BaseAccess {

  long getSpeciesId() throws java.io.IOException;

  String getQuantity() throws java.io.IOException;

  String getComment() throws java.io.IOException;

  int getStars() throws java.io.IOException;
}
