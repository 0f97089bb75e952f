package com.quabevik.jni;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import com.welmelix.quabevik.RunMain;

/** The device converters, checks and factory programs, through their mains. */
public class DeviceProgramsTest {

    @Test
    public void rb2ParamsPrintsTheEpochAsLocalMidnightOf2000() throws Exception {
        String out = RunMain.here(() -> RB2Params.main(new String[0]));
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(2000, Calendar.JANUARY, 1);
        assertTrue(out, out.startsWith("Epochstart=" + epoch.getTimeInMillis() + " = "));
        assertTrue(out, out.contains("Now=="));
    }
}
