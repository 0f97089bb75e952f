/*
 * Runs LameDllEncoder's main in a JVM of its own in a temporary folder and expects output that
 * starts with the os.name line and reports an UnsatisfiedLinkError for an unknown operating
 * system.
 */
package com.welmelix.lame;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.RunMain;

/** LameDllEncoder's main: the LAME DLL is Windows only. */
public class LameDllEncoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainSaysThatItHasNoDllForThisSystem() throws Exception {
        String out = RunMain.inDir(tmp.getRoot(), LameDllEncoder.class);
        assertTrue(out, out.startsWith(System.getProperty("os.name") + "\n"));
        assertTrue(out, out.contains("java.lang.UnsatisfiedLinkError: unknown operating system"));
    }
}
