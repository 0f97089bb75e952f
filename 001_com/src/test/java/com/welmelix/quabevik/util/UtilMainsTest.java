package com.welmelix.quabevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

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
}
