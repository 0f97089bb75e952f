/*
 * File-chooser filter that shows only regular files whose names end in .bird, which hides
 * directories too.
 */
package com.welmelix.quabevik.tools.library;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts the library settings files, <code>&lt;id&gt;.bird</code>.
 */
public class LibraryFileFilter extends FileFilter {

    public boolean accept(File f) {
        return f.isFile() && f.getName().endsWith(".bird");
    }

    public String getDescription() {
        return "*.bird";
    }
}
