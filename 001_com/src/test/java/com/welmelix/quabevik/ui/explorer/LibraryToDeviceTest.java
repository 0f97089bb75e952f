/*
 * Covers two paths from a built library to a device. First, build() makes garden.dat from a
 * one-recording library with the library tools, and DownloadBuilder.download writes it to slot 3
 * of an RB2 laid out under a temporary volumes folder. After a reboot the slot is read back as a
 * Library, compared with the source as XML, and its recording's audio is read and played through
 * DefaultLibraryModel. Second, the same .dat goes to an RB1 image through DownloadPanel's START
 * action over existing recordings. The system property Download.UseFullFormat chooses that path's
 * format, and the test checks where later recordings will go. The fields are filled by build() and
 * read by the tests, so build() must run first.
 */
package com.welmelix.quabevik.ui.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.quabevik.jni.RB1State;
import com.quabevik.stub.RB1Recorder;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.tools.library.BuildListener;
import com.welmelix.quabevik.tools.library.DownloadBuilder;
import com.welmelix.quabevik.tools.library.DownloadListener;
import com.welmelix.quabevik.tools.library.DownloadPanel;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.ui.Driver;
import com.welmelix.quabevik.ui.Gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A library built by the tools, written to a slot of the RB2 stand-in, read back and played;
 * and downloaded to the RB1 stand-in by the library wizard's download, after its lite or full format, and read back.
 */
public class LibraryToDeviceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by build(): the parsed source library, its built .dat, and the robin1.mp3 whose bytes
     * the device must give back.
     */
    private Library library;
    private File dat, song;

    @After
    public void clear() {
        // Removes both properties after each test so a volumes folder or format choice does not
        // carry into later tests.
        System.clearProperty("dev.volumes");
        System.clearProperty("Download.UseFullFormat");
    }

    @Test
    public void libraryWrittenToASlotIsReadBackAndPlayed() throws Exception {
        File volumes = tmp.newFolder("Volumes");
        System.setProperty("dev.volumes", volumes.getPath());
        // Lays out an RB2 with serial 1234 in a folder named QUABEVIK inside the volumes folder
        // that dev.volumes points at.
        RB2Recorder rb = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 1234, new Date());

        build();
        Quabevik2 bird = (Quabevik2) BaseQuabevik.getQuabevik();
        // Slot 3 here is the slot read back below (back.getLibnum() is 3); the listener ignores
        // all progress.
        DownloadBuilder.download(bird, dat, new NoDownloadListener(), 3, 0, 100);
        // The reboot must succeed before the slot is read back.
        assertTrue(rb.reboot());

        Library back = new Library(bird, 3);
        assertEquals(3, back.getLibnum());
        // the same, indented from the top
        assertEquals(library.toXml().replaceAll("\\s+<", "<"), back.toXml().replaceAll("\\s+<", "<"));

        // A fresh libraries folder, so loadLibraries only sees what is on the device.
        DefaultLibraryModel model = new DefaultLibraryModel(tmp.newFolder("libraries"));
        model.loadLibraries();
        Recording rec = model.getLibrary("garden").getRecording("robin1");
        assertTrue(model.isLoaded(rec.getLibrary()));
        // The blocks at the recording's location in slot 3, decoded from audio blocks, must equal
        // robin1.mp3 byte for byte.
        assertArrayEquals(Files.readAllBytes(song.toPath()),
            new AudioBlockInputStream(model.readBlocks(3, (int) rec.getLocation())).readAllBytes());

        // The latch is counted down by the callback given to play; the wait is bounded by
        // Gui.TIMEOUT milliseconds.
        CountDownLatch played = new CountDownLatch(1);
        model.select(rec);
        assertTrue(model.play(played::countDown));
        assertTrue("played through the sound device", played.await(Gui.TIMEOUT, TimeUnit.MILLISECONDS));
    }

    /** Builds the garden library of one recording, robin1.mp3, into a .dat by the tools. */
    private void build() throws Exception {
        File xml = tmp.newFile("garden_library.xml");
        FileWriter w = new FileWriter(xml);
        // The src attributes name the mp3 files looked for in the recordings and announcements
        // folders: garden, robin, robin1 and the announcement robin1a.
        w.write("<library id=\"garden\" title=\"Garden Birds\" src=\"garden\" lang=\"en\" version=\"2\" type=\"Custom\">"
            + "<species id=\"robin\" title=\"Robin\" src=\"robin\">"
            + "<recording id=\"robin1\" title=\"Robin song\" src=\"robin1\" announcement=\"robin1a\" description=\"Song\"/>"
            + "</species></library>");
        w.close();
        File announcements = tmp.newFolder("announcements");
        // Besides the three names in the XML, the announcements folder also gets first_recording
        // and last_recording, which the XML does not name.
        for (String a : new String[] {"garden", "robin", "robin1a", "first_recording", "last_recording"}) {
            DeviceJobsTest.silentMp3(new File(announcements, a + ".mp3"), 10);
        }
        File recordings = tmp.newFolder("recordings");
        song = DeviceJobsTest.silentMp3(new File(recordings, "robin1.mp3"), 40);

        library = new Library(xml);
        LibraryNode root = library.prepareForBuild();
        dat = new File(tmp.getRoot(), "garden.dat");
        // The constructor does the build from the library tree, recordings and announcements into
        // dat, with no build listener.
        new DownloadBuilder(library, root, recordings, announcements, dat, (BuildListener) null);
    }

    @Test
    public void libraryDownloadedToTheRB1ByTheWizardOverItsRecordingsIsReadBack() throws Exception {
        downloadByTheWizardOverRecordings();
    }

    @Test
    public void libraryDownloadedAfterTheFullFormatIsReadBack() throws Exception {
        // Same wizard path as the test above, but with the full format chosen; clear() removes the
        // property afterwards.
        System.setProperty("Download.UseFullFormat", "true");
        downloadByTheWizardOverRecordings();
    }

    private void downloadByTheWizardOverRecordings() throws Exception {
        Quabevik.load(Resources.getInstance().getBinDir());
        // The RB1 image lives at DeviceJobsTest.RB1_IMAGE, which the finally block deletes.
        RB1Recorder rb = RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 1234, new Date());
        build();
        // recordings up to the cluster after those the library takes
        rb.record(DeviceJobsTest.silentMp3(tmp.newFile("notes.mp3"), (int) (dat.length() / 16384 * 8 * 2016 / 208) + 1), new Date());
        Properties props = new Properties();
        // Must match the library id "garden" in the XML built above.
        props.setProperty("LibraryId", "garden");
        DownloadPanel panel = new DownloadPanel(props, null, false);
        // The panel downloads the download.dat in its library folder; REPLACE_EXISTING lets a file
        // left by an earlier run be overwritten.
        Files.copy(dat.toPath(), new File(panel.getLibraryDir(), "download.dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
        panel.actionPerformed(new ActionEvent(panel, 0, "START"));
        JProgressBar progress = Driver.find(panel, JProgressBar.class, b -> true);
        // The download is finished when the panel's progress bar reaches 100.
        Gui.waitFor("the library downloaded", () -> progress.getValue() == 100);
        Quabevik bird = (Quabevik) BaseQuabevik.getQuabevik();
        try {
            // The RB1 holds its library as number 0.
            Library back = new Library(bird, 0);
            assertEquals(library.toXml().replaceAll("\\s+<", "<"), back.toXml().replaceAll("\\s+<", "<"));
            RB1State st = bird.getState();
            // MMC_SECTOR in RB1Recorder is 2048 * 32 sectors of 512 bytes, which is cluster 2048
            // of 16384 bytes; so the first upload cluster is 2048 plus the library's cluster
            // count.
            assertEquals("recordings go after the library", 2048 + dat.length() / 16384, st.getFirstUploadCluster());
            assertEquals("and those before it are gone", 0, st.getUploadableBlocks());
        } finally {
            // Closes the device and deletes the image so the next test lays out a fresh one.
            bird.close();
            DeviceJobsTest.RB1_IMAGE.delete();
        }
    }

    /**
     * Ignores every callback, for the download made without a user interface.
     */
    private static class NoDownloadListener implements DownloadListener {
        public void formatStarted() { }
        public void formatComplete() { }
        public void downloadStarted() { }
        public void downloadProgress(int percent) { }
        public void downloadComplete() { }
    }
}
