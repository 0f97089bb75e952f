package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DorsaVoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final EntityClass ENTITY = new EntityClass(5);
    private static final Attribute VALUE = new Attribute(51);

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static Cu key(long id) {
        return Cu.alloc().append(ENTITY).append(id).append(VALUE);
    }

    /** Scans the items under the prefix and answers the longs after it. */
    private static List<Long> longsUnder(ItemSpace db, Cu prefix) throws IOException {
        List<Long> found = new ArrayList<Long>();
        Cu cu = Cu.alloc(prefix);
        int length = cu.length();
        while (db.next(cu, length))
            found.add(cu.longAt(length));
        return found;
    }

    @Test
    public void elementsDelimitThemselvesAndSortByValue() {
        long[] ordered = {Long.MIN_VALUE, -70000, -1, 0, 1, 12, 255, 256, 1L << 40, Long.MAX_VALUE};
        for (int i = 1; i < ordered.length; i++) {
            Cu lower = Cu.alloc().append(ordered[i - 1]);
            Cu higher = Cu.alloc().append(ordered[i]);
            assertTrue(ordered[i] + " sorts above " + ordered[i - 1], lower.compare(higher) < 0);
            assertEquals(ordered[i], higher.longAt(0));
        }
        // id 1 is no prefix of id 12, "ticket" none of "tickets"
        Cu one = Cu.alloc().append(ENTITY).append(1L);
        Cu twelve = Cu.alloc().append(ENTITY).append(12L);
        assertTrue(twelve.compareForPrefixLength(one) < one.length());
        Cu ticket = Cu.alloc().append("ticket").append(VALUE);
        Cu tickets = Cu.alloc().append("tickets").append(VALUE);
        assertTrue(tickets.compareForPrefixLength(ticket) < ticket.length());

        String[] strings = {"", "\u0000", "\u0000\u0000", "\u0001", "A", "Ab", "Abc", "B", "\u00e9t\u00e9", "\u6728"};
        for (int i = 0; i < strings.length; i++) {
            Cu cu = Cu.alloc().append(strings[i]).append(7L);
            assertEquals(strings[i], cu.stringAt(0));
            assertEquals(7L, cu.longAt(cu.length() - 9));
            if (i > 0)
                assertTrue(strings[i] + " sorts above " + strings[i - 1],
                    Cu.alloc().append(strings[i - 1]).append(7L).compare(cu) < 0);
        }

        byte[] bytes = {0, 1, (byte) 0x7f, (byte) 0x80, (byte) 0xff};
        Cu blob = Cu.alloc().appendIndex(3).append(bytes, 0, bytes.length);
        assertEquals(bytes.length, blob.byteArrayLength(9));
        assertEquals(255, blob.byteArrayByteAt(9, 4));
        byte[] back = new byte[3];
        blob.byteArrayAt(9, 1, back, 0, 3);
        assertTrue(Arrays.equals(new byte[] {1, (byte) 0x7f, (byte) 0x80}, back));
        try {
            blob.longAt(9);
            fail("a byte array read as a long");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scansKeepToThePrefixInOrderAndUpdateSetsOneValue() throws IOException {
        DorsaVo db = DorsaVo.create(path("scan.dat"), true);
        try {
            for (long id : new long[] {12, 1, 2}) {
                for (long v : new long[] {30, -4, 1000, 30}) {
                    db.insert(key(id).append(v * id));
                }
            }
            assertEquals(Arrays.asList(-4L, 30L, 1000L), longsUnder(db, key(1)));
            assertEquals(Arrays.asList(-48L, 360L, 12000L), longsUnder(db, key(12)));
            assertEquals(3, db.getMaxDiff(key(2), key(3)));

            Cu k = key(1).append(30L);
            assertTrue(db.exists(k));
            assertEquals("backward from 30", k.length() - 8, db.move(k, key(1).length(), false, false, false));
            assertEquals(-4L, k.longAt(key(1).length()));
            assertEquals(-1, db.move(k, key(1).length(), false, false, false));
            assertEquals(-4L, k.longAt(key(1).length()));
            assertEquals("isFirst finds k itself", k.length(), db.move(k, k.length(), true, true, false));
            Cu past = Cu.alloc().append(ENTITY).append(1L);
            assertTrue(db.move(past, 0, false, true, true) >= 0);
            assertEquals("isLast passes over id 1", 2L, past.longAt(11));

            Cu single = key(2).append(7L);
            db.update(single, key(2).length());
            assertEquals(Arrays.asList(7L), longsUnder(db, key(2)));

            Cu cu = key(12);
            int length = cu.length();
            while (db.next(cu, length))
                db.delete(cu);
            assertEquals(0, longsUnder(db, key(12)).size());
            assertEquals(3, longsUnder(db, key(1)).size());
        } finally {
            db.close();
        }
    }

    @Test
    public void aRangeShowsNoItemAtItsExclusiveEnd() throws IOException {
        DorsaVo db = DorsaVo.create(path("range.dat"), true);
        for (long id = 1; id <= 3; id++)
            db.insert(key(id));
        RangeItemSpace range = new RangeItemSpace(db, key(1), key(3));
        Cu cu = key(5);
        assertTrue(range.move(cu, 0, true, false, false) != -1);
        assertEquals("backward from past the end", 0, cu.compare(key(2)));
        db.close();
    }

    @Test
    public void commitKeepsRollBackAndCloseDrop() throws IOException {
        String path = path("db.dat");
        DorsaVo db = DorsaVo.create(path, true);
        db.insert(key(1).append(1L));
        db.commit();
        db.insert(key(1).append(2L));
        assertEquals("reads see uncommitted writes", Arrays.asList(1L, 2L), longsUnder(db, key(1)));
        db.rollBack();
        assertEquals(Arrays.asList(1L), longsUnder(db, key(1)));
        db.delete(key(1).append(1L));
        db.insert(key(1).append(3L));

        DorsaVo other = DorsaVo.create(path("other.dat"), true);
        other.insert(key(1).append(9L));
        other.commit();
        other.close();
        assertEquals(Arrays.asList(3L), longsUnder(db, key(1)));
        db.close();
        assertTrue(db.isClosed());

        db = DorsaVo.open(path, false);
        try {
            assertEquals(Arrays.asList(1L), longsUnder(db, key(1)));
            db.insert(key(1).append(4L));
            fail("inserted into a database open for reading");
        } catch (IOException expected) {
        } finally {
            db.close();
        }

        File notADb = tmp.newFile("notes.txt");
        FileOutputStream out = new FileOutputStream(notADb);
        out.write("not a database at all, only text".getBytes("UTF-8"));
        out.close();
        for (String p : new String[] {notADb.getPath(), path("missing.dat")}) {
            try {
                DorsaVo.open(p, true).close();
                fail("opened " + p);
            } catch (IOException expected) {
            }
        }
    }
}
