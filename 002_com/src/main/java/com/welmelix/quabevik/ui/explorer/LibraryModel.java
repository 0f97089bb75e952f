/*
 * Declares what the library navigator needs from its tree model: the root of the libraries tree,
 * lookup of installed libraries by id, loading a library from the device, installing a library,
 * and playback controls. play, stop and rewind take no node; they act on the node last passed to
 * select, so select must come before them.
 */
package com.welmelix.quabevik.ui.explorer;

public interface LibraryModel extends javax.swing.tree.TreeModel {
  public com.welmelix.quabevik.tools.library.LibraryNode getLibrariesRoot();
  public com.welmelix.quabevik.tools.library.Library getLibrary(String libid);
  public com.welmelix.quabevik.tools.library.Library getLoadedLibrary();
  public void loadLibrary() throws com.welmelix.quabevik.util.QuabevikNotPresentException, 
                              com.welmelix.quabevik.util.LibraryNotFoundException,
                              com.welmelix.quabevik.util.LibraryParseException,
                              com.welmelix.quabevik.util.LibraryOldStyleException,
                              java.io.IOException;
  /**
   * Whether a library is added, replaced or ignored is up to the implementation;
   * DefaultLibraryModel decides by comparing ids and versions.
   */
  public void installLibrary(com.welmelix.quabevik.tools.library.Library library);
  /**
   * In DefaultLibraryModel this returns false when the selected node is not a recording, and tells
   * the listener only when playback ends normally.
   */
  public boolean play(com.welmelix.quabevik.ui.viewer.TaskListener listener) 
                 throws com.welmelix.quabevik.util.QuabevikNotPresentException, 
                        com.welmelix.quabevik.util.LibraryNotFoundException,
                        com.welmelix.quabevik.util.LibraryParseException,
                        java.io.IOException;
  public void stop();
  public void rewind(com.welmelix.quabevik.ui.viewer.TaskListener listener) 
                     throws com.welmelix.quabevik.util.QuabevikNotPresentException, 
                            com.welmelix.quabevik.util.LibraryNotFoundException,
                            com.welmelix.quabevik.util.LibraryParseException,
                            java.io.IOException;
  public void select(com.welmelix.quabevik.tools.library.LibraryNode n);
}
