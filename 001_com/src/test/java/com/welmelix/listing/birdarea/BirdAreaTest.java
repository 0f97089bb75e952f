/*
 * Builds the three area lists in a temporary program folder, runs Taxonomy's main there in its own
 * JVM and checks its family list and its per-area species and endemic counts. range and name lay
 * out fixed-size records with length-prefixed strings, and cat joins them into one file.
 */
package com.welmelix.listing.birdarea;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;

/** The area lists (codelist.txt, ranges.lst, namesx.lst), through Taxonomy's main. */
public class BirdAreaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 116-byte range record with the area set as a bit field from byte 72: area a sets bit a % 8
     * of byte 72 + a / 8, so area 1 sets bit 1 of byte 72.
     */
    private static byte[] range(String name, String latin, int... areas) {
        byte[] r = new byte[116];
        put(r, 0, name);
        put(r, 37, latin);
        for (int a : areas)
            r[72 + a / 8] |= 1 << (a % 8);
        return r;
    }

    /**
     * An 84-byte name record, common name at 7 and Latin name at 44.
     */
    private static byte[] name(String name, String latin) {
        byte[] r = new byte[84];
        put(r, 7, name);
        put(r, 44, latin);
        return r;
    }

    /**
     * Writes one length byte, then the string's bytes; the count comes from s.length(), which
     * matches the byte count only for single-byte text.
     */
    private static void put(byte[] r, int at, String s) {
        r[at] = (byte)s.length();
        System.arraycopy(s.getBytes(), 0, r, at + 1, s.length());
    }

    /**
     * Joins the records in the order given.
     */
    private static byte[] cat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            byte[] n = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, n, all.length, p.length);
            all = n;
        }
        return all;
    }

    @Test
    public void taxonomyCountsTheSpeciesAndEndemicsOfEachAreaAndListsBurundi() throws Exception {
        // the program's own folder, a Windows path
        File birds = new File(tmp.getRoot(), "C:\\BIRDS");
        birds.mkdir();
        // A header line, then each area name padded to 42 columns before its two-letter code; the
        // expected counts show that Burundi is area 0 and Rwanda area 1, the order of these lines.
        Files.write(new File(birds, "codelist.txt").toPath(),
                ("Africa\r\n" + String.format("%-42s", "Burundi") + "bu\r\n" + String.format("%-42s", "Rwanda") + "rw\r\n").getBytes());
        Files.write(new File(birds, "ranges.lst").toPath(),
                cat(range("Burundi Sunbird", "Nectarinia bu", 0), range("Grey Heron", "Ardea cinerea", 0, 1)));
        Files.write(new File(birds, "namesx.lst").toPath(), cat(name("Herons", "Ardeidae"), name("Grey Heron", "Ardea cinerea"),
                name("Sunbirds", "Nectariniidae"), name("Burundi Sunbird", "Nectarinia bu")));
        String out = RunMain.inDir(tmp.getRoot(), Taxonomy.class);
        // Names whose Latin name ends in -idae are listed as families; Burundi gets both species,
        // and the sunbird, found only in area 0, is marked E.
        assertTrue(out.contains("Herons - Ardeidae\r\nSunbirds - Nectariniidae\r\n"));
        assertTrue(out.contains("\r\nBurundi has 2 species including 1 endemics."
                + "\r\nE Burundi Sunbird - Nectarinia bu"
                + "\r\n  Grey Heron - Ardea cinerea"
                + "\r\nRwanda has 1 species including 0 endemics."));
        assertTrue(out, out.endsWith("\r\nRwanda has 1 species including 0 endemics.done"));
    }
}
