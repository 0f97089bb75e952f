/*
 * Declares the operations ExplorerBean relies on: finding paths and nodes by id, by child
 * description or by location id and date, and adding, deleting or renaming locations under a
 * parent.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model that represents locations for the explorer.
 */

public interface ExplorerModel extends TreeModel {

    void addLocation(Location location, Location parent);
    void deleteLocation(Location location, Location parent);
    void updateLocation(Location location, String description);
    
    Location getRootNode();

    TreePath getPath(Location location);
    Location getNode(long id);
    Location getChildNode(Location parent, String description);
    LocationDateNode getDateNode(long locationId, long date);

    void refresh();
}
