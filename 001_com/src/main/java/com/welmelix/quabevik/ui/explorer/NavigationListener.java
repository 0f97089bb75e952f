package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;

import java.util.EventListener;

/**
 * An interface for classes that need to listen for any changes in the
 * user's choice of location.
 * 
 */
public interface NavigationListener extends EventListener {

    /**
     * Receives location and library-node navigation events. NavigationListenerAdapter gives empty
     * defaults.
     */
    public void locationAdded(Location l);

    /**
     * Receives both the new location and the one it replaces.
     */
    public void locationChanged(Location l, Location old);
    
    public void locationDateSelection(Location l, CalendarDate date);
    
    public void libraryNodeSelected(LibraryNode n);
}
