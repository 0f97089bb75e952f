/*
 * Callback interface that receives the LibraryNode that was selected.
 */
package com.welmelix.quabevik.tools.library;

public interface  LibraryNodeSelectionListener {
  public void nodeSelected(LibraryNode n);
}
