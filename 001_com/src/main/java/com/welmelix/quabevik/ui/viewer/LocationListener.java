package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.ui.lang.Location;

import java.util.EventListener;

/**
 * Used by classes that need to know when a location selection has been made.
 *
 */
public interface LocationListener extends EventListener {

    /**
     * Notify listeners with the selected Location.
     *
     * @param location the selected Location.
     */
    public void locationSelected(Location location);

    /**
     * Called if the user cancels the location selection dialog.
     */
    public void selectionCancelled();
}
