package com.welmelix.quabevik.ui;

import static org.junit.Assert.fail;

import com.welmelix.quabevik.Main;
import com.welmelix.quabevik.Resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the organizer's windows from a test: starts it as Main does, answers its
 * file choosers and option panes, clicks its buttons and collects its log.
 */
public class Driver {

    /** Log lines of the organizer since the driver was made. */
    public final List<String> log = new ArrayList<String>();

    /**
     * publish may come from any thread, so adding and reading both lock the list; code outside
     * that reads log must lock it too.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) {
            synchronized (log) {
                log.add(r.getMessage());
            }
        }
        public void flush() { }
        public void close() { }
    };

    public Driver() {
        // The root logger's handlers get every logger's records. Each driver adds one, and close
        // removes it; otherwise later drivers in the same JVM would keep filling this list.
        Logger.getLogger("").addHandler(handler);
    }

    /** Starts the organizer's main window as Main does, on a new database if asked, without the version download. */
    public QuabevikUI start(boolean newDatabase) throws Exception {
        if (newDatabase) {
            Resources.getInstance().getDbFile().delete();
        }
        // Set before showUI runs, so the property is already there when the window starts.
        System.setProperty("BypassVersionDownload", "true");
        // showUI is static and not public, so it is looked up and invoked with a null target.
        // Anything it throws arrives wrapped in an InvocationTargetException.
        Method showUI = Main.class.getDeclaredMethod("showUI", boolean.class);
        showUI.setAccessible(true);
        showUI.invoke(null, true);
        return QuabevikUI.getView();
    }

    /** Closes the database and every window, unplugs the device and stops collecting the log. */
    public void close() throws Exception {
        // Removed before shutdown, so lines logged while shutting down are not collected.
        Logger.getLogger("").removeHandler(handler);
        System.clearProperty("dev.volumes");
        if (QuabevikUI.getView() != null) {
            QuabevikUI.getView().shutdown();
        }
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /** Closes the dialogs a failed step may have left open. */
    public static void closeDialogs() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof java.awt.Dialog && w.isShowing()) {
                    w.dispose();
                }
            }
            return null;
        });
    }

    /** Runs a command of the menus and toolbar later on the event thread, as a click does. */
    public void perform(String cmd) {
        // Returns before the command runs, so a modal dialog it opens does not block the test;
        // wait for the result with waitFor.
        SwingUtilities.invokeLater(() -> QuabevikUI.getController().actionPerformed(cmd, null));
    }

    /**
     * Runs c on the event thread, waits for it and rethrows any exception it threw. It must not be
     * called from the event thread, where invokeAndWait throws an Error.
     */
    public static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits until a showing window holds a component of the type that passes the test. */
    public static <T extends Component> T waitFor(Class<T> type, Predicate<T> test) throws Exception {
        return waitFor("a showing " + type.getSimpleName(), type, test);
    }

    /** The same, naming what it waits for should it wait in vain. */
    public static <T extends Component> T waitFor(String what, Class<T> type, Predicate<T> test) throws Exception {
        return Gui.waitFor(what, () -> {
            for (Window w : Window.getWindows()) {
                T c = w.isShowing() ? find(w, type, x -> x.isShowing() && test.test(x)) : null;
                if (c != null) {
                    return c;
                }
            }
            return null;
        });
    }

    public static <T extends Component> T waitFor(Class<T> type) throws Exception {
        return waitFor(type, c -> true);
    }

    /** The first component of the type under the container that passes the test. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // The root is tested before its children, so an outer match wins over a nested one.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (Component c : root.getComponents()) {
            // Children that are not Containers are neither tested nor searched.
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the showing button with the text of the bundle key. */
    public static void click(String key) throws Exception {
        String text = Resources.getInstance().getString(key);
        AbstractButton b = waitFor("the button " + text, AbstractButton.class, c -> text.equals(c.getText()));
        // Clicked later, because a click that opens a modal dialog would block invokeAndWait.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Picks the file in the showing file chooser, or cancels it when the file is null. */
    public static void choose(File f) throws Exception {
        JFileChooser chooser = waitFor("a file chooser", JFileChooser.class, c -> true);
        edt(() -> {
            if (f == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(f);
                chooser.approveSelection();
            }
            return null;
        });
    }

    /** Answers the showing option pane with the option of the bundle key (null: its first), and gives its message. */
    public static String answer(String key) throws Exception {
        // With a null key, the first button found in any showing option pane is clicked.
        String text = key == null ? null : Resources.getInstance().getString(key);
        AbstractButton b = waitFor("a question or message" + (text == null ? "" : " to answer " + text), AbstractButton.class,
            c -> SwingUtilities.getAncestorOfClass(JOptionPane.class, c) != null && (text == null || text.equals(c.getText())));
        // Read before the click, while the button still sits in the pane.
        JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, b);
        SwingUtilities.invokeLater(b::doClick);
        // Waits until the pane is gone, so the next answer cannot find the same pane again.
        Gui.waitFor("the answered " + pane.getMessage() + " to close", () -> !pane.isShowing());
        return String.valueOf(pane.getMessage());
    }

    /** Waits until the log holds a line that contains the text. */
    public String waitForLog(String text) throws InterruptedException {
        // Checks every 100 ms for up to Gui.TIMEOUT (60 s). Records without a message give null
        // lines, which are skipped.
        for (long end = System.currentTimeMillis() + Gui.TIMEOUT; System.currentTimeMillis() < end; ) {
            synchronized (log) {
                for (String line : log) {
                    if (line != null && line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("waited in vain for the log to say: " + text);
        return null;
    }
}
