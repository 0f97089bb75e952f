/*
 * Checks how TextParser reads dates and signed integers. Each expected instant is built with a
 * Calendar in a named zone and compared with the parsed date's milliseconds, so a misread marker
 * or zone shows up as an hour offset.
 */
package com.norbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TextParserTest {

    private static long at(TimeZone zone, int day, int hours, int minutes) {
        Calendar c = Calendar.getInstance(zone);
        // set() leaves seconds and milliseconds at the current time, so clear() zeroes them first;
        // month 0 is January.
        c.clear();
        c.set(2004, 0, day, hours, minutes);
        return c.getTimeInMillis();
    }

    private static long gmt(int day, int hours, int minutes) {
        return at(TimeZone.getTimeZone("GMT"), day, hours, minutes);
    }

    private static long parsed(TextParser p) throws IOException {
        // A parse must succeed, and the newline is skipped so the next call starts on the
        // following line.
        assertTrue(p.parseDate());
        p.skipWhitespace();
        return p.getDate().getTime();
    }

    @Test
    public void datesReadTheirMarkerAndZone() throws IOException {
        TextParser p = new TextParser("2004/1/2 1:30 pm GMT\n2004/1/2 1:30am EST\n2004/1/2 10:00 +05:30\n"
                + "2004/1/3 10:00\n2004/1/2 10:00 UTC");
        assertEquals("a space before the marker and the zone", gmt(2, 13, 30), parsed(p));
        assertEquals("am right after the time", gmt(2, 6, 30), parsed(p));
        // 10:00 at +05:30 is 10:00 minus 5 h 30 min, which is 04:30 GMT.
        assertEquals("hours and minutes of the offset", gmt(2, 4, 30), parsed(p));
        assertEquals("no zone: the default one", at(TimeZone.getDefault(), 3, 10, 0), parsed(p));
        assertEquals(gmt(2, 10, 0), parsed(p));
        assertTrue(p.isEof());
    }

    @Test
    public void aSignWithoutDigitsIsNoInteger() throws IOException {
        TextParser p = new TextParser("-x");
        // The failed parse keeps the '-' unread, so matchChar can still take it.
        assertFalse(p.parseInteger());
        assertTrue(p.matchChar('-'));
    }
}
