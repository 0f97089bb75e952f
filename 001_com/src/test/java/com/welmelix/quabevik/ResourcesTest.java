/*
 * Each case launches Probe in a new java process with chosen system properties and working
 * directory. It then reads the printed user directory, install directory, version and looked-up
 * strings, and checks them against the folders, property files and log that Resources leaves on
 * disk. The log line is looked for on the child's stderr or in a log file, depending on the setup.
 */
package com.welmelix.quabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resources is set up once a JVM, from the JVM properties and the files it finds,
 * so each case starts the organizer's Resources in a JVM of its own.
 */
public class ResourcesTest {

    /**
     * A fresh folder for each case holds the dev, home and install directories and every stderr
     * capture.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What a run of the organizer gets from Resources. */
    public static class Probe {
        /**
         * Each line is printed as key=value, so the tests can match whole lines with contains; the
         * keys given as arguments are looked up with getString.
         */
        public static void main(String[] keys) {
            Resources r = Resources.getInstance();
            System.out.println("user=" + r.getUserDir());
            System.out.println("install=" + r.getQuabevikDir());
            System.out.println("version=" + r.getVersion());
            for (String key : keys) {
                System.out.println(key + "=" + r.getString(key));
            }
        }
    }

    /**
     * Holds stderr of the latest run; run replaces it and the tests read it for the log line.
     */
    private File stderr;

    /**
     * Uses the test's own JDK and class path. Properties go before the class name so they become
     * system properties, and keys go after it as program arguments. Stdout is read to the end
     * before waitFor, so the child cannot stall on a full pipe. On a nonzero exit the captured
     * stderr becomes the failure message.
     */
    private List<String> run(File workDir, List<String> jvmProps, String... keys) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(jvmProps);
        cmd.add(Probe.class.getName());
        cmd.addAll(Arrays.asList(keys));
        stderr = tmp.newFile();
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectError(stderr).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(read(stderr), 0, p.waitFor());
        // \R splits on any line break, so the platform's separator does not matter.
        return Arrays.asList(out.split("\\R"));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * (?s) lets .* span lines, so the stamped INFO version line may appear anywhere in the text.
     */
    private static final String LOG_LINE = "(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO Software version 1\\.0\\.0\\R.*";

    @Test
    public void withDevDirTheFilesStayUnderItAndTheLogGoesToTheConsole() throws Exception {
        File dev = tmp.newFolder("dev");
        File home = tmp.newFolder("home");
        List<String> out = run(tmp.getRoot(), Arrays.asList("-Ddev.dir=" + dev, "-Duser.home=" + home));

        File user = new File(dev, "QuabeVik");
        assertTrue(out.contains("user=" + user));
        assertTrue(out.contains("install=" + dev));
        assertTrue(out.contains("version=1.0.0"));
        // These folders must all exist under the user directory after one run.
        for (String d : new String[] {"db", "etc", "props", "libraries", "export", "tmp"}) {
            assertTrue(d, new File(user, d).isDirectory());
        }
        assertTrue(new File(user, "props/ui.properties").isFile());
        assertTrue(new File(dev, "help").isDirectory());
        assertTrue(read(stderr).matches(LOG_LINE));
        // With dev.dir set, nothing is created under user.home.
        assertFalse(new File(home, "QuabeVik").exists());

        // a ui.properties that cannot be read leaves the settings at their defaults
        File unreadable = tmp.newFolder("unreadable");
        // mkdirs makes ui.properties a directory, so reading it fails; the run must still exit 0
        // and print the version.
        new File(unreadable, "QuabeVik/props/ui.properties").mkdirs();
        assertTrue(run(tmp.getRoot(), Arrays.asList("-Ddev.dir=" + unreadable)).contains("version=1.0.0"));
    }

    @Test
    public void installedTheUserDirIsInHomeTheInstallDirIsTheWorkingDirAndTheLogAFile() throws Exception {
        File install = tmp.newFolder("install");
        File home = tmp.newFolder("home");
        List<String> out = run(install, Arrays.asList("-Duser.home=" + home));

        File user = new File(home, "QuabeVik");
        assertTrue(out.contains("user=" + user));
        // The install directory is expected in canonical form, unlike the user directory.
        assertTrue(out.contains("install=" + install.getCanonicalFile()));
        assertTrue(new File(install, "bin").isDirectory());
        assertTrue(new File(user, "db").isDirectory());
        assertTrue(read(new File(user, "output0.log")).matches(LOG_LINE));
        // Installed, the log goes to output0.log and not to stderr.
        assertFalse(read(stderr).contains("Software version"));
    }

    @Test
    public void theTerminologyChosenInThePreferencesOverlaysTheBundle() throws Exception {
        File dev = tmp.newFolder("dev");
        File props = new File(dev, "QuabeVik/props");
        props.mkdirs();
        FileWriter w = new FileWriter(new File(props, "ui.properties"));
        // The ResourceBundle entry in ui.properties picks which bundle getString reads.
        w.write("ResourceBundle=BehavioralScienceResources\n");
        w.close();
        List<String> out = run(tmp.getRoot(), Arrays.asList("-Ddev.dir=" + dev), "Action.NewVisit", "Menu.File");

        // The whole list is the message, so a failure shows every printed line.
        assertTrue(out.toString(), out.contains("Action.NewVisit=New session..."));
        assertTrue(out.contains("Menu.File=File"));
    }
}
