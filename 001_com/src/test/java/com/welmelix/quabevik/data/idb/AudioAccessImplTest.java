/*
 * Writes 120 numbered audio frames of different lengths under one audio id and ties them to
 * recording 700. It then checks frame counts, single-frame reads and streaming from a frame
 * offset. It also checks how splitRecording divides those frames between the old audio id and a
 * new one.
 */
package com.welmelix.quabevik.data.idb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audio job as the uploaders, the player and the split use it.
 */
public class AudioAccessImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void audioFramesAreCountedReadInOrderAndSplit() throws Exception {
        DorsaVo db = DorsaVo.create(new File(tmp.getRoot(), "audio.dat").getPath(), true);
        Transactor tr = new IDBTransactorImpl(db);
        tr.updateSetting("ticket", 1L);
        long audioId = tr.nextId();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // starts[f] holds the byte offset of frame f within the concatenated audio for f from 1 to
        // 120, and starts[121] holds the total length; index 0 is unused.
        int[] starts = new int[122];
        for (int frame = 1; frame <= 120; frame++) {
            // Frame f is 400 + f bytes filled with f*7 + i, so every frame has its own length and
            // content, and a misplaced frame changes the compared bytes.
            byte[] bytes = new byte[400 + frame];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (frame * 7 + i);
            }
            starts[frame] = all.size();
            tr.addAudio(audioId, frame, bytes);
            all.write(bytes);
        }
        starts[121] = all.size();
        byte[] whole = all.toByteArray();
        RecordingDataImpl rd = new RecordingDataImpl(700, 0L, 3135L, new long[0], 0L);
        rd.setAudioId(audioId);
        tr.addRecording(rd);

        assertEquals(120, new AudioAccessImpl(audioId, db).countFrames());
        // Frame 10 is 400 + 10 = 410 bytes. Frame numbers start at 1, so frame 121 lies past the
        // end.
        assertEquals(410, AudioAccessImpl.get(audioId, 10, db).getAudioBytes().length);
        assertNull(AudioAccessImpl.get(audioId, 121, db));
        assertArrayEquals(whole, readAll(new AudioInputStream(audioId, 0, db)));
        // With an offset of 30 the stream starts at frame 31, so the argument counts frames to
        // skip.
        assertArrayEquals(Arrays.copyOfRange(whole, starts[31], whole.length), readAll(new AudioInputStream(audioId, 30L, db)));

        // 1307 ms are 50 frames
        RecordingData second = tr.splitRecording(new RecordingDataImpl(RecordingAccessImpl.get(700, db)), 1307L);
        // 3135 ms over 120 frames is 26.125 ms a frame, and 1307 ms is about 50.03 of them. The
        // first recording keeps its audio id and frames 1 to 50.
        assertEquals(705, second.getId());
        assertEquals(1307L, RecordingAccessImpl.get(705, db).getStartTime());
        assertEquals(audioId, RecordingAccessImpl.get(700, db).getAudioId());
        assertEquals(50, new AudioAccessImpl(audioId, db).countFrames());
        assertEquals(70, new AudioAccessImpl(second.getAudioId(), db).countFrames());
        assertArrayEquals(Arrays.copyOfRange(whole, 0, starts[51]), readAll(new AudioInputStream(audioId, 0, db)));
        assertArrayEquals(Arrays.copyOfRange(whole, starts[51], whole.length), readAll(new AudioInputStream(second.getAudioId(), 0, db)));
        // The new audio id numbers its frames from 1, so its frame 1 holds what was frame 51.
        assertArrayEquals(Arrays.copyOfRange(whole, starts[51], starts[52]), AudioAccessImpl.get(second.getAudioId(), 1, db).getAudioBytes());
        db.close();
    }

    /**
     * Reads the stream to its end in chunks of up to 1000 bytes, then closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
