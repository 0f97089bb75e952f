package com.welmelix.quabevik;

import static org.junit.Assume.assumeTrue;

import com.welmelix.quabevik.ui.Gui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.rules.ExternalResource;

/**
 * Runs a program's main as its README command does: in a JVM of its own, started in a working
 * directory of the test's (where the program's fixed relative paths are made, and its user folder
 * is home/), or in this JVM.
 * Both return what the program printed and logged. As a rule, it makes the folders of the fixed
 * absolute paths that a program names, and removes them afterwards.
 */
public class RunMain extends ExternalResource {

    /**
     * Runs with no extra JVM options; see the overload below.
     */
    public static String inDir(File dir, Class<?> main, String... args) throws Exception {
        return inDir(dir, new String[0], main, args);
    }

    /**
     * Output goes to a file, not a pipe, so a program that prints a lot never blocks on a pipe
     * nobody reads. Stderr is merged into the same file. The wait is at most 3 × Gui.TIMEOUT ms; a
     * program still running then is killed, and the test fails with what it printed so far.
     */
    public static String inDir(File dir, String[] options, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Options come before the class name, so the child JVM takes them as its own; args come
        // after it and go to main.
        cmd.addAll(Arrays.asList(options));
        // a user and home folder of its own; the other dev.* settings as in this JVM
        cmd.add("-Ddev.dir=" + new File(dir, "home"));
        cmd.add("-Duser.home=" + new File(dir, "home"));
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("dev.") && !key.equals("dev.dir"))
                cmd.add("-D" + key + "=" + System.getProperty(key));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("main", ".log", dir);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(3 * Gui.TIMEOUT, TimeUnit.MILLISECONDS);
        // Waiting after the kill lets the process let go of the log before it is read and deleted.
        if (!ended)
            p.destroyForcibly().waitFor();
        String out = new String(Files.readAllBytes(log.toPath()));
        log.delete();
        if (!ended)
            throw new AssertionError(main.getName() + " did not end:\n" + out);
        return out;
    }

    public interface Main {
        void run() throws Exception;
    }

    /**
     * Runs main in this JVM, with System.out and the root logger both writing to one buffer. Both
     * are put back even when main throws. Log records give only their raw message and the thrown
     * exception's toString, with no stack trace. System.err is not captured.
     */
    public static String here(Main main) throws Exception {
        PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final PrintStream print = new PrintStream(buf, true);
        Handler log = new Handler() {
            public void publish(LogRecord r) {
                print.println(r.getMessage());
                if (r.getThrown() != null)
                    print.println(r.getThrown());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        System.setOut(print);
        Logger.getLogger("").addHandler(log);
        try {
            main.run();
        } finally {
            Logger.getLogger("").removeHandler(log);
            System.setOut(out);
        }
        return buf.toString();
    }

    private final List<File> made = new ArrayList<File>();

    /** Makes the folder of a program's fixed path; the test is skipped where its top folder exists or can't be made. */
    public File fixedDir(String path) {
        File dir = new File(path);
        // Climbs to the highest folder that does not exist yet, so every level made here is known.
        File top = dir;
        while (top.getParentFile() != null && !top.getParentFile().exists())
            top = top.getParentFile();
        // Skipping when that folder exists keeps after() from deleting anything the test did not
        // make.
        assumeTrue(path + " is there already", !top.exists());
        assumeTrue(dir.mkdirs());
        // The top folder is recorded, not dir, so after() removes every level mkdirs created.
        made.add(top);
        return dir;
    }

    protected void after() {
        for (File f : made)
            delete(f);
    }

    /**
     * Depth first, because File.delete removes only empty folders. listFiles is null for a plain
     * file, which is then deleted directly. Failures are ignored.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null)
            for (File c : in)
                delete(c);
        f.delete();
    }
}
