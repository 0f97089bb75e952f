/*
 * An Announcement node adding only an empty and an id/name/src constructor.
 */
package com.welmelix.quabevik.tools.library;

public class LibrariesNode extends Announcement {    
    public LibrariesNode() {        
    }
    
    public LibrariesNode(String id, String name, String src) {
        super(id, name, src);
    }
}
