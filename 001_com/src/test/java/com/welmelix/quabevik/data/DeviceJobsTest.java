package com.welmelix.quabevik.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Hex2Bin;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.RB1State;
import com.quabevik.jni.RB2State;
import com.quabevik.stub.RB1Recorder;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.idb.IDBDataAccessImpl;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.RecModeCtrl;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.Gui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device jobs of the organizer (upload, firmware, preferences) on the RB2 stand-in,
 * and on the RB1 stand-in (driver stubs/rbjni, image laid out by RB1Recorder).
 */
public class DeviceJobsTest {

    /** The image the RB1 driver stand-in serves (QUABEVIK_RB1_IMAGE, set by the build); none, no RB1. */
    public static final File RB1_IMAGE = new File(System.getenv("QUABEVIK_RB1_IMAGE"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataAccessBridge bridge;
    private File volumes;

    /** An MP3 file of silent MPEG-1 layer III frames, 64 kbit/s mono, 26 ms each. */
    public static File silentMp3(File f, int frames) throws IOException {
        // Each frame is the same 208-byte array: the four header bytes, then zeros; 200 frames
        // make a 41600-byte file.
        byte[] frame = new byte[208];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = 0x50;
        frame[3] = (byte) 0xc4;
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < frames; i++) {
            out.write(frame);
        }
        out.close();
        return f;
    }

    /** The given hour of a day before today: recordings made then and minutes after are on one day, whatever the time the test runs. */
    public static Date daysAgoAt(int days, int hour) {
        // For example, daysAgoAt(1, 10) gives yesterday at 10:00:00.000 local time.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Before
    public void open() throws IOException {
        // dev.volumes is set before the bridge is made and the driver loaded.
        volumes = tmp.newFolder("Volumes");
        System.setProperty("dev.volumes", volumes.getPath());
        // The counts asserted below, such as one visit and two recordings, rely on the database
        // starting without the records of earlier tests.
        Resources.getInstance().getDbFile().delete();
        bridge = new DataAccessBridge(null, false);
        Quabevik.load(Resources.getInstance().getBinDir());
    }

    @After
    public void close() throws IOException {
        bridge.shutdown();
        System.clearProperty("dev.volumes");
        System.clearProperty("dev.eraseOnUpload");
        // Removing the image leaves no RB1 for the next test, which withoutADeviceTheJobsSaySo
        // relies on.
        RB1_IMAGE.delete();
    }

    private RB2Recorder layOut(Date synced) throws IOException {
        // Serial 1234, laid out in volumes/QUABEVIK.
        return RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 1234, synced);
    }

    private Listener upload() throws InterruptedException {
        Listener l = new Listener(bridge);
        ((Thread) bridge.uploadRecordings(l)).join();
        return l;
    }

    @Test
    public void uploadStoresTheRecordingsOnceAndEraseEmptiesTheDevice() throws Exception {
        Date first = daysAgoAt(1, 10);
        Date second = new Date(first.getTime() + 5 * 60000L);
        RB2Recorder rb = layOut(new Date(first.getTime() - 3600000L));
        File mp3 = silentMp3(tmp.newFile("notes.mp3"), 200);
        rb.record(mp3, first);
        rb.record(mp3, second);

        // Without erasing, the device keeps both recordings, so a second upload can show that
        // nothing is stored twice.
        System.setProperty("dev.eraseOnUpload", "false");
        Listener l = upload();
        assertTrue(l.error, l.finished);
        // Two recordings of 21 blocks each give a total of 42.
        assertEquals("2 recordings of 21 blocks", 42, l.total);

        VisitData[] visits = bridge.getDataAccess().getVisitData();
        assertEquals(1, visits.length);
        // Location 3 is the one the Listener gives for every visit.
        assertEquals(3L, visits[0].getLocationId());
        RecordingData[] recs = bridge.getDataAccess().getRecordingData();
        assertEquals(2, recs.length);
        Arrays.sort(recs, (a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
        // Start times are allowed to be off by up to one second.
        assertEquals(first.getTime(), recs[0].getStartTime(), 1000);
        assertEquals(second.getTime(), recs[1].getStartTime(), 1000);
        for (RecordingData rd : recs) {
            assertTrue(Arrays.stream(visits[0].getRecordingIds()).anyMatch(id -> id == rd.getId()));
            // 200 frames less 2 at the start and 1 s (38 frames) at the end
            assertEquals(161, ((IDBDataAccessImpl) bridge.getDataAccess()).countFrames(rd.getAudioId()));
            assertEquals(4205, rd.getDuration());
        }
        // Without erasing, the next free sector stays past the start of the recording area.
        assertTrue(rb.getState().getNextFree() > rb.getState().getRecStartSector());

        upload();
        assertEquals("no recording twice", 2, bridge.getDataAccess().getRecordingData().length);

        System.setProperty("dev.eraseOnUpload", "true");
        upload();
        // Erasing moves the next free sector back to the start of the recording area, so a further
        // upload reports 0 blocks.
        assertEquals(rb.getState().getRecStartSector(), rb.getState().getNextFree());
        assertEquals(0, upload().total);
    }

    @Test
    public void aSecondRunOfTheRB2StandInRecordsAfterWhatTheDeviceHolds() throws Exception {
        File mp3 = silentMp3(tmp.newFile("notes.mp3"), 100);
        File cfg = new File(volumes, "QUABEVIK/RB2.CFG");
        for (int run = 1; run <= 2; run++) {
            long before = cfg.exists() ? new RB2Recorder(cfg.getParentFile()).getState().getBlockCount() : 0;
            Thread device = new Thread(() -> {
                try {
                    RB2Recorder.main(new String[] {volumes.getPath(), mp3.getPath()});
                } catch (Exception stopped) {
                }
            });
            device.start();
            Gui.waitFor("the recording of run " + run, () -> cfg.exists() && new RB2Recorder(cfg.getParentFile()).getState().getBlockCount() > before);
            Listener l = upload();
            device.interrupt();
            device.join();
            assertTrue(l.error, l.finished);
            // After run n, the database must hold n recordings, so the second run's recording was
            // added after the first and neither was lost.
            assertEquals("recordings of both runs", run, bridge.getDataAccess().getRecordingData().length);
        }
    }

    @Test
    public void firmwareDownloadReplacesRB2BINAndAsksForTheUpgrade() throws Exception {
        RB2Recorder rb = layOut(new Date());
        // FIRMWARE_SIZE random bytes from a fixed seed, the same on each run.
        byte[] firmware = new byte[RB2Recorder.FIRMWARE_SIZE];
        new Random(5).nextBytes(firmware);

        Listener l = new Listener(bridge);
        ((Thread) bridge.downloadFirmware(new ByteArrayInputStream(firmware), l)).join();
        assertTrue(l.error, l.finished);
        assertArrayEquals(firmware, Files.readAllBytes(new File(rb.getRoot(), "RB2.BIN").toPath()));
        int command = rb.getState().buffer[RB2State.COMMAND_OFFSET];
        // Both the reboot and upgrade bits must be set in the command byte; other bits are masked
        // off.
        assertEquals(RB2State.MASK_REBOOT | RB2State.MASK_UPGRADE,
            command & (RB2State.MASK_REBOOT | RB2State.MASK_UPGRADE));
        // rb.reboot() returns true only when the device accepts the new image's checksum.
        assertTrue("the device takes its checksum", rb.reboot());
    }

    @Test
    public void preferencesRoundTripThroughRB2CFG() throws Exception {
        layOut(new Date());
        // Monitor mode alternates 0 and 1, gain runs 25 to 28 and rate 0 to 3, so each of the four
        // controls must come back distinct.
        RecModeCtrl[] rcs = new RecModeCtrl[4];
        for (int i = 0; i < 4; i++) {
            rcs[i] = new RecModeCtrl(1, i % 2, 1, 0, 1, 0, 25 + i, i);
        }
        bridge.setQuabevik2Prefs(5, 10, 2, 1, 0, rcs);

        // Fully qualified because the jni RB2State is imported under the same simple name.
        com.welmelix.quabevik.data.lang.RB2State st = (com.welmelix.quabevik.data.lang.RB2State) bridge.getQuabevikState();
        assertEquals(5, st.getLoopDuration());
        assertEquals(10, st.getInactivityTimeout());
        assertEquals(2, st.getSongButtonMode());
        assertEquals(1, st.getIntSpkr());
        assertEquals(0, st.getAutoSpkrSwitch());
        for (int i = 0; i < 4; i++) {
            RecModeCtrl rc = st.getRecctrls()[i];
            assertEquals(i % 2, rc.inputMonitorMode);
            assertEquals(25 + i, rc.gain);
            assertEquals(i, rc.rate);
            assertEquals(1, rc.windFilterMode);
        }
    }

    @Test
    public void withoutADeviceTheJobsSaySo() throws Exception {
        // The driver is loaded but no device was laid out, so there is no Quabevik.
        assertNull(BaseQuabevik.getQuabevik());
        assertTrue(upload().noQuabevik);
        Listener l = new Listener(bridge);
        ((Thread) bridge.downloadFirmware(new ByteArrayInputStream(new byte[16]), l)).join();
        assertTrue(l.noQuabevik);
        try {
            bridge.getQuabevikState();
            fail();
        } catch (AccessException e) {
            // Reading the state without a device must fail with the bundle's
            // PrefsDialog.Error.NoQuabevik text.
            assertEquals(Resources.getInstance().getString("PrefsDialog.Error.NoQuabevik"), e.getMessage());
        }
        try {
            bridge.setQuabevik2Prefs(5, 10, 2, 1, 0, new RecModeCtrl[4]);
            fail();
        } catch (UpdateException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }

    @Test
    public void uploadStoresTheRecordingsThenErasesTheRB1() throws Exception {
        Date first = daysAgoAt(1, 10);
        Date second = new Date(first.getTime() + 5 * 60000L);
        RB1Recorder rb = RB1Recorder.layOut(RB1_IMAGE, 1234, new Date(first.getTime() - 3600000L));
        File mp3 = silentMp3(tmp.newFile("notes.mp3"), 200);
        rb.record(mp3, first);
        rb.record(mp3, second);

        Listener l = upload();
        assertTrue(l.error, l.finished);
        // The total is 48, for 42 blocks in 6 clusters.
        assertEquals("42 blocks in 6 clusters", 48, l.total);

        VisitData[] visits = bridge.getDataAccess().getVisitData();
        assertEquals(1, visits.length);
        RecordingData[] recs = bridge.getDataAccess().getRecordingData();
        assertEquals(2, recs.length);
        Arrays.sort(recs, (a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
        assertEquals(first.getTime(), recs[0].getStartTime(), 1000);
        assertEquals(second.getTime(), recs[1].getStartTime(), 1000);
        // The id is the serial times 10^10 plus the first block count: 1234 × 10^10 + 1 =
        // 12340000000001.
        assertEquals("serial and first block count", 12340000000001L, recs[0].getId());
        for (RecordingData rd : recs) {
            assertEquals(161, ((IDBDataAccessImpl) bridge.getDataAccess()).countFrames(rd.getAudioId()));
        }

        RB1State st = rb.getState();
        // The RB1 upload erases the recorder: the next free position is back at the first
        // recording, and the first byte at MMC_SECTOR reads 0.
        assertEquals("erased", st.getFirstRecMMC(), st.getNextFree());
        assertEquals(0, rb.read(RB1Recorder.MMC_SECTOR, 1)[0]);
        assertTrue("clock set", st.isTimeSynched() && st.getLastSync().getTime() > first.getTime());
    }

    @Test
    public void firmwareFromAnIntelHexFileReachesTheRB1() throws Exception {
        RB1Recorder rb = RB1Recorder.layOut(RB1_IMAGE, 1234, new Date());
        File hex = tmp.newFile("rbird.hex");
        FileWriter w = new FileWriter(hex);
        // Intel HEX: 4 bytes at address 0, 2 bytes at 0x10, then the end-of-file record; Hex2Bin
        // turns them into etc/rb.bin, which downloadFirmware then sends without a stream.
        w.write(":0400000012345678E8\n:02001000ABCD76\n:00000001FF\n");
        w.close();
        Hex2Bin.main(new String[] {hex.getPath(), new File(Resources.getInstance().getEtcDir(), "rb.bin").getPath()});

        Listener l = new Listener(bridge);
        ((Thread) bridge.downloadFirmware(l)).join();
        assertTrue(l.error, l.finished);
        // The expected 16384 bytes are 0xFF except where the two records put their data.
        byte[] image = new byte[16384];
        Arrays.fill(image, (byte) 0xff);
        image[0] = 0x12;
        image[1] = 0x34;
        image[2] = 0x56;
        image[3] = 0x78;
        image[0x10] = (byte) 0xab;
        image[0x11] = (byte) 0xcd;
        assertArrayEquals(image, rb.read(0, 16384));
    }

    /** Takes the organizer's third location for every visit. */
    public static class Listener implements UploadListener, DownloadListener {
        /**
         * Stays -1 until uploadStarted reports the total, so an upload that never started is
         * distinguishable from one with 0 blocks.
         */
        int total = -1;
        boolean finished, noQuabevik;
        String error;
        private final DataAccessBridge bridge;

        public Listener(DataAccessBridge bridge) {
            this.bridge = bridge;
        }

        /**
         * Wraps any exception in a RuntimeException because this method declares none; location 3
         * comes back whatever the last location or date.
         */
        public LocationData getNextLocation(LocationData last, Date date) {
            try {
                return bridge.getDataAccess().getLocationData(3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void uploadProgress(int blocksDone) { }
        public void uploadStarted(int totalBlocks, int version) { total = totalBlocks; }
        public void uploadFinished() { finished = true; }
        public void uploadCancelled() { }
        public void uploadError(String message) { error = message; }
        public void noQuabevik() { noQuabevik = true; }
        public void downloadStarting() { }
        public void downloadError(String msg) { error = msg; }
        public void downloadFinished() { finished = true; }
    }
}
