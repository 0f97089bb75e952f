/*
 * Runs three main classes through RunMain.inDir in the temporary folder and checks the log it
 * returns, along with any output files. The player test writes 40 silent frames into the database
 * in RunMain's fixed folder. The other two tests first build an organizer database by uploading
 * two recordings from a laid-out RB2 recorder through DataAccessBridge. They then move that
 * database into the test's home/ folder for IDBWavWriterImpl and ExportManager to read.
 */
package com.welmelix.quabevik.data.idb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorsavo.DorsaVo;
import com.quabevik.jni.RB2State;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DeviceJobsTest;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.export.ExportManager;

/** The mains that play, write or export the audio and visits of an organizer database. */
public class IDBMainsTest {

    @Rule
    public RunMain fixed = new RunMain();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Yesterday at 10:00 and 10:05. */
    private static final Date[] TIMES = new Date[2];
    static {
        TIMES[0] = DeviceJobsTest.daysAgoAt(1, 10);
        TIMES[1] = new Date(TIMES[0].getTime() + 5 * 60000L);
    }

    /**
     * The organizer database of a user folder home/ of the test's: two recordings of 200 silent
     * frames uploaded, as the organizer uploads them, from an RB2 whose block count was at 'blocks'.
     * @return the id of their visit
     */
    private long organizerDatabase(int serial, long blocks) throws Exception {
        File volumes = tmp.newFolder("Volumes");
        // The recorder is laid out under Volumes and given a time one hour before the first
        // recording.
        RB2Recorder rb = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), serial, new Date(TIMES[0].getTime() - 3600000L));
        RB2State st = rb.getState();
        for (int i = 0; i < 4; i++)
            st.buffer[RB2State.BC_OFFSET + i] = (byte)(blocks >> (24 - 8 * i));
        st.write(new File(rb.getRoot(), "RB2.CFG"));
        // Both recordings use the same 200-frame silent MP3.
        File mp3 = DeviceJobsTest.silentMp3(tmp.newFile("notes.mp3"), 200);
        for (Date t : TIMES)
            rb.record(mp3, t);

        // dev.volumes points the upload at the laid-out volume, and finally clears it again so
        // later tests do not see it.
        System.setProperty("dev.volumes", volumes.getPath());
        File db = Resources.getInstance().getDbFile();
        // Deleting the database file makes the bridge start from a new database.
        db.delete();
        DataAccessBridge bridge = new DataAccessBridge(null, false);
        try {
            ((Thread)bridge.uploadRecordings(new DeviceJobsTest.Listener(bridge))).join();
            return bridge.getDataAccess().getVisitData()[0].getId();
        } finally {
            bridge.shutdown();
            System.clearProperty("dev.volumes");
            // The database moves into home/QuabeVik/db under the temporary folder, which is the
            // folder the mains below run in; the move happens even when the upload fails.
            File home = new File(tmp.getRoot(), "home/QuabeVik/db/" + db.getName());
            home.getParentFile().mkdirs();
            Files.move(db.toPath(), home.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A silent MPEG-1 layer III frame, 64 kbps at 44.1 kHz. */
    private static byte[] silentFrame() {
        // Only the four header bytes are set, and the other 204 stay zero. 144 × 64000 / 44100 is
        // about 208.98, so an unpadded frame at this rate is 208 bytes, which also explains the
        // exported MP3 size of 161 × 208.
        byte[] frame = new byte[208];
        frame[0] = (byte)0xff;
        frame[1] = (byte)0xfb;
        frame[2] = 0x50;
        frame[3] = (byte)0xc4;
        return frame;
    }

    @Test
    public void idbPlayerImplPlaysTheAudioOfItsRecordingToTheEnd() throws Exception {
        // the program's own database, /quabevik/db.dat, with audio 148
        DorsaVo db = DorsaVo.create(new File(fixed.fixedDir("/quabevik"), "db.dat").getPath(), true);
        Transactor tr = new IDBTransactorImpl(db);
        tr.updateSetting("ticket", 1L);
        for (int frame = 1; frame <= 40; frame++)
            tr.addAudio(148, frame, silentFrame());
        tr.commit();
        db.close();
        String log = RunMain.inDir(tmp.getRoot(), IDBPlayerImpl.class);
        // 40 frames of 26.1 ms
        assertTrue(log, log.matches("(?s).* INFO open \\d+ 1044\n.*"));
        assertTrue(log, !log.contains("SEVERE"));
    }

    @Test
    public void idbWavWriterImplWritesItsRecordingAsAWav() throws Exception {
        // the program's own recording, 9680000349296: serial 968, block 349296
        organizerDatabase(968, 349295);
        File wav = new File(tmp.getRoot(), "out.wav");
        String log = RunMain.inDir(tmp.getRoot(), IDBWavWriterImpl.class, wav.getPath());
        assertTrue(log, !log.contains("SEVERE"));
        AudioFileFormat f = AudioSystem.getAudioFileFormat(wav);
        assertEquals(44100f, f.getFormat().getSampleRate(), 0f);
        assertEquals(1, f.getFormat().getChannels());
        // the 161 frames the upload kept, 1152 samples each
        assertEquals(161 * 1152, AudioSystem.getAudioInputStream(wav).getFrameLength(), 2 * 1152);
    }

    @Test
    public void exportManagerExportsTheVisitAsSpreadsheetHtmlCsvAndXmlWithItsAudio() throws Exception {
        // The visit id from the upload goes to ExportManager as its second argument.
        long visit = organizerDatabase(1234, 0);
        File out = new File(tmp.getRoot(), "export");
        String log = RunMain.inDir(tmp.getRoot(), ExportManager.class, out.getPath(), String.valueOf(visit));
        assertTrue(log, !log.contains("Exception"));
        String name = "home_patch_" + new SimpleDateFormat("yyyyMMdd").format(TIMES[0]);
        String[] mp3s = new String[2];
        for (int i = 0; i < 2; i++)
            mp3s[i] = new SimpleDateFormat("yyyyMMdd_HHmmss").format(TIMES[i]) + ".mp3";
        String[] files = out.list();
        Arrays.sort(files);
        // Digits sort before letters, so the two MP3s come first in the sorted listing.
        assertArrayEquals(new String[] {mp3s[0], mp3s[1], name + ".csv", name + ".html", name + ".xls", name + ".xml"}, files);
        for (String ext : new String[] {".xls", ".html", ".csv", ".xml"})
            assertTrue(log, log.contains("Export completed to " + new File(out, name + ext)));

        String csv = new String(Files.readAllBytes(new File(out, name + ".csv").toPath()));
        // The date must match the default locale's DateFormat, the same one this test formats
        // with.
        assertTrue(csv, csv.startsWith("Date,\"" + java.text.DateFormat.getDateInstance().format(TIMES[0]) + "\"\nLocation,\"Home Patch\"\n"));
        // 161 frames of 1152 samples at 44100 Hz last about 4.21 s, which the CSV shows as 4.2.
        assertTrue(csv, csv.contains("\"Voice note\",\"4.2\",\"" + mp3s[0] + "\"\n"));
        assertTrue(csv, csv.contains("\"Voice note\",\"4.2\",\"" + mp3s[1] + "\"\n"));
        String xml = new String(Files.readAllBytes(new File(out, name + ".xml").toPath()));
        assertTrue(xml, xml.startsWith("<Visit id=\"" + visit + "\""));
        // Splitting on the start tag leaves one more piece than there are Recording elements.
        assertEquals(2, xml.split("<Recording ").length - 1);
        assertTrue(xml, xml.contains("<AudioFile>" + mp3s[1] + "</AudioFile>"));
        String html = new String(Files.readAllBytes(new File(out, name + ".html").toPath()));
        assertTrue(html, html.contains(">Home Patch</td>") && html.contains(mp3s[0]) && html.contains(mp3s[1]));
        // the frames the upload kept
        assertEquals(161 * 208, new File(out, mp3s[0]).length());
    }
}
