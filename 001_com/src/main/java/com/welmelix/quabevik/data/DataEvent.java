/*
 * Pairs a description string with an undo applied to a DataModel.
 */
package com.welmelix.quabevik.data;

public interface DataEvent {
  public String getDescription();
  public void undo(DataModel d);
}
