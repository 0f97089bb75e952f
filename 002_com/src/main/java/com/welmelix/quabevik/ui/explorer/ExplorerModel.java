/*
 * Declares a Swing tree model whose nodes are Location objects. It has operations to add a child
 * under a parent, delete or rename a node, and look nodes up by id, by child name, by tree path
 * from the root, and by a start and end date range.
 */
package com.welmelix.quabevik.ui.explorer;

public interface ExplorerModel extends javax.swing.tree.TreeModel {
  public void addLocation(com.welmelix.quabevik.ui.lang.Location parent, com.welmelix.quabevik.ui.lang.Location newLoc);
  public void deleteLocation(com.welmelix.quabevik.ui.lang.Location parent, com.welmelix.quabevik.ui.lang.Location loc);
  public void updateLocation(com.welmelix.quabevik.ui.lang.Location loc, String newName);
  
  public com.welmelix.quabevik.ui.lang.Location getRootNode();
  public javax.swing.tree.TreePath getPath(com.welmelix.quabevik.ui.lang.Location loc);
  public com.welmelix.quabevik.ui.lang.Location getNode(long id);
  public com.welmelix.quabevik.ui.lang.Location getChildNode(com.welmelix.quabevik.ui.lang.Location loc, String name);
  public com.welmelix.quabevik.ui.lang.LocationDateNode getDateNode(long startDate, long endDate);
}
