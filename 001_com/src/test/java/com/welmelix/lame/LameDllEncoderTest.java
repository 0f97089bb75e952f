package com.welmelix.lame;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.welmelix.quabevik.RunMain;

/** LameDllEncoder's main: the LAME DLL is Windows only. */
public class LameDllEncoderTest {

    @Test
    public void mainSaysThatItHasNoDllForThisSystem() throws Exception {
        String out = RunMain.inDir(new File("."), LameDllEncoder.class);
        assertTrue(out, out.startsWith(System.getProperty("os.name") + "\n"));
        assertTrue(out, out.contains("java.lang.UnsatisfiedLinkError: unknown operating system"));
    }
}
