package com.welmelix.quabevik.tools.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;

/** The audio file programs, through their mains. */
public class WavToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flattenCopiesEachFamilySpeciesFolderFlatAndListsItAsDataTxt() throws Exception {
        File src = tmp.newFolder("src");
        File warbler = new File(src, "Warblers, Yellow Warbler");
        warbler.mkdir();
        new File(src, "Owls").mkdir();
        Files.write(new File(warbler, "song.wav").toPath(), "a".getBytes());
        Files.write(new File(warbler, "X.wav").toPath(), "b".getBytes());
        Files.write(new File(src, "Owls/call.wav").toPath(), "c".getBytes());
        // the program's own output folder, a Windows path
        File out = new File(tmp.getRoot(), "D:\\RB_Field_Guides\\EuropeFlat");
        out.mkdir();
        RunMain.inDir(tmp.getRoot(), Flatten.class, src.getPath());
        assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(out, "Warblers, Yellow Warbler_song.wav").toPath()));
        assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(out, "Warblers, Yellow Warbler.wav").toPath()));
        assertArrayEquals("c".getBytes(), Files.readAllBytes(new File(out, "Owls_call.wav").toPath()));
        String text = new String(Files.readAllBytes(new File(out, "Europe.txt").toPath()));
        assertEquals(new HashSet<String>(Arrays.asList(
                "Warblers, Yellow Warbler_song.wav\tWarblers\t Yellow Warbler\tsong",
                "Warblers, Yellow Warbler.wav\tWarblers\t Yellow Warbler\t",
                "Owls_call.wav\tOwls\tOwls\tcall")),
                new HashSet<String>(Arrays.asList(text.split("\r\n"))));
    }
}
