package com.welmelix.quabevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;

/** The utilities' own programs, through their mains. */
public class UtilMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renamerNumbersTheRecordistsFilesAndListsThemAsDataTxt() throws Exception {
        // the program's own folder, D:\RB_Field_Guides\Sample Recordist
        File top = new File(tmp.getRoot(), "D:/RB_Field_Guides/Sample Recordist");
        top.mkdirs();
        new File(top, "0123 Track 01 Yellow Warbler Parulidae.wav").createNewFile();
        new File(top, "0456 Track 02 Owl Strigidae.wav").createNewFile();
        RunMain.inDir(tmp.getRoot(), Renamer.class);
        assertEquals(new HashSet<String>(Arrays.asList("0123.wav", "0456.wav", "data.txt")),
                new HashSet<String>(Arrays.asList(top.list())));
        String data = new String(Files.readAllBytes(new File(top, "data.txt").toPath()));
        assertEquals(new HashSet<String>(Arrays.asList("0123.wav\tParulidae\tYellow Warbler\t", "0456.wav\tStrigidae\tOwl\t")),
                new HashSet<String>(Arrays.asList(data.split("\r\n"))));
    }

    @Test
    public void stringUtilSplitsOnTheDelimiterOutsideQuotes() throws Exception {
        String log = RunMain.here(() -> StringUtil.main(new String[] {"a,\"b,c\",d", ","}));
        assertTrue(log, log.contains("0: [a]\n1: [b,c]\n2: [d]\n"));
        // a quote inside an element, as in CrexProperties' maps
        assertEquals("C:\\Program Files\\Crex", StringUtil.toMap("dir=\"C:\\Program Files\\Crex\" v=2").get("dir"));
    }

    private File zip(String... entries) throws Exception {
        File zip = tmp.newFile("test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return zip;
    }

    @Test
    public void zipExtractorExtractsTheArchiveIntoTheFolderOrBesideIt() throws Exception {
        File zip = zip("a.txt", "hello", "sub/b.txt", "deep");
        File out = new File(tmp.getRoot(), "out");
        ZipExtractor.main(new String[] {zip.getPath(), out.getPath()});
        assertEquals("deep", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
        ZipExtractor.main(new String[] {zip.getPath()});
        assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.txt").toPath())));
    }

    @Test
    public void zipExtractorRefusesAnEntryOutsideTheFolder() throws Exception {
        File zip = zip("../evil.txt", "x");
        File out = new File(tmp.getRoot(), "out");
        String log = RunMain.here(() -> ZipExtractor.main(new String[] {zip.getPath(), out.getPath()}));
        assertTrue(log, log.contains("Entry is outside of the target directory: ../evil.txt"));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
