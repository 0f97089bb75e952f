/*
 * Opens a URL, or a file given as directory and name, in the system browser through
 * BrowserLauncher.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.File;
import java.io.IOException;

public class BLWrapper
{

    public static void openURL(File dir, String fname) throws Exception
    {
        openURL(formFileURL(dir, fname));
    }

    public static void openURL(String url) throws Exception
    {
        // Only spaces are escaped, as %20; other characters pass through unchanged.
        url = url.replaceAll(" ", "%20");
        Resources.log("BrowserLauncher: " + url);
        BrowserLauncher bl = new BrowserLauncher(null);
        bl.openURLinBrowser(url);
    }

    public static String formFileURL(File dir, String fname) throws IOException
    {
        String dirname = dir.getCanonicalPath();
        dirname = dirname.replace(File.separatorChar, '/');
        if (!dirname.startsWith("/"))
            dirname = "/" + dirname;
        return "file://" + dirname + fname;
    }
}
