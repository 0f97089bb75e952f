package com.welmelix.quabevik.data.idb;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.data.access.Transactor;

/** The mains that play or write the audio of an organizer database. */
public class IDBMainsTest {

    @Rule
    public RunMain fixed = new RunMain();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A silent MPEG-1 layer III frame, 64 kbps at 44.1 kHz. */
    private static byte[] silentFrame() {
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
}
