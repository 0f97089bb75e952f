/*
 * Runs each device program through its main method and checks the files it writes or the text it
 * prints, which RunMain.here or RunMain.inDir returns. The Hex2Bin tests build Intel HEX input
 * with hexLine and compare the whole binary image it writes. The clock, card and state tests match
 * decoded values in the printed text. The last three tests lay out files at the programs' own
 * Windows-style paths under the temporary folder and run the program in that folder.
 */
package com.quabevik.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quabevik.stub.RB1Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.data.DeviceJobsTest;

/** The device converters, checks and factory programs, through their mains. */
public class DeviceProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public RunMain fixed = new RunMain();

    /**
     * Builds one Intel HEX data record (type 00): the byte count, the 16-bit address, the data
     * bytes, then a checksum that makes count, both address bytes, data and checksum add up to 0
     * modulo 256.
     */
    private static String hexLine(int address, int... data) {
        int sum = data.length + (address >> 8) + (address & 0xff);
        StringBuilder sb = new StringBuilder(String.format(":%02X%04X00", data.length, address));
        for (int b : data) {
            sb.append(String.format("%02X", b));
            sum += b;
        }
        // For hexLine(0, 1, 2) the sum is 2 + 0 + 0 + 1 + 2 = 5 and -5 & 0xff = 0xFB, so the
        // record is ":020000000102FB".
        return sb.append(String.format("%02X\n", -sum & 0xff)).toString();
    }

    @Test
    public void hex2BinFillsA16kImageWithTheHexDataOver0xFF() throws Exception {
        File hex = tmp.newFile("rbird.hex");
        File bin = new File(tmp.getRoot(), "rb.bin");
        // Data at 0 and at 0x3ffe, which runs to the last address of a 16384-byte image;
        // ":00000001FF" is the end-of-file record.
        Files.write(hex.toPath(), (hexLine(0, 1, 2, 3, 4) + hexLine(0x3ffe, 0xaa, 0xbb) + ":00000001FF\n").getBytes());
        Hex2Bin.main(new String[] {hex.getPath(), bin.getPath()});
        byte[] image = new byte[16384];
        // Every byte that no record covers must read 0xFF.
        Arrays.fill(image, (byte)0xff);
        image[0] = 1;
        image[1] = 2;
        image[2] = 3;
        image[3] = 4;
        image[0x3ffe] = (byte)0xaa;
        image[0x3fff] = (byte)0xbb;
        assertArrayEquals(image, Files.readAllBytes(bin.toPath()));
    }

    @Test
    public void hex2BinWritesNoImageOfALineWithABadChecksum() throws Exception {
        File hex = tmp.newFile("rbird.hex");
        File bin = new File(tmp.getRoot(), "rb.bin");
        // hexLine(0, 1, 2) ends in FB, as traced in hexLine, so FC breaks the only data record's
        // checksum; the program must report it and leave no output file.
        Files.write(hex.toPath(), (hexLine(0, 1, 2).replace("FB\n", "FC\n") + ":00000001FF\n").getBytes());
        String log = RunMain.here(() -> Hex2Bin.main(new String[] {hex.getPath(), bin.getPath()}));
        assertTrue(log, log.contains("bad checksum"));
        assertFalse(bin.exists());
    }

    @Test
    public void mmccsdDecodesItsSampleCsd() throws Exception {
        String log = RunMain.here(() -> MMCCSD.main(new String[0]));
        // C_SIZE 1959, C_SIZE_MULT 4, READ_BL_LEN 9: 1960 * 64 * 512 bytes
        assertTrue(log, log.contains("v1.1 v2.0/2 read=512 true false size=64225280 write=512"));
    }

    @Test
    public void rtcClockDecodesTheBcdClockAsGmt() throws Exception {
        String log = RunMain.here(() -> RTCClock.main(new String[0]));
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the milliseconds, so the instant is exactly 14:15:59.000 GMT.
        gmt.clear();
        gmt.set(2005, Calendar.DECEMBER, 12, 14, 15, 59);
        assertTrue(log, log.contains(gmt.getTime().toString()));
        byte[] bcd = new byte[7];
        RTCClock rtc = new RTCClock();
        rtc.setDate(gmt.getTime());
        rtc.copyBuffer(bcd, 0);
        // Each field is two decimal digits per byte, e.g. 59 seconds as 0x59, in the order
        // seconds, minutes, hours, a zero byte, day, month and two-digit year.
        assertArrayEquals(new byte[] {0x59, 0x15, 0x14, 0, 0x12, 0x12, 0x05}, bcd);
    }

    @Test
    public void rb1StateListsPrerecordClustersThatHoldAtLeastTheDuration() throws Exception {
        String log = RunMain.here(() -> RB1State.main(new String[0]));
        assertTrue(log, log.contains("128.0kbps\n0 secs:  clusters=0 recalculated duration=0\n2 secs:  clusters=3 recalculated duration=2\n"));
        // Every "N secs" line must give a recalculated duration of at least N, and there must be
        // exactly 70 such lines.
        Matcher m = Pattern.compile("(\\d+) secs:  clusters=(\\d+) recalculated duration=(\\d+)").matcher(log);
        int lines = 0;
        for (; m.find(); lines++)
            assertTrue(m.group(), Integer.parseInt(m.group(3)) >= Integer.parseInt(m.group(1)));
        assertEquals(14 * 5, lines);
    }

    @Test
    public void rb2ParamsPrintsTheEpochAsLocalMidnightOf2000() throws Exception {
        String out = RunMain.here(() -> RB2Params.main(new String[0]));
        Calendar epoch = Calendar.getInstance();
        // clear() leaves the time of day at zero, so this is midnight of 1 January 2000 in the
        // JVM's default zone.
        epoch.clear();
        epoch.set(2000, Calendar.JANUARY, 1);
        assertTrue(out, out.contains("Epochstart=" + epoch.getTimeInMillis() + " = "));
        assertTrue(out, out.contains("Now=="));
    }

    @Test
    public void quabevikLoadsTheDriverFromItsFolderAndResetsTheRB1() throws Exception {
        // the program's own driver folder
        File release = fixed.fixedDir("/quabevik/vcc/jni/Release");
        String lib = System.mapLibraryName("rbjni");
        // System.mapLibraryName gives the platform's file name for rbjni; the built library is
        // copied into the folder the program loads its driver from.
        Files.copy(new File(Resources.getInstance().getBinDir(), lib).toPath(), new File(release, lib).toPath());
        // The RB1 image is deleted in the finally block, so later tests start without it.
        RB1Recorder.layOut(DeviceJobsTest.RB1_IMAGE, 1234, new Date());
        try {
            String log = RunMain.inDir(tmp.getRoot(), Quabevik.class);
            assertTrue(log, log.contains("INFO true\n"));
            assertTrue(log, log.matches("(?s).*INFO Opened QuabeVik handle \\d+\n.*INFO Closed QuabeVik handle \\d+\n.*"));
        } finally {
            DeviceJobsTest.RB1_IMAGE.delete();
        }
    }

    @Test
    public void uploader2CopiesTheRawDriveIntoItsFile() throws Exception {
        byte[] drive = new byte[40000];
        new java.util.Random(3).nextBytes(drive);
        // the program's own files, Windows paths
        Files.write(new File(tmp.getRoot(), "\\\\.\\E:").toPath(), drive);
        // The program reads the raw drive at its own path; a fixed seed makes the 40000 bytes
        // repeatable.
        RunMain.inDir(tmp.getRoot(), Uploader2.class);
        assertArrayEquals(drive, Files.readAllBytes(new File(tmp.getRoot(), "C:\\temp\\mmc.dat").toPath()));
    }

    @Test
    public void downloadBuilderLinksTheTitlesAndSongsOfTheStructureIntoADat() throws Exception {
        // the program's own folders, Windows paths
        File owls = new File(tmp.getRoot(), "\\remembird\\costa\\structure/Owls");
        File titles = new File(tmp.getRoot(), "\\remembird\\costa\\titles");
        owls.mkdirs();
        titles.mkdirs();
        byte[] song = new byte[5000];
        new java.util.Random(4).nextBytes(song);
        Files.write(new File(owls, "Barn Owl.mp3").toPath(), song);
        Files.write(new File(titles, "Owls.mp3").toPath(), new byte[3000]);
        Files.write(new File(titles, "Barn Owl.mp3").toPath(), new byte[2500]);
        RunMain.inDir(tmp.getRoot(), DownloadBuilder.class);
        assertEquals("<html>\n<b><pre>Owls</pre></b>\n<pre>  Barn Owl</pre>\n</html>\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "\\temp\\costa.html").toPath())));
        byte[] dat = Files.readAllBytes(new File(tmp.getRoot(), "\\temp\\costa.dat").toPath());
        // Owls 2 blocks at 0x10000, Barn Owl 2 blocks at 0x10008, its song 3 blocks at 0x10010, padding to 32 blocks
        assertEquals(32 * 2048, dat.length);
        // Links are addresses with 8 per two blocks, so file block 2 is 0x10008 and block 4 is
        // 0x10010; the first block starts the structure and has no up link.
        AudioBlock owl = new AudioBlock(Arrays.copyOfRange(dat, 0, 2048));
        assertTrue(owl.isStartBlock());
        assertEquals(0, owl.getUpLink());
        assertEquals(0x10008, owl.getDownLink());
        AudioBlock title = new AudioBlock(Arrays.copyOfRange(dat, 2 * 2048, 3 * 2048));
        assertEquals(0x10000, title.getUpLink());
        assertEquals(0x10010, title.getDownLink());
        byte[] played = new byte[0];
        // Blocks 4 to 6 hold the song; their payloads are appended to played one by one and
        // together must equal the 5000 original bytes.
        for (int b = 4; b < 7; b++) {
            AudioBlock ab = new AudioBlock(Arrays.copyOfRange(dat, b * 2048, (b + 1) * 2048));
            byte[] payload = new byte[ab.getLength()];
            ab.copyAudio(payload);
            played = Arrays.copyOf(played, played.length + payload.length);
            System.arraycopy(payload, 0, played, played.length - payload.length, payload.length);
        }
        assertArrayEquals(song, played);
    }
}
