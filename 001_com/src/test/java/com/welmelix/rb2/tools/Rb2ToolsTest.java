/*
 * Runs MP3ToHex in a temporary working directory on its fixed input file and checks the hex text
 * it writes. Also runs DownloadTester twice, with the HTTP proxy set to a local MakerServer. First
 * it must get a 403 and write no file, then, after the store accepts a key and a library, it must
 * save the exact bytes.
 */
package com.welmelix.rb2.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;

import stubs.MakerServer;

/** MP3ToHex and DownloadTester, through their mains. */
public class Rb2ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mp3ToHexWritesTheMp3AsACArrayOf16BytesALine() throws Exception {
        // 18 bytes give one full line of 16 values and a second line of 2, each value as lowercase
        // "0x" hex without leading zeros, followed by ", ".
        byte[] mp3 = new byte[18];
        mp3[0] = (byte)0xff;
        mp3[1] = (byte)0xfb;
        for (int i = 2; i < mp3.length; i++)
            mp3[i] = (byte)i;
        // the program's own files, Windows paths
        Files.write(new File(tmp.getRoot(), "D:\\support\\temp\\beep.mp3").toPath(), mp3);
        RunMain.inDir(tmp.getRoot(), MP3ToHex.class);
        assertEquals("0xff, 0xfb, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf, \r\n0x10, 0x11, ",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "D:\\support\\temp\\beep.txt").toPath())));
    }

    @Test
    public void downloadTesterGetsTheLibraryFromTheStoreOnlyOncePaid() throws Exception {
        MakerServer store = new MakerServer(tmp.getRoot());
        store.start();
        try {
            // the program's own URL, through a proxy on this machine: the store stand-in
            String[] proxy = {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + store.getBaseURI().replaceAll(".*:(\\d+)/", "$1")};
            File bin = new File(tmp.getRoot(), "na1234.bin");
            // Before the store accepts any key, the request is refused and na1234.bin is not
            // written.
            String out = RunMain.inDir(tmp.getRoot(), proxy, DownloadTester.class);
            assertTrue(out, out.contains("Server returned HTTP response code: 403 for URL: http://downloads.example/php/libloader.php"));
            assertFalse(bin.exists());

            // Seed 9 makes the 1,200,000 random bytes the same on every run.
            byte[] library = new byte[1200000];
            new Random(9).nextBytes(library);
            File dat = new File(tmp.getRoot(), "library.dat");
            Files.write(dat.toPath(), library);
            store.accept("KEY_PLACEHOLDER", dat);
            out = RunMain.inDir(tmp.getRoot(), proxy, DownloadTester.class);
            // The output must begin with the size, then the size again followed by " in ".
            assertTrue(out, out.startsWith("1200000\n1200000 in "));
            assertArrayEquals(library, Files.readAllBytes(bin.toPath()));
        } finally {
            // Stops the server in finally so its port is released even when an assertion fails.
            store.stop();
        }
    }
}
