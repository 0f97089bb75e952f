/*
 * Reads each .bird file as a Properties file to get its display name. Only the directory given at
 * construction can be opened.
 */
package com.welmelix.quabevik.tools.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.filechooser.FileView;

/**
 * Shows each library settings file of the libraries directory by its
 * LibraryName, and keeps the chooser in that directory.
 */
public class LibraryFileView extends FileView {
    protected File librariesDir;

    public LibraryFileView(File librariesDir) {
        this.librariesDir = librariesDir;
    }

    public String getName(File f) {
        if (f.isFile() && f.getName().endsWith(".bird")) {
            Properties p = new Properties();
            try {
                InputStream in = new FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // An unreadable file gets null, so the chooser falls back to its default name. The
                // stream is closed in the finally block even when loading fails.
                return null;
            }
            return p.getProperty("LibraryName");
        }
        return null;
    }

    public Boolean isTraversable(File f) {
        // Uses File.equals, which compares path names, so a path spelled differently from
        // librariesDir is not traversable.
        return Boolean.valueOf(f.equals(librariesDir));
    }
}
