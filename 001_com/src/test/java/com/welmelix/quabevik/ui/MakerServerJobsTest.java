/*
 * Tests the organizer's jobs that talk to the maker's servers. Each test serves a fresh copy of
 * stubs/server through MakerServer, may write a version file or register a purchase number, and
 * then runs one nested scenario class in a child JVM through Gui.run. Each scenario's main hands a
 * Job to Gui.main, which drives the organizer's windows and exits nonzero on failure, so the
 * parent's exit-code assertion fails. The static helpers device, download and library run inside
 * the child JVM; run, publishVersion and garden run in the test JVM before it starts. startServer
 * must run first, because it writes the overlay that run puts on the child's class path.
 */
package com.welmelix.quabevik.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.RB2State;
import com.quabevik.stub.RB1Recorder;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.tools.library.BuildListener;
import com.welmelix.quabevik.tools.library.DownloadBuilder;
import com.welmelix.quabevik.tools.library.Library;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MakerServer;

/**
 * The jobs that reach the maker's servers, run against the stand-in (stubs.MakerServer serving a copy of stubs/server)
 * in a JVM of their own, which the overlay bundle points at it.
 */
public class MakerServerJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Made and started anew for each test and stopped after it, so no test sees another's accepted
     * purchase numbers.
     */
    private MakerServer server;
    /**
     * The copy the server serves; publishVersion overwrites files in it before the child JVM
     * starts.
     */
    private File www;
    /**
     * Passed to Gui.run as classPathDir, which puts it ahead of the class path and, being
     * non-null, sets BypassVersionDownload to false so the child really contacts the server.
     */
    private File overlay;

    @Before
    public void startServer() throws Exception {
        // Copied per test so that publishVersion and the jobs' writes never reach the repository
        // folder or a later test.
        www = Gui.copy("stubs/server", tmp.newFolder("www"));
        server = new MakerServer(www);
        server.start();
        overlay = tmp.newFolder("overlay");
        server.writeOverlay(overlay);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Puts the bundle property first and the caller's after it: run(X,
     * "-DShowAlertsOnStartup=false") passes {"-DResourceBundle=" + OVERLAY,
     * "-DShowAlertsOnStartup=false"}. The home folder has a fixed name, so TemporaryFolder would
     * throw on a second call within one test.
     */
    private String run(Class<?> scenario, String... props) throws Exception {
        String[] all = new String[props.length + 1];
        all[0] = "-DResourceBundle=" + MakerServer.OVERLAY;
        System.arraycopy(props, 0, all, 1, props.length);
        return Gui.run(scenario, tmp.newFolder("home"), overlay, all);
    }

    /**
     * The download line points back at this server's releases folder, and latest.alert=3 is the
     * count that the Alerts scenario pages through and then expects as MaxAlertAck. Tests that
     * skip this call leave the copied file as it is.
     */
    private void publishVersion(String version) throws Exception {
        Files.write(new File(www, "releases/version/guiVersion.txt").toPath(),
            ("version=" + version + "\ndownload=" + server.getBaseURI() + "releases\nlatest.alert=3\n").getBytes("UTF-8"));
    }

    public static class NewerVersion {
        public static void main(String[] args) {
            Gui.main(() -> {
                Gui.startOrganizer();
                Window dialog = Gui.window("Version 99.0.0 of the QuabeVik Song and Notes Organizer is available.");
                Gui.shot("new-version");
                // These two calls only wait until the buttons show and are enabled; Install later
                // is the one clicked, so nothing is installed.
                Gui.button(dialog, "Install now");
                Gui.button(dialog, "More information");
                Gui.click(dialog, "Install later");
                Gui.waitFor("the dialog closed", () -> !dialog.isShowing());
                // Each of these files must have come from the version archive by the time the
                // dialog closes.
                File etc = Resources.getInstance().getEtcDir();
                for (String f : new String[] {"version.zip", "guiVersion.txt", "guiWhatsnew.html", "rb2Version.txt", "rbWhatsnew.html"}) {
                    assertTrue(f, new File(etc, f).isFile());
                }
            });
        }
    }

    public static class SameVersion {
        public static void main(String[] args) {
            Gui.main(() -> {
                // Made before the organizer starts, so its handler is already on the root logger
                // when the start-up check logs the latest version.
                Driver log = new Driver();
                Gui.startOrganizer();
                File guiVersion = new File(Resources.getInstance().getEtcDir(), "guiVersion.txt");
                // the version archive unpacked and read at start
                log.waitForLog("Latest GUI: 1.0.0");
                // Deleting the file first means the assertion below can pass only if the menu
                // command fetched it again.
                guiVersion.delete();
                Gui.menu("HELP-VERSION");
                Gui.answer("Your organizer is up to date (the latest version is 1.0.0).", "OK");
                assertTrue(guiVersion.isFile());
            });
        }
    }

    public static class Alerts {
        public static void main(String[] args) {
            Gui.main(() -> {
                Gui.startOrganizer();
                Window alerts = Gui.window("QuabeVik Alerts");
                // The first text pane holds the alert body; the loop checks both the title and
                // this body for each alert number.
                JTextPane page = Gui.findAll(alerts, JTextPane.class).get(0);
                AbstractButton prev = Gui.findAll(alerts, AbstractButton.class).stream()
                    .filter(b -> "Previous alert".equals(b.getToolTipText())).findFirst().get();
                for (int i = 1; i <= 3; i++) {
                    int n = i;
                    Gui.waitFor("alert " + n, () -> Gui.text(alerts).contains("Alert " + n)
                        && page.getDocument().getText(0, page.getDocument().getLength()).contains("alert number " + n));
                    // Previous is enabled only from the second alert on; Next is clicked for
                    // alerts 1 and 2, which leaves the third showing.
                    assertEquals(n > 1, prev.isEnabled());
                    if (n < 3) {
                        Gui.click(alerts, "Next alert");
                    }
                }
                Gui.shot("alerts");
                Gui.waitFor("last alert", () -> !Gui.findAll(alerts, AbstractButton.class).stream()
                    .filter(b -> "Next alert".equals(b.getToolTipText())).findFirst().get().isEnabled());
                Gui.click(alerts, "Previous alert");
                Gui.waitFor("alert 2 again", () -> Gui.text(alerts).contains("Alert 2"));
                Gui.click(alerts, "Close");
                // Closing stores the highest alert seen, 3, so the menu command below finds
                // nothing newer.
                Gui.waitFor("acknowledged", () -> "3".equals(Resources.getInstance().getUIProperty("MaxAlertAck")));

                Gui.menu("HELP-ALERTS");
                Gui.answer("There are no new alerts.", "OK");
            });
        }
    }

    /** The RB2 stand-in acting as the device in this folder of volumes, until interrupted. */
    static Thread device(File volumes) throws Exception {
        // Set before the thread starts so the organizer looks for the device in this folder.
        System.setProperty("dev.volumes", volumes.getPath());
        Thread device = new Thread(() -> {
            try {
                RB2Recorder.main(new String[] {volumes.getPath()});
            } catch (Exception e) {
                Resources.logStackTrace(e);
            }
        });
        // Daemon, so a device left running cannot keep the child JVM from exiting; Firmware
        // interrupts it to stop it sooner.
        device.setDaemon(true);
        device.start();
        // Returns only once the recorder has registered itself, so the organizer started next
        // finds a device.
        Gui.waitFor("the RB2 stand-in", () -> BaseQuabevik.getQuabevik() != null);
        return device;
    }

    /** The RB2 stand-in, acting as the device, and the download dialog with this purchase number entered. */
    static Window download(String purchaseNumber) throws Exception {
        // The recorder runs before the organizer starts, because the download writes its library
        // to the device.
        device(new File(Resources.getInstance().getUserDir(), "Volumes"));
        Gui.startOrganizer();
        Gui.menu("DOWNLOADLIB");
        Window dialog = Gui.window("Enter the purchase number of your library.");
        JTextField number = Gui.findAll(dialog, JTextField.class).get(0);
        // The field is filled on the event thread and Download is clicked later, so a modal
        // progress dialog cannot block this thread.
        Gui.onEdt(() -> number.setText(purchaseNumber));
        Gui.click(dialog, "Download");
        return dialog;
    }

    static Library library(int slot) throws Exception {
        // Reads the library in that slot of the recorder; Cancelled counts on this throwing when
        // the slot is empty.
        return new Library(BaseQuabevik.getQuabevik(), slot);
    }

    public static class NotPaid {
        public static void main(String[] args) {
            Gui.main(() -> {
                // This number is never registered with server.accept, so the server refuses it.
                Window dialog = download("1111-2222");
                Gui.window("This purchase number is not valid.");
                Gui.shot("not-paid");
                Gui.click(dialog, "Close");
            });
        }
    }

    public static class Paid {
        public static void main(String[] args) {
            Gui.main(() -> {
                Window dialog = download("PAID-1234");
                Gui.window("Done: the library was downloaded.");
                Gui.shot("paid");
                assertEquals("Garden Birds", library(0).getTitle());
                Gui.click(dialog, "Close");
            });
        }
    }

    public static class Cancelled {
        public static void main(String[] args) {
            Gui.main(() -> {
                Window dialog = download("PAID-1234");
                Gui.click(dialog, "Stop the download");
                Gui.window("The download was cancelled.");
                try {
                    library(0);
                    fail("a library in slot 0");
                } catch (Exception e) {
                    // none: the download stopped before writing it
                }
            });
        }
    }

    /** Help, Update the firmware: the archive's firmware, on the RB2 stand-in, then on the RB1 stand-in. */
    public static class Firmware {
        public static void main(String[] args) {
            Gui.main(() -> {
                File etc = Resources.getInstance().getEtcDir();
                // The parent passes its own bin folder's library path as rbjni; it is copied into
                // the child's bin folder.
                Files.copy(new File(System.getProperty("rbjni")).toPath(), new File(Resources.getInstance().getBinDir(), "librbjni.so").toPath());
                File volumes = new File(Resources.getInstance().getUserDir(), "Volumes");
                Thread device = device(volumes);
                Gui.startOrganizer();
                // Waits until the start-up version check has unpacked the RB2 firmware into etc,
                // so that the update has something to write.
                Gui.waitFor("the archive's RB2.BIN", () -> new File(etc, "RB2.BIN").isFile());
                Gui.menu("HELP-FIRMWARE");
                Gui.answer("The firmware of your QuabeVik will be updated.", "Yes");
                Gui.answer("The firmware was updated.", "OK");
                File rb2 = new File(volumes, "QUABEVIK/RB2.CFG");
                // Waits until RB2.CFG exists and the reboot bit of its command byte is clear
                // again, that is, until the recorder has restarted.
                Gui.waitFor("the RB2 restarted", () -> rb2.exists() && (Files.readAllBytes(rb2.toPath())[RB2State.COMMAND_OFFSET] & RB2State.MASK_REBOOT) == 0);
                assertArrayEquals(Files.readAllBytes(new File(etc, "RB2.BIN").toPath()), Files.readAllBytes(new File(volumes, "QUABEVIK/RB2.BIN").toPath()));
                device.interrupt();
                device.join();

                // Pointing the volumes at a folder that does not exist hides the RB2 volume, so
                // the update below must use the RB1 image laid out next.
                System.setProperty("dev.volumes", new File(volumes, "none").getPath());
                RB1Recorder rb1 = RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 1234, new Date());
                Gui.menu("HELP-FIRMWARE");
                Gui.answer("The firmware of your QuabeVik will be updated.", "Yes");
                Gui.answer("The firmware was updated.", "OK");
                // Only the first 16384 bytes of the image are compared with rb.bin.
                assertArrayEquals(Files.readAllBytes(new File(etc, "rb.bin").toPath()), rb1.read(0, 16384));
            });
        }
    }

    /** A library built by the tools, as the store sells it: in whole blocks of 512 KB. */
    private File garden() throws Exception {
        File xml = tmp.newFile("garden_library.xml");
        FileWriter w = new FileWriter(xml);
        // One species with one recording; every src and announcement named here gets a silent MP3
        // below, as do first_recording and last_recording.
        w.write("<library id=\"garden\" title=\"Garden Birds\" src=\"garden\" lang=\"en\" version=\"2\" type=\"QuabeVik\">"
            + "<species id=\"robin\" title=\"Robin\" src=\"robin\">"
            + "<recording id=\"robin1\" title=\"Robin song\" src=\"robin1\" announcement=\"robin1a\" description=\"Song\"/>"
            + "</species></library>");
        w.close();
        File sounds = tmp.newFolder("sounds");
        for (String a : new String[] {"garden", "robin", "robin1a", "first_recording", "last_recording", "robin1"}) {
            DeviceJobsTest.silentMp3(new File(sounds, a + ".mp3"), 20);
        }
        Library library = new Library(xml);
        File dat = new File(tmp.getRoot(), "garden.dat");
        // The builder is made only for its effect of writing garden.dat.
        new DownloadBuilder(library, library.prepareForBuild(), sounds, sounds, dat, (BuildListener) null);
        try (RandomAccessFile raf = new RandomAccessFile(dat, "rw")) {
            // Rounds the length up to whole 512 KB blocks: 600000 gives (600000 + 524287) / 524288
            // = 2, so 1048576, while 524288 stays 524288 and 0 stays 0.
            raf.setLength((raf.length() + 524287) / 524288 * 524288);
        }
        return dat;
    }

    @Test
    public void newerVersionOffersToInstallIt() throws Exception {
        // No version is published, so the child sees the version file of the copied server folder.
        run(NewerVersion.class, "-DShowAlertsOnStartup=false");
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        publishVersion("1.0.0");
        run(SameVersion.class, "-DShowAlertsOnStartup=false");
    }

    @Test
    public void newAlertsAreShownPagedAndAcknowledged() throws Exception {
        publishVersion("1.0.0");
        // Start-up alerts stay on here, so the alerts window opens by itself.
        run(Alerts.class);
    }

    @Test
    public void firmwareOfTheArchiveUpdatesEachDevice() throws Exception {
        publishVersion("1.0.0");
        try {
            String out = run(Firmware.class, "-DShowAlertsOnStartup=false",
                "-Drbjni=" + new File(Resources.getInstance().getBinDir(), "librbjni.so"));
            // The recorder thread's own output must show that it took the upgrade, besides the
            // scenario's passing.
            assertTrue(out, out.contains("RB2 stand-in: firmware upgrade done"));
        } finally {
            // Deleted even when the run fails, since the RB1 image lives outside the temporary
            // folder.
            DeviceJobsTest.RB1_IMAGE.delete();
        }
    }

    @Test
    public void unpaidPurchaseNumberIsRefused() throws Exception {
        publishVersion("1.0.0");
        run(NotPaid.class, "-DShowAlertsOnStartup=false");
    }

    @Test
    public void paidLibraryIsWrittenToASlot() throws Exception {
        publishVersion("1.0.0");
        // Registers the number with the built library, so the child's download of PAID-1234
        // receives garden.dat.
        server.accept("PAID-1234", garden());
        run(Paid.class, "-DShowAlertsOnStartup=false");
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        publishVersion("1.0.0");
        server.accept("PAID-1234", garden());
        run(Cancelled.class, "-DShowAlertsOnStartup=false");
    }
}
