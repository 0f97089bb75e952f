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
        return RB2Recorder.layOut(new File(volumes, "QUABEVIK"), serial, synced);
    }

    private static byte[] random(int length, long seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static File write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** The master file set of a burn: firmware, autorun files, read-me, installers and library 000. */
    private File master() throws Exception {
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
        for (int i = 0; i < lib.length; i++)
            if (i % 2048 < 21 || i % 2048 >= 32)
                assertEquals("byte " + i, lib[i], burnt[i]);
        RB2Burner.CheckParams check = new RB2Burner(null).getCheckData(serial);
        assertEquals(check.pad3, burnt[check.blockoffset * 2048 + 24]);
        assertEquals(check.pad9, burnt[check.blockoffset * 2048 + 30]);
    }

    @Test
    public void rb2StateWriteEnablesSyncsTheClockAndPrintsTheState() throws Exception {
        RB2Recorder rb = device(1234, new Date(System.currentTimeMillis() - 3600000L));
        String out = RunMain.here(() -> RB2State.main(new String[0]));
        assertTrue(out, out.contains("<strong>SerialNum=1234</strong>"));
        RB2State st = rb.getState();
        assertEquals(System.currentTimeMillis(), st.getLastSync().getTime(), 2000);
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
        assertTrue("upgrade accepted", rb.reboot());
        assertArrayEquals(firmware, read(new File(rb.getRoot(), "RB2.BIN")));
        assertEquals(rb.getState().getRecStartSector(), rb.getState().getNextFree());
    }

    @Test
    public void upTesterUploadsIntoTheOrganizerDatabaseUntilItsListenerGivesNoLocation() throws Exception {
        RB2Recorder rb = device(1234, new Date(System.currentTimeMillis() - 3600000L));
        rb.record(DeviceJobsTest.silentMp3(tmp.newFile("a.mp3"), 100), new Date(System.currentTimeMillis() - 600000L));
        String out = RunMain.inDir(tmp.getRoot(), UpTester.class);
        assertTrue(out, out.contains("Opening IDB " + new File(tmp.getRoot(), "home/QuabeVik")));
        assertTrue(out, out.contains("\nBlocks done = 10\n"));
        assertTrue(out, out.contains("\ngetLocation "));
        assertTrue(out, out.contains("\nCancelled\n"));
        assertTrue(out, !out.contains("SEVERE"));
    }

    @Test
    public void rb2BurnerBurnsTheMasterSetWithItsWatermarkAndUpgrades() throws Exception {
        RB2Recorder rb = device(0, new Date());
        File master = master();
        // the first burn lays the files out, the second burns them in place
        RunMain.here(() -> RB2Burner.main(new String[] {"4321", master.getPath()}));
        rb.reboot();
        String out = RunMain.here(() -> RB2Burner.main(new String[] {"4321", master.getPath()}));
        assertTrue("upgrade accepted", rb.reboot());
        assertTrue(out, out.contains("\nCopying Firmware and upgrading\n") && out.contains("\nDone\n"));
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
    public void productionGuiNumbersANewRB2BurnsALanguageAndServicesIt() throws Exception {
        assumeFalse("a display", GraphicsEnvironment.isHeadless());
        RB2Recorder rb = device(0, new Date(System.currentTimeMillis() - 3600000L));
        rb.record(DeviceJobsTest.silentMp3(tmp.newFile("a.mp3"), 100), new Date());
        File burnroot = master();
        File lib = write(new File(tmp.getRoot(), "afg/RBLIB.eu_en"), random(1 << 20, 7));
        File pdf = write(new File(tmp.getRoot(), "docs/en/RBREADME.PDF"), random(300000, 8));
        // a station burns an RB2 again and again: lay the files out as a burn does
        new RB2Burner(new Quabevik2()).burn(0, burnroot, lib, pdf, false, true);
        rb.reboot();

        String out = RunMain.inDir(tmp.getRoot(), Station.class, burnroot.getPath(), lib.getParent(), pdf.getParentFile().getParent(),
                rb.getRoot().getPath());
        rb.reboot();
        assertTrue(out, out.contains("== Next Serial #\nREADY. Next s/n=5000\n0000 @ " + rb.getRoot() + " setting serial number to 5000\n"
                + "And it's back in the room\n"));
        assertTrue(out, out.contains("== EU_en\nBurning 5000 @ " + rb.getRoot() + "\nGOOD BURN ON ATTEMPT 1\nEND OF LIST\n"));
        assertTrue(out, out.contains("== List\n5000 @ " + rb.getRoot() + "\nEND OF LIST\n"));
        assertTrue(out, out.contains("== State\n5000 @ " + rb.getRoot() + "\n"));
        assertTrue(out, out.contains("== Set RTC\n5000 @ " + rb.getRoot() + " Clock synched\n"));
        assertTrue(out, out.contains("== Upgrade\n5000 @ " + rb.getRoot() + " Upgrading\n"));
        assertTrue(out, out.contains("== Format\n5000 @ " + rb.getRoot() + " Formatting. Press the record button twice\n"));

        RB2State st = rb.getState();
        assertEquals(5000, st.getSerialNum());
        assertEquals(System.currentTimeMillis(), st.getLastSync().getTime(), 5000);
        assertEquals(st.getRecStartSector(), st.getNextFree());
        assertArrayEquals(read(pdf), read(new File(rb.getRoot(), "RBREADME.PDF")));
        assertArrayEquals(read(new File(burnroot, "RB2.BIN")), read(new File(rb.getRoot(), "RB2.BIN")));
        assertBurnt(read(lib), read(new File(rb.getRoot(), "RBLIB.000")), 5000);
    }

    /**
     * The production station as a person runs it: ProductionGui as its main starts it, on the RB2
     * stand-in, which acts on each reboot; presses the buttons and prints the report after each.
     * Arguments: burnroot, afgroot, docsroot, the stand-in's volume.
     */
    public static class Station {

        private static JFrame frame;

        public static void main(String[] args) throws Exception {
            RB2Recorder rb = new RB2Recorder(new File(args[3]));
            File cfg = new File(rb.getRoot(), RB2Params.CONFIG_FILE);
            Thread device = new Thread(() -> {
                long seen = cfg.lastModified();
                try {
                    while (true) {
                        Thread.sleep(5);
                        if (cfg.lastModified() != seen) {
                            seen = cfg.lastModified();
                            rb.reboot();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            device.setDaemon(true);
            device.start();

            ProductionGui.main(Arrays.copyOf(args, 3));
            while ((frame = (JFrame)find(Window.getWindows(), JFrame.class, "Quabevik Harness")) == null || !frame.isShowing())
                Thread.sleep(50);

            press("Next Serial #");
            JDialog ask;
            while ((ask = (JDialog)find(Window.getWindows(), JDialog.class, null)) == null || !ask.isShowing())
                Thread.sleep(50);
            JDialog dialog = ask;
            SwingUtilities.invokeAndWait(() -> {
                ((JTextField)find(dialog.getContentPane().getComponents(), JTextField.class, null)).setText("5000");
                ((AbstractButton)find(dialog.getContentPane().getComponents(), AbstractButton.class, "OK")).doClick();
            });
            while (!report().contains("back in the room"))
                Thread.sleep(50);
            print("Next Serial #");

            for (String button : new String[] {"EU_en", "List", "State", "Set RTC", "Upgrade", "Format"}) {
                press(button);
                if (button.equals("Upgrade")) {
                    JFileChooser chooser;
                    while ((chooser = (JFileChooser)find(Window.getWindows(), JFileChooser.class, null)) == null || !chooser.isShowing())
                        Thread.sleep(50);
                    JFileChooser approve = chooser;
                    SwingUtilities.invokeAndWait(() -> approve.approveSelection());
                }
                SwingUtilities.invokeAndWait(() -> { });
                print(button);
            }
            System.exit(0);
        }

        private static void press(String text) {
            AbstractButton b = (AbstractButton)find(new Component[] {frame.getContentPane()}, AbstractButton.class, text);
            SwingUtilities.invokeLater(() -> b.doClick());
        }

        private static String report() throws Exception {
            String[] text = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                JEditorPane edit = (JEditorPane)find(new Component[] {frame.getContentPane()}, JEditorPane.class, null);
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
