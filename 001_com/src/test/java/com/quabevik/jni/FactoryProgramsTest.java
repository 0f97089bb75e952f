/*
 * Runs the RB2 factory and service programs against RB2Recorder devices, each laid out as a folder
 * under a temporary Volumes folder whose path the dev.volumes system property carries during each
 * test. Each test checks the text a program prints and the files and RB2State the device holds
 * afterwards, with assertSynced and assertBurnt as the shared checks. Station drives ProductionGui
 * as a person would: a thread per device runs its watch loop while Station clicks buttons through
 * Swing, waits for the units to come back idle, and prints the report pane after each press, so
 * the GUI test reads the whole run as one text.
 */
package com.quabevik.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.data.DeviceJobsTest;

/** The RB2 factory and service programs on the RB2 stand-in, through their mains. */
public class FactoryProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds one folder per device, named QUABEVIK unless the test gives a name.
     */
    private File volumes;

    @Before
    public void volumes() throws Exception {
        volumes = tmp.newFolder("Volumes");
        System.setProperty("dev.volumes", volumes.getPath());
    }

    @After
    public void noVolumes() {
        System.clearProperty("dev.volumes");
    }

    private RB2Recorder device(int serial, Date synced) throws Exception {
        return device("QUABEVIK", serial, synced);
    }

    private RB2Recorder device(String name, int serial, Date synced) throws Exception {
        return RB2Recorder.layOut(new File(volumes, name), serial, synced);
    }

    /** The clock was set since then (it keeps whole seconds), however long that took. */
    private static void assertSynced(long since, RB2State st) {
        // Since the device stores whole seconds, the lower bound allows 1000 ms: with since =
        // 10,700 ms, a sync stored as 10,000 still passes because 10,000 > 9,700; the upper bound
        // allows the same slack past now.
        long t = st.getLastSync().getTime();
        assertTrue(st.getLastSync().toString(), t > since - 1000 && t <= System.currentTimeMillis() + 1000);
    }

    private static byte[] random(int length, long seed) {
        // A fixed seed gives the same bytes on every run, and distinct seeds keep files apart,
        // e.g. master firmware 1 against upgrade firmware 6.
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static File write(File f, byte[] b) throws Exception {
        // Creating the parent folders first lets callers pass paths such as afg/RBLIB.eu_de
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** The master file set of a burn: firmware, autorun files, read-me, installers and library 000. */
    private File master() throws Exception {
        // The RB2.BIN length matches RB2Recorder.FIRMWARE_SIZE; AUTORUN_ROW.INF is expected on the
        // device as AUTORUN.INF.
        File master = tmp.newFolder("master");
        write(new File(master, "RB2.BIN"), random(RB2Recorder.FIRMWARE_SIZE, 1));
        write(new File(master, "AUTORUN_ROW.INF"), "[AutoRun]\r\nOPEN=SETUP.EXE\r\n".getBytes());
        write(new File(master, "RBREADME.PDF"), random(300000, 2));
        write(new File(master, "SETUP.EXE"), random(200000, 3));
        write(new File(master, "RB2MAC.DMG"), random(100000, 4));
        write(new File(master, "RBLIB.000"), random(1 << 20, 5));
        return master;
    }

    /** The library as burnt: the master, with random bytes 21..31 of each block and the serial's watermark. */
    private static void assertBurnt(byte[] lib, byte[] burnt, int serial) {
        // Offsets 21 to 31 of each 2048-byte block are skipped because the burn fills them; e.g. i
        // = 3 * 2048 + 25 gives i % 2048 = 25 and is not compared.
        for (int i = 0; i < lib.length; i++)
            if (i % 2048 < 21 || i % 2048 >= 32)
                assertEquals("byte " + i, lib[i], burnt[i]);
        // The watermark values lie at offsets 24 and 30 of the block the serial's check data
        // names, both inside the skipped range above.
        RB2Burner.CheckParams check = new RB2Burner(null).getCheckData(serial);
        assertEquals(check.pad3, burnt[check.blockoffset * 2048 + 24]);
        assertEquals(check.pad9, burnt[check.blockoffset * 2048 + 30]);
    }

    @Test
    public void rb2StateWriteEnablesSyncsTheClockAndPrintsTheState() throws Exception {
        // Last synced an hour ago, so a fresh sync is visible in getLastSync.
        RB2Recorder rb = device(1234, new Date(System.currentTimeMillis() - 3600000L));
        long before = System.currentTimeMillis();
        String out = RunMain.here(() -> RB2State.main(new String[0]));
        assertTrue(out, out.contains("<strong>SerialNum=1234</strong>"));
        RB2State st = rb.getState();
        assertSynced(before, st);
        assertTrue(st.isTimeSynched());
        assertEquals(RB2State.MASK_WRITEENABLE, st.buffer[RB2State.COMMAND_OFFSET] & RB2State.MASK_WRITEENABLE);
    }

    @Test
    public void quabevik2UpgradesTheFirmwareFromItsFileThenFormatsAndResets() throws Exception {
        RB2Recorder rb = device(1234, new Date());
        rb.record(DeviceJobsTest.silentMp3(tmp.newFile("a.mp3"), 100), new Date());
        byte[] firmware = random(RB2Recorder.FIRMWARE_SIZE, 6);
        // the program's own firmware file, a Windows path
        write(new File(tmp.getRoot(), "D:\\java\\source\\bird\\etc\\RB2.BIN"), firmware);
        RunMain.inDir(tmp.getRoot(), Quabevik2.class);
        // reboot() must report the upgrade as accepted before the firmware file on the device is
        // compared.
        assertTrue("upgrade accepted", rb.reboot());
        assertArrayEquals(firmware, read(new File(rb.getRoot(), "RB2.BIN")));
        // The earlier recording moved nextFree, so nextFree equal to the recording start sector
        // shows the format ran.
        assertEquals(rb.getState().getRecStartSector(), rb.getState().getNextFree());
    }

    @Test
    public void upTesterUploadsIntoTheOrganizerDatabaseUntilItsListenerGivesNoLocation() throws Exception {
        RB2Recorder rb = device(1234, new Date(System.currentTimeMillis() - 3600000L));
        rb.record(DeviceJobsTest.silentMp3(tmp.newFile("a.mp3"), 100), new Date(System.currentTimeMillis() - 600000L));
        String out = RunMain.inDir(tmp.getRoot(), UpTester.class);
        // The organizer database opens under home/QuabeVik in the run folder; the run must log no
        // SEVERE line.
        assertTrue(out, out.contains("Opening IDB " + new File(tmp.getRoot(), "home/QuabeVik")));
        assertTrue(out, out.contains("\nBlocks done = 10\n"));
        assertTrue(out, out.contains("\ngetLocation "));
        assertTrue(out, out.contains("\nCancelled\n"));
        assertTrue(out, !out.contains("SEVERE"));
    }

    @Test
    public void rb2BurnerBurnsTheMasterSetWithItsWatermarkUpgradesAndFormats() throws Exception {
        RB2Recorder rb = device(0, new Date());
        rb.record(DeviceJobsTest.silentMp3(tmp.newFile("a.mp3"), 100), new Date());
        File master = master();
        String out = RunMain.here(() -> RB2Burner.main(new String[] {"4321", master.getPath()}));
        assertTrue("upgrade accepted", rb.reboot());
        assertEquals("formatted", rb.getState().getRecStartSector(), rb.getState().getNextFree());
        assertTrue(out, out.contains("\nCopying Firmware and upgrading\n") && out.contains("\nDone\n"));
        // A drift of any sign and PASS or FAIL, then a RESULTS line for serial 4321.
        assertTrue(out, out.matches("(?s).*\nCLOCK DRIFT = -?\\d+ \\(.*%\\) (PASS|FAIL)\nRESULTS: 4321.*"));
        File root = rb.getRoot();
        assertEquals(4321, rb.getState().getSerialNum());
        for (String f : new String[] {"RB2.BIN", "RBREADME.PDF", "SETUP.EXE", "RB2MAC.DMG"})
            assertArrayEquals(f, read(new File(master, f)), read(new File(root, f)));
        assertArrayEquals(read(new File(master, "AUTORUN_ROW.INF")), read(new File(root, "AUTORUN.INF")));
        assertBurnt(read(new File(master, "RBLIB.000")), read(new File(root, "RBLIB.000")), 4321);
        assertEquals(RB2Params.HOMEGROWNLIBMAX, new File(root, "RBLIB.001").length());
    }

    @Test
    public void productionGuiNumbersNewRB2sBurnsALanguageAndServicesThem() throws Exception {
        // Station opens Swing windows, so the test is skipped without a display.
        assumeFalse("a display", GraphicsEnvironment.isHeadless());
        RB2Recorder[] rbs = {device("A", 0, new Date(System.currentTimeMillis() - 3600000L)), device("B", 0, new Date())};
        for (RB2Recorder rb : rbs)
            rb.record(DeviceJobsTest.silentMp3(tmp.newFile(), 100), new Date());
        File burnroot = master();
        // Only the German library and read-me are passed on; the English ones are there so that
        // picking the wrong language fails the byte comparisons.
        File lib = write(new File(tmp.getRoot(), "afg/RBLIB.eu_de"), random(1 << 20, 7));
        write(new File(tmp.getRoot(), "afg/RBLIB.eu_en"), random(1 << 20, 9));
        File pdf = write(new File(tmp.getRoot(), "docs/de/RBREADME.PDF"), random(300000, 8));
        write(new File(tmp.getRoot(), "docs/en/RBREADME.PDF"), random(200000, 10));
        File a = rbs[0].getRoot(), b = rbs[1].getRoot();

        long before = System.currentTimeMillis();
        String out = RunMain.inDir(tmp.getRoot(), Station.class, burnroot.getPath(), lib.getParent(), pdf.getParentFile().getParent(),
                a.getPath(), b.getPath());
        // Numbering starts at 5000 and gives each device the next number in argument order, so A
        // gets 5000 and B gets 5001.
        assertTrue(out, out.contains("== Next Serial #\nREADY. Next s/n=5000\n0000 @ " + a + " setting serial number to 5000\n"
                + "And it's back in the room\n0000 @ " + b + " setting serial number to 5001\nAnd it's back in the room\n"));
        // each fresh unit burns good at once, formatted: the library in its new place, the German read-me
        String burn = out.substring(out.indexOf("== EU_de\n"), out.indexOf("== List\n"));
        // split gives 3 pieces only if the good-burn line occurs exactly twice, once per unit,
        // because the text ends with END OF LIST and leaves no empty trailing piece.
        assertTrue(out, burn.startsWith("== EU_de\nBurning 5000 @ " + a + "\n") && burn.contains("\nBurning 5001 @ " + b + "\n")
                && burn.split("GOOD BURN ON ATTEMPT 1\n").length == 3 && burn.endsWith("END OF LIST\n"));
        String state = out.substring(out.indexOf("== State\n5000 @ " + a + "\n"), out.indexOf("== Set RTC\n"));
        // Three pieces means the NextFree line with the formatted value occurs twice in the State
        // report, once per unit.
        assertEquals(out, 3, state.split("\nNextFree=" + Long.toHexString(rbs[0].getState().getRecStartSector()) + "\n").length);
        for (RB2Recorder rb : rbs) {
            assertArrayEquals(read(pdf), read(new File(rb.getRoot(), "RBREADME.PDF")));
            assertBurnt(read(lib), read(new File(rb.getRoot(), "RBLIB.000")), rb.getState().getSerialNum());
        }
        for (String job : new String[] {"List\n5000 @ " + a + "\n5001 @ " + b, "Set RTC\n5000 @ " + a + " Clock synched",
                "Upgrade\n5000 @ " + a + " Upgrading", "Format\n5000 @ " + a + " Formatting. Press the record button twice"})
            assertTrue(out, out.contains("== " + job + "\n"));

        RB2State st = rbs[1].getState();
        // B must show serial 5001, a sync after the run started and the master firmware.
        assertEquals(5001, st.getSerialNum());
        assertSynced(before, st);
        assertArrayEquals(read(new File(burnroot, "RB2.BIN")), read(new File(b, "RB2.BIN")));
    }

    /**
     * The production station as a person runs it: ProductionGui as its main starts it, on RB2
     * stand-ins, which act on each reboot; presses the buttons, once the units are back and idle,
     * and prints the report after each. Arguments: burnroot, afgroot, docsroot, the stand-ins' volumes.
     */
    public static class Station {

        /**
         * The main window, found by its title, which press and report search.
         */
        private static JFrame frame;
        /**
         * The device folders from the arguments after the first three, polled by idle.
         */
        private static File[] volumes;

        public static void main(String[] args) throws Exception {
            volumes = new File[args.length - 3];
            for (int i = 0; i < volumes.length; i++) {
                RB2Recorder rb = new RB2Recorder(volumes[i] = new File(args[3 + i]));
                // Each device runs watch(5) on a daemon thread, so it acts while the GUI works and
                // does not keep the JVM alive; a failure is printed rather than thrown.
                Thread device = new Thread(() -> {
                    try {
                        rb.watch(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                device.setDaemon(true);
                device.start();
            }

            // ProductionGui gets only burnroot, afgroot and docsroot.
            ProductionGui.main(Arrays.copyOf(args, 3));
            while ((frame = (JFrame)find(Window.getWindows(), JFrame.class, "Quabevik Harness")) == null || !frame.isShowing())
                Thread.sleep(50);

            press("Next Serial #");
            JDialog ask;
            // Pressing Next Serial # opens a dialog asking for the first number; any showing
            // JDialog is taken as it.
            while ((ask = (JDialog)find(Window.getWindows(), JDialog.class, null)) == null || !ask.isShowing())
                Thread.sleep(50);
            JDialog dialog = ask;
            SwingUtilities.invokeAndWait(() -> {
                ((JTextField)find(dialog.getContentPane().getComponents(), JTextField.class, null)).setText("5000");
                ((AbstractButton)find(dialog.getContentPane().getComponents(), AbstractButton.class, "OK")).doClick();
            });
            // With two devices this waits for "to 5001" followed by the back-in-the-room line,
            // i.e. until the last unit is numbered.
            while (!report().contains("to " + (5000 + volumes.length - 1) + "\nAnd it's back in the room"))
                Thread.sleep(50);
            print("Next Serial #");

            for (String button : new String[] {"EU_de", "List", "State", "Set RTC", "Upgrade", "Format"}) {
                idle();
                press(button);
                // Upgrade opens a file chooser, which is approved with its current selection.
                if (button.equals("Upgrade")) {
                    JFileChooser chooser;
                    while ((chooser = (JFileChooser)find(Window.getWindows(), JFileChooser.class, null)) == null || !chooser.isShowing())
                        Thread.sleep(50);
                    JFileChooser approve = chooser;
                    SwingUtilities.invokeAndWait(() -> approve.approveSelection());
                }
                // press only queues its click, so waiting for an empty task lets the click and the
                // events queued before it run before the report is read.
                SwingUtilities.invokeAndWait(() -> { });
                print(button);
            }
            idle();
            // Waiting for idle first means no unit is left mid-reboot when the JVM exits.
            System.exit(0);
        }

        /** Waits until every unit is there with no reboot pending. */
        private static void idle() throws Exception {
            // A unit counts as idle once the reboot bit in the command byte of its config file is
            // clear; a missing or unreadable file means it is still away, so the loop polls every
            // 50 ms.
            for (File v : volumes)
                while (true) {
                    try {
                        if ((read(new File(v, RB2Params.CONFIG_FILE))[RB2State.COMMAND_OFFSET] & RB2State.MASK_REBOOT) == 0)
                            break;
                    } catch (IOException e) {
                        // away, rebooting
                    }
                    Thread.sleep(50);
                }
        }

        private static void press(String text) {
            // Clicks later on the event thread and returns at once; callers wait for the effect
            // separately.
            AbstractButton b = (AbstractButton)find(new Component[] {frame.getContentPane()}, AbstractButton.class, text);
            SwingUtilities.invokeLater(() -> b.doClick());
        }

        private static String report() throws Exception {
            String[] text = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                JEditorPane edit = (JEditorPane)find(new Component[] {frame.getContentPane()}, JEditorPane.class, null);
                // Collapses whitespace, turns each tag and the spaces beside it into a line break,
                // then merges breaks and trims; " <b> Owls </b>" becomes "\nOwls\n" and then
                // "Owls".
                text[0] = edit.getText().replaceAll("\\s+", " ").replaceAll(" ?<[^>]*> ?", "\n").replaceAll("\n+", "\n").trim();
            });
            return text[0];
        }

        private static void print(String button) throws Exception {
            System.out.println("== " + button + "\n" + report());
        }

        /** The first component of the type, with the text or title if one is given, in the tree. */
        private static Component find(Component[] in, Class<?> type, String text) {
            for (Component c : in) {
                // Searches depth-first and returns the first match; only button text and frame
                // titles count as names, so dialogs, fields and panes match only when text is
                // null.
                String name = c instanceof AbstractButton ? ((AbstractButton)c).getText()
                        : c instanceof JFrame ? ((JFrame)c).getTitle() : null;
                if (type.isInstance(c) && (text == null || text.equals(name)))
                    return c;
                if (c instanceof Container) {
                    Component found = find(((Container)c).getComponents(), type, text);
                    if (found != null)
                        return found;
                }
            }
            return null;
        }
    }
}
