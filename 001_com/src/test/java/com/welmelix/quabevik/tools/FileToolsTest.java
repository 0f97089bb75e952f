/*
 * Runs TreeUtil and FileListCheck through their main methods and checks either the files they
 * leave on disk or the text they print. The sourceTree helper builds a small tree for the two
 * TreeUtil tests: .wav and .mp3 files, nested folders and a dot-named folder. The FileListCheck
 * test fills the directories that the RunMain rule hands out, because that main takes no
 * arguments. Printed output is compared after each platform line separator is turned into \n, so
 * the expected strings hold on any OS.
 */
package com.welmelix.quabevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;

/** TreeUtil and FileListCheck, through their mains. */
public class FileToolsTest {

    /**
     * A fresh folder for each test, deleted afterwards, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Supplies, through fixedDir, the directories behind the paths FileListCheck reads on its own.
     */
    @Rule
    public RunMain fixed = new RunMain();

    /**
     * Lays out a/one.wav, a/b/two.mp3, top.wav and .hidden/h.wav, one byte each. The .hidden
     * folder holds a .wav, so a test can show that dot-named folders are skipped even when they
     * match the extension.
     */
    private File sourceTree() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "a/b").mkdirs();
        new File(src, ".hidden").mkdirs();
        Files.write(new File(src, "a/one.wav").toPath(), "x".getBytes());
        Files.write(new File(src, "a/b/two.mp3").toPath(), "y".getBytes());
        Files.write(new File(src, "top.wav").toPath(), "z".getBytes());
        Files.write(new File(src, ".hidden/h.wav").toPath(), "h".getBytes());
        return src;
    }

    @Test
    public void treeUtilCopiesTheStructureOfTheFilesWithTheExtensionAsEmptyFiles() throws Exception {
        File src = sourceTree();
        File dest = new File(tmp.getRoot(), "dest");
        // Arguments are the source root, the destination root and the extension to keep.
        TreeUtil.main(new String[] {src.getPath(), dest.getPath(), ".wav"});
        // A length of 0 shows the copy is empty, although the source file holds one byte.
        assertEquals(0, new File(dest, "a/one.wav").length());
        assertTrue(new File(dest, "top.wav").isFile());
        assertFalse(new File(dest, "a/b/two.mp3").exists());
        // .hidden contained h.wav yet is not recreated, so dot-named folders are left out.
        assertFalse(new File(dest, ".hidden").exists());
    }

    @Test
    public void treeUtilListsTheRelativePathsWithMinusP() throws Exception {
        final File src = sourceTree();
        // here returns what the lambda printed, so the listing can be compared as a string.
        String out = RunMain.here(() -> TreeUtil.main(new String[] {src.getPath(), "-p"}));
        // With -p every extension is listed, each path relative to the root with a leading slash,
        // in name order: a/b sorts before a/one because 'b' < 'o'. The .hidden file is absent here
        // too.
        assertEquals("/a/b/two.mp3\n/a/one.wav\n/top.wav\n", out.replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void fileListCheckReportsTheRowsWithoutWavAndTheWavsWithoutRow() throws Exception {
        // the program's own fixed paths
        File wavs = fixed.fixedDir("/incoming/cornell/wav");
        File csv = new File(fixed.fixedDir("/dev/bird/etc/na"), "NA_Filenames.csv");
        for (String id : new String[] {"1234a", "ABC1", "extra9"})
            new File(wavs, id + ".wav").createNewFile();
        // Rows 1234, ABC1 and 5678 against 1234a.wav, ABC1.wav and extra9.wav. 1234 is matched by
        // 1234a.wav and ABC1 by ABC1.wav, so only 5678 is reported, printed as 5678a with its two
        // name columns. extra9.wav is the one file with no row.
        Files.write(csv.toPath(), "1234,Yellow,Warbler\nABC1,Barred,Owl\n5678,Northern,Cardinal\n".getBytes());
        String out = RunMain.here(() -> FileListCheck.main(new String[0]));
        assertEquals(".wav files not found:\n5678a Northern Cardinal\n\nSpreadsheet entries not found:\nextra9\n",
                out.replace(System.lineSeparator(), "\n"));
    }
}
