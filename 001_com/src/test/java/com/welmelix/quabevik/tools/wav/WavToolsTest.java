/*
 * Runs each audio tool through its main, or through its own API, on wav and raw files built in
 * memory, then reads back what the tool wrote. pcm makes the sample bytes, chunk and wav wrap them
 * in RIFF chunks, and tail and riffSize pull the data end and the size field out of a result.
 * Tools that use fixed paths get their input placed through fixed.fixedDir, the others are run in
 * the temp folder through RunMain.inDir. Text output is compared as a set of rows wherever the
 * tool's row order depends on folder listing order.
 */
package com.welmelix.quabevik.tools.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.data.lang.Waveform;
import com.welmelix.quabevik.ui.Gui;

/** The audio file programs, through their mains. */
public class WavToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public RunMain fixed = new RunMain();

    /** 16-bit little-endian mono samples: quiet, then from sample 'loud' on loud. */
    private static byte[] pcm(int samples, int loud) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Amplitude 10 before sample 'loud' and 10000 from it on; sin(i / 5) repeats about
            // every 31.4 samples, so the values swing through both signs.
            int v = (int)((i < loud ? 10 : 10000) * Math.sin(i / 5.0));
            // Low byte first: v = 300 gives 0x2C then 0x01, and v = -1 gives 0xFF then 0xFF.
            b[2 * i] = (byte)v;
            b[2 * i + 1] = (byte)(v >> 8);
        }
        return b;
    }

    private static void chunk(ByteArrayOutputStream out, String name, byte[] data) {
        // Exactly four bytes of the name are written, so a shorter name throws and a longer one is
        // cut to four.
        out.write(name.getBytes(), 0, 4);
        // The size is little-endian with its top byte fixed at zero, so it holds lengths up to
        // 16777215.
        out.write(new byte[] {(byte)data.length, (byte)(data.length >> 8), (byte)(data.length >> 16), 0}, 0, 4);
        out.write(data, 0, data.length);
    }

    /** A 44.1 kHz mono PCM16 wav, with the extra chunks given as name, bytes pairs before the data. */
    private static byte[] wav(byte[] data, Object... extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The RIFF size field is left at zero here; results written by the tools are checked with
        // riffSize.
        out.write("RIFF\0\0\0\0WAVE".getBytes(), 0, 12);
        chunk(out, "fmt ", new byte[] {1, 0, 1, 0, 0x44, (byte)0xac, 0, 0, (byte)0x88, 0x58, 1, 0, 2, 0, 16, 0});
        // Extra chunks go between fmt and data in the order given; an odd count of extras throws
        // at extra[i + 1].
        for (int i = 0; i < extra.length; i += 2)
            chunk(out, (String)extra[i], (byte[])extra[i + 1]);
        chunk(out, "data", data);
        return out.toByteArray();
    }

    private static byte[] tail(File f, int n) throws Exception {
        byte[] all = Files.readAllBytes(f.toPath());
        // The last n bytes, where a tool's sample data ends; an n larger than the file throws.
        return Arrays.copyOfRange(all, all.length - n, all.length);
    }

    /** The RIFF chunk's size field. */
    private static int riffSize(File f) throws Exception {
        // Bytes 4 to 7 read as a little-endian int; in a well-formed file this is the file length
        // minus the eight bytes of "RIFF" and the field itself.
        return ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Test
    public void flattenCopiesEachFamilySpeciesFolderFlatAndListsItAsDataTxt() throws Exception {
        File src = tmp.newFolder("src");
        File warbler = new File(src, "Warblers, Yellow Warbler");
        warbler.mkdir();
        new File(src, "Owls").mkdir();
        // Each source file gets one distinct byte, so every copy can be matched back to its
        // origin.
        Files.write(new File(warbler, "song.wav").toPath(), "a".getBytes());
        Files.write(new File(warbler, "X.wav").toPath(), "b".getBytes());
        Files.write(new File(src, "Owls/call.wav").toPath(), "c".getBytes());
        // the program's own output folder, a Windows path
        File out = new File(tmp.getRoot(), "D:\\RB_Field_Guides\\EuropeFlat");
        // On a system with '/' as separator the whole string is a single folder name, made inside
        // the temp folder the program is run in.
        out.mkdir();
        RunMain.inDir(tmp.getRoot(), Flatten.class, src.getPath());
        // Copies join folder and file names with '_', except X.wav, whose copy takes the folder
        // name alone.
        assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(out, "Warblers, Yellow Warbler_song.wav").toPath()));
        assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(out, "Warblers, Yellow Warbler.wav").toPath()));
        assertArrayEquals("c".getBytes(), Files.readAllBytes(new File(out, "Owls_call.wav").toPath()));
        String text = new String(Files.readAllBytes(new File(out, "Europe.txt").toPath()));
        // Each row holds the copy's name, the family (folder text before the comma), the species
        // (text after it, leading space kept) and the file's stem; a folder with no comma gives
        // its name for both, and X.wav leaves the last field empty.
        assertEquals(new HashSet<String>(Arrays.asList(
                "Warblers, Yellow Warbler_song.wav\tWarblers\t Yellow Warbler\tsong",
                "Warblers, Yellow Warbler.wav\tWarblers\t Yellow Warbler\t",
                "Owls_call.wav\tOwls\tOwls\tcall")),
                new HashSet<String>(Arrays.asList(text.split("\r\n"))));
    }

    @Test
    public void mp3toDataListsTheMp3sAsDataTxtWithTheTitleOfTheirComment() throws Exception {
        File mp3s = tmp.newFolder("mp3");
        // The first file's tag text supplies the description, cut at its first period.
        Files.write(new File(mp3s, "Yellow Warbler Parulidae, song.mp3").toPath(),
                "ID3\3\0\0\0\0\0\40COMM\0\0\0\20\0\0\0eng\0Dawn song. Recorded at five".getBytes());
        // The second file's description comes from its name after the comma, with the '#' dropped.
        Files.write(new File(mp3s, "Yellow Warbler Parulidae, #call.mp3").toPath(), new byte[] {-1, -5, 80, -60});
        RunMain.inDir(tmp.getRoot(), Mp3toData.class, mp3s.getPath());
        String data = new String(Files.readAllBytes(new File(tmp.getRoot(), "data.txt").toPath()));
        // Family is the last word before the comma and species the words ahead of it.
        assertEquals(new HashSet<String>(Arrays.asList(
                "Yellow Warbler Parulidae, song.mp3\tParulidae\tYellow Warbler\tDawn song",
                "Yellow Warbler Parulidae, #call.mp3\tParulidae\tYellow Warbler\tcall")),
                new HashSet<String>(Arrays.asList(data.split("\r\n"))));
    }

    @Test
    public void mp3toDataEcuadorKeepsTheTitleAfterPresOfThePresRows() throws Exception {
        // Only the first row's file name holds "(pres.)"; the second row has it in its description
        // only, and that row must stay as it was.
        Files.write(new File(tmp.getRoot(), "data.txt").toPath(),
                "Bird (pres.) a.mp3\tTanagers\tBlue\tsong (pres.) dawn chorus\r\nOwl.mp3\tOwls\tBarn\thoot (pres.) x\r\n".getBytes());
        RunMain.inDir(tmp.getRoot(), Mp3toData_Ecuador.class, tmp.getRoot().getPath());
        // The rewritten row keeps just the description text after "(pres.) "; both data.txt and
        // data_new.txt sit in the temp folder.
        assertEquals("Bird (pres.) a.mp3\tTanagers\tBlue\tdawn chorus\r\nOwl.mp3\tOwls\tBarn\thoot (pres.) x\r\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "data_new.txt").toPath())));
    }

    @Test
    public void raw2WavMakesALittleEndianWavOfEachBigEndianRaw() throws Exception {
        File dir = tmp.newFolder("raw");
        // The same 1000 quiet samples in both byte orders: be swaps each byte pair, so the wav's
        // data must equal le.
        byte[] le = pcm(1000, 0);
        byte[] be = new byte[le.length];
        for (int i = 0; i < le.length; i += 2) {
            be[i] = le[i + 1];
            be[i + 1] = le[i];
        }
        Files.write(new File(dir, "ann.raw").toPath(), be);
        Raw2Wav.main(new String[] {dir.getPath()});
        File wav = new File(dir, "ann.wav");
        WavParser wp = new WavParser();
        try (FileInputStream in = new FileInputStream(wav)) {
            wp.parse(in);
        }
        assertEquals(44100, wp.getSamplesPerSec());
        assertEquals(1, wp.getChannels());
        assertEquals(16, wp.getBitsPerSample());
        // The length is in bytes: 1000 samples of two bytes give 2000.
        assertEquals(2000, wp.getLength());
        assertArrayEquals(le, tail(wav, le.length));
        // The written size field must cover the whole file after its first eight bytes.
        assertEquals(wav.length() - 8, riffSize(wav));
    }

    @Test
    public void wavParserReadsTheFormatFactAndStatChunksAndSkipsTheOthers() throws Exception {
        // the program's own fixed path
        File wav = new File(fixed.fixedDir("/java/audio"), "4139tru.wav");
        // A 100-sample wav with four extra chunks before the data, fact, eyre, stat and LIST, to
        // see which the parser reads and which it skips.
        Files.write(wav.toPath(), wav(pcm(100, 0), "fact", new byte[] {100, 0, 0, 0},
                "eyre", new byte[6], "stat", new byte[] {0, 0, 0x39, 0x30}, "LIST", new byte[4]));
        String log = RunMain.here(() -> WavParser.main(new String[0]));
        // The log follows the chunk order; eyre is only skipped, while LIST is first reported as
        // unknown and then skipped.
        assertTrue(log, log.contains("parsed fmt block 44100 1\nparsed fact block 100\nskipping block eyre\n"
                + "parsed stat block 12345\nunknown wav block type: LIST\nskipping block LIST\n"));
    }

    @Test
    public void wavRandomAccessFileSplitsTheWavAtThirtyPercent() throws Exception {
        // the program's own fixed paths
        File dir = fixed.fixedDir("/quabevik");
        // 10000 samples are 20000 bytes, and thirty percent of them is 6000 bytes.
        byte[] data = pcm(10000, 0);
        Files.write(new File(dir, "testlarge.wav").toPath(), wav(data));
        String log = RunMain.here(() -> WavRandomAccessFile.main(new String[0]));
        // The printed 10000 equals the number of samples written.
        assertTrue(log, log.contains("10000\n"));
        File first = new File(dir, "first.wav");
        File second = new File(dir, "second.wav");
        WavParser wp = new WavParser();
        try (FileInputStream in = new FileInputStream(first)) {
            wp.parse(in);
        }
        assertEquals(6000, wp.getLength());
        assertEquals(first.length() - 8, riffSize(first));
        assertArrayEquals(Arrays.copyOf(data, 6000), tail(first, 6000));
        // The second file holds the rest, bytes 6000 to 19999, 14000 in all.
        assertArrayEquals(Arrays.copyOfRange(data, 6000, 20000), tail(second, 14000));
        // Both files minus their data have the same length, so the two headers are equally long.
        assertEquals(first.length() - 6000, second.length() - 14000);
    }

    @Test
    public void wavPlayerImplDrawsTheWaveformOfTheWav() throws Exception {
        File f = tmp.newFile("w.wav");
        // Ten frames of 1152 samples each, the last five of them loud.
        Files.write(f.toPath(), wav(pcm(1152 * 10, 1152 * 5)));
        WavPlayerImpl wp = new WavPlayerImpl(f);
        // Duration in whole milliseconds: 11520 samples at 44100 Hz are 261.2 ms, and 11520 * 10 /
        // 441 gives 261 in integer division.
        assertEquals(1152 * 10 * 10 / 441, wp.getDuration());
        Waveform w = wp.getWaveform();
        assertEquals(10, w.getFrames());
        // A quiet frame of amplitude 10 reads 0, and the loud last frame reads the top value 127.
        assertEquals(0, w.getAmplitude(0));
        assertEquals(127, w.getAmplitude(9));
        wp.close();
    }

    @Test
    public void wavPlayerImplPlaysFromTheGivenTimeAndStops() throws Exception {
        AudioFormat af = new AudioFormat(44100f, 16, 1, true, false);
        // Skips the test where no 44.1 kHz 16-bit mono little-endian output line is available.
        assumeTrue("a sound line", AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, af)));
        File f = tmp.newFile("w.wav");
        // 441000 samples are ten seconds, so the end position is 10000 ms.
        Files.write(f.toPath(), wav(pcm(441000, 0)));
        WavPlayerImpl wp = new WavPlayerImpl(f);
        wp.play(500);
        assertTrue(wp.isPlaying());
        // Playback starts at 500 ms, so the position has to pass 500 before the end.
        Gui.waitFor("playing past 500 ms", () -> wp.getPosition() > 500);
        // ALSA's null device takes the sound at once: the player comes to the end and stops there
        Gui.waitFor("stopped at the end", () -> !wp.isPlaying());
        assertEquals(10000, wp.getPosition());
        wp.close();
    }
}
