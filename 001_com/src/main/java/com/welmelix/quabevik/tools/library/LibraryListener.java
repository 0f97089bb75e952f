package com.welmelix.quabevik.tools.library;

import java.util.Properties;

/**
 * Told by the wizard panels when the library they work on changes, is built,
 * or keeps them busy.
 */
public interface LibraryListener {
    /**
     * Receives the settings of the library now being worked on.
     */
    void libraryChanged(Properties props);
    void libraryBuilt();
    void libraryBusy(boolean busy);
}
