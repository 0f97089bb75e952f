/*
 * Captures System.out while ChecksumChecker.main runs and restores it in finally, then checks
 * sample entries of the static remap array it filled. It also checks that the printed "Checksum="
 * value is the hexadecimal int sum of all entries.
 */
package com.welmelix.rb2.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ChecksumCheckerTest {

    @Test
    public void mainRebuildsTheRemapFromTheJumpsAndPrintsItsChecksum() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            ChecksumChecker.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        int[] remap = ChecksumChecker.remap;
        assertEquals(0xface, remap[0]);
        assertEquals(0x4008, remap[8]);
        assertEquals(0x0014, remap[9]);
        assertEquals(0x000a, remap[10]);
        assertEquals(0x000b, remap[11]);
        assertEquals(0xf0df, remap[8191]);
        int sum = 0;
        // The int sum may wrap; Integer.toHexString then prints the negative sum's 32-bit
        // two's-complement form.
        for (int rm : remap)
            sum += rm;
        assertTrue(buf.toString().contains("Checksum=" + Integer.toHexString(sum)));
    }
}
