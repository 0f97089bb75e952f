package com.welmelix.quabevik.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A .properties file that keeps its source lines in order, comments and
 * blank lines included, besides the properties they define. A line continued
 * with a trailing backslash is kept together with its continuation lines.
 */
public class PropertiesFile {

    protected List source = new ArrayList();
    protected Properties props = new Properties();

    public PropertiesFile(String path) throws IOException {
        // ISO-8859-1 is the encoding Properties.load uses for streams, so every byte maps to one
        // char.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "ISO-8859-1"));
        try {
            StringBuffer entry = null;
            String line;
            while ((line = r.readLine()) != null) {
                // Once an entry is continued, every following line joins it, even a blank or
                // comment-like one, until a line ends without a continuation.
                if (entry != null) {
                    entry.append("\n").append(line);
                } else if (getKey(line) != null) {
                    entry = new StringBuffer(line);
                } else {
                    source.add(line);
                    continue;
                }
                if (!isContinued(line)) {
                    source.add(entry.toString());
                    entry = null;
                }
            }
            // If the file ends on a continued line, that last entry is still kept.
            if (entry != null) {
                source.add(entry.toString());
            }
        } finally {
            r.close();
        }
        // Entries are loaded in file order, so a later entry with the same key overrides an
        // earlier one.
        for (int i = 0; i < source.size(); i++) {
            props.load(new StringReader((String)source.get(i)));
        }
    }

    /**
     * The source entries: one for each line, a continued line together with
     * its continuation lines.
     */
    public List getSource() {
        return source;
    }

    /**
     * The key that a source entry defines, or null for a comment or blank line.
     */
    public String getKey(String line) {
        String s = line.trim();
        // A comment marker counts only as the first non-blank character.
        if (s.length() == 0 || s.startsWith("#") || s.startsWith("!")) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(new StringReader(line));
        } catch (IOException e) {
            return null;
        }
        return p.isEmpty() ? null : (String)p.keys().nextElement();
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * An odd run of trailing backslashes continues the line. An even run is only escaped
     * backslashes. E.g. two trailing backslashes do not continue the line, three do.
     */
    protected boolean isContinued(String line) {
        int n = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            n++;
        }
        return n % 2 == 1;
    }
}
