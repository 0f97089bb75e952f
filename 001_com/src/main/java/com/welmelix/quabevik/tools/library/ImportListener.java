/*
 * Callbacks for an import: status text, percent progress, and nodes lacking an announcement.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.lame.LameListener;

public interface ImportListener extends LameListener {
    void status(String message);
    
    void markProgress(int percent);
    
    void missingAnnouncement(LibraryNode node);
}
