package com.welmelix.quabevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Main;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.data.UploadListener;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Runs a job of the organizer in a JVM of its own (its Resources, database and singletons are set up once a JVM),
 * and drives its windows there as a person would: menus, buttons, dialogs.
 */
public class Gui {

    /** How long a test waits for what it expects to see: generous, for a busy machine. */
    public static final long TIMEOUT = 60000;

    /** Starts main(args) of the scenario class in its own JVM with the user folder under home; returns its output. */
    public static String run(Class<?> scenario, File home, File classPathDir, String... props) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        // classPathDir goes first so its classes shadow those of the test class path, as in "dir"
        // + File.pathSeparator + "a.jar:b.jar".
        cmd.add((classPathDir == null ? "" : classPathDir + File.pathSeparator) + System.getProperty("java.class.path"));
        cmd.add("-Ddev.dir=" + home);
        cmd.add("-Duser.home=" + home);
        // The version download is bypassed only when no extra class path folder is given.
        cmd.add("-DBypassVersionDownload=" + (classPathDir == null));
        cmd.addAll(Arrays.asList(props));
        if (System.getProperty("shots") != null) {
            cmd.add("-Dshots=" + System.getProperty("shots"));
        }
        cmd.add(scenario.getName());
        File out = new File(home, "out.txt");
        home.mkdirs();
        // Output and errors go together into home/out.txt; home is created first because
        // redirectOutput does not create folders.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // The parent waits 6 × TIMEOUT = 360 s, longer than the job's 300 s watchdog, so the
        // watchdog's message normally ends the job first. The kill is only for a JVM that even
        // halt did not stop.
        if (!p.waitFor(6 * TIMEOUT, TimeUnit.MILLISECONDS)) {
            p.destroyForcibly().waitFor();
        }
        // If the job never printed FAILED, lastIndexOf gives -1, Math.max makes it 0, and the
        // whole output is shown twice.
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // what the job awaited in vain first, then all it printed and logged
        assertEquals(output.substring(Math.max(0, output.lastIndexOf(FAILED))) + "\n---- output of the job:\n" + output, 0, p.exitValue());
        return output;
    }

    public interface Job {
        void run() throws Exception;
    }

    private static final String FAILED = "JOB FAILED: ";

    /** The scenario's main: runs the job, exits 0 if it passes, 1 if it fails or hangs. */
    public static void main(Job job) {
        // The watchdog ends a hung job after 5 × TIMEOUT = 300 s with status 2. halt skips
        // shutdown hooks, which a stuck event thread could block.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5 * TIMEOUT);
                System.out.println(FAILED + "did not end in " + 5 * TIMEOUT / 1000 + " s");
                Runtime.getRuntime().halt(2);
            } catch (InterruptedException e) {
            }
        });
        // Daemon, so it never keeps the JVM alive by itself.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            job.run();
            // exit is needed because the Swing event thread would keep the JVM running after the
            // job returns.
            System.exit(0);
        } catch (Throwable t) {
            // The picture is taken before anything else, while the screen still shows the failing
            // state.
            shot("failure");
            System.out.print(FAILED);
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /** Copies a folder of the repository (a stand-in's), since the jobs write into it. */
    public static File copy(String folder, File to) throws Exception {
        Path from = Paths.get(folder);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk lists each folder before its contents, so the folder exists before
                // its files are copied. The root relativizes to "", which resolves to `to` itself.
                Path target = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Without options, copy throws if the target file already exists, so `to` must
                    // not already hold these files.
                    Files.copy(p, target);
                }
            }
        }
        return to;
    }

    /** Starts the organizer as Main does and waits for its main window. */
    public static QuabevikUI startOrganizer() throws Exception {
        // Main.main may return before the window shows, so this waits until a showing frame holds
        // the view.
        Main.main(new String[0]);
        waitFor("main window", () -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && QuabevikUI.getView() != null && SwingUtilities.isDescendingFrom(QuabevikUI.getView(), f)) {
                    return f;
                }
            }
            return null;
        });
        return QuabevikUI.getView();
    }

    /**
     * Uploads one recording a species from the RB2 stand-in and annotates it with that species: a BWPi one if
     * BWPi is on (its species imported first), else one the user adds.
     */
    public static void recordVisit(File volumes, String... species) throws Exception {
        Date first = DeviceJobsTest.daysAgoAt(1, 10);
        // The device layout is dated an hour (3600000 ms) before the first recording.
        RB2Recorder rb = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 1234, new Date(first.getTime() - 3600000L));
        File mp3 = DeviceJobsTest.silentMp3(File.createTempFile("rec", ".mp3"), 100);
        for (int i = 0; i < species.length; i++) {
            // Recordings are one minute apart: with three species, at first, first + 60 s and
            // first + 120 s. One silent mp3 serves for all of them.
            rb.record(mp3, new Date(first.getTime() + i * 60000L));
        }
        System.setProperty("dev.volumes", volumes.getPath());
        System.setProperty("dev.eraseOnUpload", "false");
        final DataAccessBridge bridge = new DataAccessBridge(null, false);
        ((Thread) bridge.uploadRecordings(new UploadListener() {
            public LocationData getNextLocation(LocationData last, Date date) {
                try {
                    return bridge.getDataAccess().getLocationData(3);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public void uploadProgress(int blocksDone) { }
            public void uploadStarted(int totalBlocks, int version) { }
            public void uploadFinished() { }
            public void uploadCancelled() { }
            public void uploadError(String message) { fail(message); }
            public void noQuabevik() { fail("no QuabeVik"); }
        })).join();
        // Takes the first visit, and the i-th recording gets the i-th species, so the visit needs
        // at least as many recordings as there are species.
        Visit visit = bridge.getVisit(bridge.getDataAccess().getVisitData()[0].getId());
        Recording[] recordings = visit.getRecordings();
        if (Resources.getInstance().isBWPiEnabled()) {
            // Imported before the lookup below, so a name can match an imported species.
            bridge.importBwpiSpecies(null);
        }
        for (int i = 0; i < species.length; i++) {
            Species s = null;
            for (Species known : bridge.getSpecies()) {
                // With duplicate descriptions, the last match wins.
                s = species[i].equals(known.getDescription()) ? known : s;
            }
            s = s != null ? s : bridge.getSpecies(bridge.addSpecies(species[i], true));
            bridge.updateAnnotations(visit.getId(), recordings[i].getId(), new Annotation[] {new Annotation(0, s, "1", "", 3)});
        }
        // Saved before shutdown.
        bridge.save();
        bridge.shutdown();
    }

    /** Polls the probe on the event thread until it gives something other than null or false. */
    public static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        // Null and Boolean.FALSE mean "not yet"; any other value, TRUE included, ends the wait. An
        // exception from the probe ends it at once, without retrying.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Object[] result = new Object[1];
            Exception[] error = new Exception[1];
            // The probe runs on the event thread, so Swing state is read there; callers must not
            // be on that thread themselves.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = probe.call();
                } catch (Exception e) {
                    error[0] = e;
                }
            });
            if (error[0] != null) {
                throw error[0];
            }
            if (result[0] != null && !Boolean.FALSE.equals(result[0])) {
                @SuppressWarnings("unchecked")
                T t = (T) result[0];
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /** Runs it on the event thread and waits. */
    public static void onEdt(Job job) throws Exception {
        // Returning true makes the job run exactly once.
        waitFor("the event thread", () -> {
            job.run();
            return true;
        });
    }

    /** Clicks the main window's menu item of this action command, later on the event thread. */
    public static void menu(String command) throws Exception {
        JMenuItem item = waitFor(command, () -> {
            // Menus are searched in bar order and submenus depth-first; the first item with the
            // command wins.
            for (int i = 0; i < QuabevikUI.getView().getMenuBar().getMenuCount(); i++) {
                JMenuItem found = find(QuabevikUI.getView().getMenuBar().getMenu(i), command);
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
        SwingUtilities.invokeLater(item::doClick);
    }

    private static JMenuItem find(JMenu menu, String command) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                JMenuItem found = find((JMenu) c, command);
                if (found != null) {
                    return found;
                }
            } else if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /** The showing window whose title is this, or that shows this text. */
    public static Window window(String titleOrText) throws Exception {
        return waitFor("a window with " + titleOrText, () -> {
            for (Window w : Window.getWindows()) {
                // The title must match exactly, while the text need only contain it.
                if (w.isShowing() && (titleOrText.equals(title(w)) || text(w).contains(titleOrText))) {
                    return w;
                }
            }
            return null;
        });
    }

    private static String title(Window w) {
        // Other windows have no title and can match only by text.
        return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
    }

    /** The texts of the labels, buttons, text fields and option panes in it, space separated. */
    public static String text(Component c) {
        StringBuilder b = new StringBuilder();
        if (c instanceof JLabel) {
            b.append(((JLabel) c).getText());
        } else if (c instanceof AbstractButton) {
            b.append(((AbstractButton) c).getText());
        } else if (c instanceof JTextComponent) {
            b.append(((JTextComponent) c).getText());
        } else if (c instanceof JOptionPane) {
            b.append(((JOptionPane) c).getMessage());
        }
        // A hidden container adds its own text but not its children's. Runs of whitespace
        // collapse, so "a \n  b" becomes "a b".
        if (c instanceof Container && c.isVisible()) {
            for (Component child : ((Container) c).getComponents()) {
                b.append(' ').append(text(child));
            }
        }
        return b.toString().replaceAll("\\s+", " ");
    }

    /** All components of this type in it. */
    public static <T> List<T> findAll(Component c, Class<T> type) {
        List<T> l = new ArrayList<T>();
        // Includes c itself, and hidden components too.
        if (type.isInstance(c)) {
            l.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                l.addAll(findAll(child, type));
            }
        }
        return l;
    }

    /** The showing button of this text or tooltip in it. */
    public static AbstractButton button(Component c, String textOrTooltip) throws Exception {
        return waitFor("button " + textOrTooltip, () -> {
            for (AbstractButton b : findAll(c, AbstractButton.class)) {
                // Only enabled buttons count, so this also waits for a disabled button to become
                // enabled.
                if (b.isShowing() && b.isEnabled() && (textOrTooltip.equals(b.getText()) || textOrTooltip.equals(b.getToolTipText()))) {
                    return b;
                }
            }
            return null;
        });
    }

    /** Clicks the button later on the event thread (it may open a modal dialog). */
    public static void click(Component c, String textOrTooltip) throws Exception {
        SwingUtilities.invokeLater(button(c, textOrTooltip)::doClick);
    }

    /** Answers the message or option dialog that shows this text with this button. */
    public static void answer(String text, String button) throws Exception {
        JOptionPane pane = waitFor("a dialog saying " + text, () -> {
            for (Window w : Window.getWindows()) {
                for (JOptionPane p : findAll(w, JOptionPane.class)) {
                    if (p.isShowing() && String.valueOf(p.getMessage()).contains(text)) {
                        return p;
                    }
                }
            }
            return null;
        });
        // The button is looked up only inside this pane.
        click(pane, button);
    }

    /** Saves a picture of the screen to the folder named by the JVM property shots, if set. */
    public static void shot(String name) {
        String dir = System.getProperty("shots");
        if (dir != null) {
            try {
                // Gives the screen half a second to repaint. Errors are only logged, so a failed
                // picture never hides the job's own failure.
                Thread.sleep(500);
                ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())),
                    "png", new File(dir, name + ".png"));
            } catch (Exception e) {
                Resources.logStackTrace(e);
            }
        }
    }
}
