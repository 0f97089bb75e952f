package com.quabevik.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.stub.RB1Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.tools.Main;
import com.welmelix.quabevik.ui.Gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RB1 test harness, started as tools.Main -classic, on the RB1 stand-in.
 */
public class GuiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once the harness window shows; click and its dialog search both depend on it.
     */
    private JFrame frame;
    // the harness uploads into the current folder
    private File[] uploaded = {new File("12340000000001.mp3"), new File("12340000000022.mp3")};

    @After
    public void close() throws Exception {
        // Disposal runs on the event thread and is waited for, so no window from this test is left
        // for a later test to find by title or through Window.getWindows.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        DeviceJobsTest.RB1_IMAGE.delete();
        // The names are the serial 1234 followed by a ten-digit block number: 1 for the first
        // recording and 22 for the second, which starts 21 blocks later (42 blocks for both).
        for (File f : uploaded) {
            f.delete();
        }
    }

    @Test
    public void harnessReadsWritesAndUploadsTheRB1() throws Exception {
        Date first = new Date(System.currentTimeMillis() - 86400000L);
        // Serial 1234, with the clock last synced an hour before the first recording, so Set RTC
        // has to move the sync time past first to pass the check below.
        RB1Recorder rb = RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 1234, new Date(first.getTime() - 3600000L));
        File mp3 = DeviceJobsTest.silentMp3(tmp.newFile("notes.mp3"), 200);
        rb.record(mp3, first);
        rb.record(mp3, new Date(first.getTime() + 600000L));
        // Puts 12 34 AB CD at byte 160 × 512 = 81920, the start of sector 160, which Log is
        // expected to show as the words 1234 ABCD followed by FFFF words.
        RandomAccessFile image = new RandomAccessFile(DeviceJobsTest.RB1_IMAGE, "rw");
        image.seek(160 * 512);
        image.write(new byte[] {0x12, 0x34, (byte) 0xab, (byte) 0xcd});
        image.close();

        // The window may show only after main returns, so Gui.waitFor polls the frames until one
        // with the harness title is showing.
        Main.main(new String[] {"-classic", Resources.getInstance().getBinDir().getPath()});
        frame = Gui.waitFor("the harness window", () -> {
            for (Frame f : Frame.getFrames()) {
                if ("Quabevik Harness".equals(f.getTitle()) && f.isShowing()) {
                    return (JFrame) f;
                }
            }
            return null;
        });
        JEditorPane edit = find(frame, JEditorPane.class);

        click("State", null);
        assertTrue(text(edit), text(edit).contains("Block Count: 42"));
        // 0x100a8 is block 65704, and 65704 / 32 = 2053.25 is the cluster shown next to it.
        assertTrue(text(edit).contains("Next Free Block: 0x100a8 (cluster 2053.25)"));
        click("Log", null);
        assertTrue(text(edit).contains(" 1234 ABCD FFFF FFFF"));
        click("Set RTC", null);
        assertTrue(rb.getState().getLastSync().getTime() > first.getTime());
        // The answer 2048 is the first of the clusters 2048 to 2053 that Upload takes below; its
        // dump must show the first recorded block.
        click("Dump", "2048");
        assertTrue("the first recorded block", text(edit).contains(" 0C DB 02 00 00 00 00 01"));

        click("SN", "4321");
        IdentBlock ident = new IdentBlock();
        ident.setSN(4321);
        // The bytes rb.read(32, 16384) returns must equal an IdentBlock buffer that holds serial
        // 4321, so SN may change nothing else in that range.
        assertArrayEquals(ident.buffer, rb.read(32, 16384));
        File song = tmp.newFile("song.dat");
        byte[] data = new byte[20000];
        // A fixed seed gives the same 20000 bytes on every run.
        new Random(3).nextBytes(data);
        Files.write(song.toPath(), data);
        click("Song", song);
        assertArrayEquals(data, rb.read(RB1Recorder.MMC_SECTOR, data.length));
        File hex = tmp.newFile("rbird.hex");
        FileWriter w = new FileWriter(hex);
        // One Intel HEX record of 4 data bytes at address 0, then the end-of-file record; the
        // fifth byte read back stays 0xFF (-1), which shows the download wrote no further.
        w.write(":0400000012345678E8\n:00000001FF\n");
        w.close();
        click("Download", hex);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, -1}, rb.read(0, 5));
        click("Clear", null);
        assertEquals(-1, rb.read(6 * 32, 1)[0]);

        // The earlier buttons wrote to the image, so it is laid out again with the same two
        // recordings before Upload reads it.
        rb = RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 1234, new Date(first.getTime() - 3600000L));
        rb.record(mp3, first);
        rb.record(mp3, new Date(first.getTime() + 600000L));
        click("Upload", "2048-2053");
        // Each file must hold 161 frames of 208 bytes, 33488 bytes.
        for (File f : uploaded) {
            // 200 frames less 2 at the start and 1 s at the end
            assertEquals(f.getName(), 161 * 208, f.length());
        }
    }

    /** Presses the button and answers its dialog: a text, or a file to choose. */
    private void click(String button, Object answer) throws Exception {
        for (Component c : all(frame)) {
            if (c instanceof JButton && button.equals(((JButton) c).getText())) {
                // invokeLater keeps the test thread free to find and answer a dialog that the
                // click opens on the event thread; every button with this label is pressed.
                SwingUtilities.invokeLater(((JButton) c)::doClick);
            }
        }
        if (answer != null) {
            // The dialog is taken to be the first showing window, in Window.getWindows order, that
            // is not the harness frame.
            Window d = Gui.waitFor("the dialog of " + button, () -> {
                for (Window win : Window.getWindows()) {
                    if (win != frame && win.isShowing()) {
                        return win;
                    }
                }
                return null;
            });
            SwingUtilities.invokeAndWait(() -> {
                if (answer instanceof File) {
                    JFileChooser fc = find(d, JFileChooser.class);
                    fc.setSelectedFile((File) answer);
                    fc.approveSelection();
                } else {
                    find(d, JTextField.class).setText((String) answer);
                    for (Component c : all(find(d, JOptionPane.class))) {
                        // Matching on the look and feel's own OK label keeps this working in
                        // whatever locale it uses.
                        if (c instanceof JButton && UIManager.getString("OptionPane.okButtonText").equals(((JButton) c).getText())) {
                            ((JButton) c).doClick();
                        }
                    }
                }
            });
        }
        // An empty task that is waited for: it runs only after the events queued before it, so the
        // click and the answer have been handled on the event thread.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static String text(JEditorPane edit) throws Exception {
        return edit.getDocument().getText(0, edit.getDocument().getLength());
    }

    /**
     * Searches depth first, parents before children; the first match wins, and null means there is
     * none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component x : all(c)) {
            if (type.isInstance(x)) {
                return type.cast(x);
            }
        }
        return null;
    }

    /**
     * Returns every descendant of c, not c itself, in pre-order.
     */
    private static java.util.List<Component> all(Container c) {
        java.util.List<Component> l = new java.util.ArrayList<>();
        for (Component x : c.getComponents()) {
            l.add(x);
            if (x instanceof Container) {
                l.addAll(all((Container) x));
            }
        }
        return l;
    }
}
