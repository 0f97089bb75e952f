/*
 * Checks the resource bundle against the code. The first test scans every Java source under
 * 001_com/src/main/java for literal getString keys and fails on any key that Resources gives back
 * unchanged. The second checks every bundle value whose key names a mnemonic, accelerator, date
 * format or message pattern, by parsing it with the code that reads it, and checks the lengths of
 * several list values.
 */
package com.welmelix.quabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bundle holds every key that the sources read, with values that the code can parse.
 */
public class ResourceKeysTest {

    /**
     * Matches getString("key") or getString("key", false) with any spacing, with the key in group
     * 1; keys passed as variables or with other second arguments are not seen.
     */
    private static final Pattern GET_STRING = Pattern.compile("getString\\s*\\(\\s*\"([^\"]+)\"\\s*(,\\s*false\\s*)?\\)");

    /**
     * Runs before Resources is first used, so its folders go to a temporary directory unless one
     * is already set.
     */
    @BeforeClass
    public static void keepFilesOutOfHome() throws IOException {
        if (System.getProperty(Resources.JVM_PROPERTY_DIRECTORY) == null) {
            System.setProperty(Resources.JVM_PROPERTY_DIRECTORY, Files.createTempDirectory("quabevik").toString());
        }
    }

    @Test
    public void everyKeyTheSourcesPassToGetStringHasAValue() throws IOException {
        TreeSet<String> keys = new TreeSet<String>();
        // The path is relative, so the tests must run from the folder that holds 001_com.
        try (Stream<Path> files = Files.walk(Paths.get("001_com/src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                // ISO-8859-1 maps every byte to a character, so no source file can fail to decode.
                Matcher m = GET_STRING.matcher(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        TreeSet<String> missing = new TreeSet<String>();
        for (String key : keys) {
            // A key counts as missing when getString gives back the key itself.
            if (Resources.getInstance().getString(key).equals(key)) {
                missing.add(key);
            }
        }
        // Fewer than 300 keys means the walk found few or no sources, in which case an empty
        // missing set would prove nothing.
        assertTrue("keys found: " + keys.size(), keys.size() > 300);
        assertEquals("[]", missing.toString());
    }

    @Test
    public void theValuesThatTheCodeParsesParse() {
        Resources r = Resources.getInstance();
        for (Enumeration<String> e = r.getBundle().getKeys(); e.hasMoreElements();) {
            String key = e.nextElement();
            String value = r.getString(key);
            if (key.endsWith(".Mnemonic")) {
                assertTrue(key, AwtUtil.getKeyCode(value) != -1);
            } else if (key.endsWith(".Accelerator") && !key.startsWith("Wizard.")) {
                assertNotNull(key, AwtUtil.getKeyStroke(value));
            } else if (key.endsWith("Format")) {
                new SimpleDateFormat(value);
            } else if (value.contains("{")) {
                // MessageFormat treats an apostrophe as a quote, so a value with placeholders may
                // hold none.
                assertEquals(key, -1, value.indexOf('\''));
                new MessageFormat(value);
            }
        }
        // The list values must have one entry per month, weekday or column; the language names and
        // their ids must have the same count.
        assertEquals(12, StringUtil.toArray(r.getString("Calendar.Months")).length);
        assertEquals(12, StringUtil.toArray(r.getString("Calendar.MonthsShort")).length);
        assertEquals(7, StringUtil.toArray(r.getString("Calendar.DaysOfWeekAbbreviated")).length);
        assertEquals(4, StringUtil.toArray(r.getString("Wizard.AnnotateRecordings.ColumnNames")).length);
        assertEquals(9, StringUtil.toArray(r.getString("ExportUtil.Columns")).length);
        assertEquals(StringUtil.toArray(r.getString("PrefsDialog.LanguageTab.Language.Options")).length,
            StringUtil.toArray(r.getString("PrefsDialog.LanguageTab.Language.Options.Ids")).length);
    }
}
