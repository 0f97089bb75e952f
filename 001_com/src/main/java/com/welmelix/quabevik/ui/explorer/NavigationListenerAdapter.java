/*
 * Empty implementations of every NavigationListener method, so a listener can extend this class
 * and override only the events it needs.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;

public class NavigationListenerAdapter implements NavigationListener {

  public void locationAdded(Location l) {
  }

  public void locationChanged(Location l, Location old) {
  }

    public void locationDateSelection(Location l, CalendarDate date) {
    }

  public void libraryNodeSelected(LibraryNode n) {
    }

}
