package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

/**
 * Determines if property file contains a correct set of properties from
 * another reference file, which is basically the same.
 */
public class PropertiesDiff {

    /**
     * Diffs the properties, sends warnings to logfile.
     * 
     * @param referencePath Path to reference file, including filename
     * @param path Path to properties file to check, including filename
     */
    public PropertiesDiff(String referencePath, String path) throws IOException {
        this(referencePath, path, null);
    }

    /**
     * Diffs the properties, sends warnings to out, or to the logfile if out is null.
     * 
     * @param referencePath Path to reference file, including filename
     * @param path Path to properties file to check, including filename
     * @param out Print stream to send warnings to
     */
    public PropertiesDiff(String referencePath, String path, PrintWriter out) throws IOException {
        // Constructing the object runs the whole diff.
        log(out, "Diffing "+path+" against "+referencePath);
        PropertiesFile ref = new PropertiesFile(referencePath);
        Properties props = new Properties();
        props.load(new FileInputStream(path));
        List source = ref.getSource();
        // Walks the reference file's lines, so warnings follow its order. Lines without a key are
        // skipped.
        for (int i=0; i<source.size(); i++) {
            String line = (String) source.get(i);
            String key = ref.getKey(line);
            if (key != null) {
                String val = props.getProperty(key);
                // Only missing keys are reported, as key=value using the reference value. Extra
                // keys and differing values are not reported.
                if (val == null)
                    log(out, key+"="+ref.getProperty(key));
            }
        }
    }

    /**
     * A null writer sends warnings to the application log.
     */
    private final void log(PrintWriter out, String msg) {
        if (out != null)
            out.println(msg);
        else
            Resources.log(msg);
    }
    
}
