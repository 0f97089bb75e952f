/*
 * Builds a small database of locations, species, annotations, recordings and visits through
 * IDBDataAccessImpl. It checks that each filter class returns exactly the expected objects, in
 * creation order. Visit dates are stored as instants whose calendar day depends on each visit's
 * own time zone, so the date filters are tested across that boundary.
 */
package com.welmelix.quabevik.data.filters;

import static org.junit.Assert.assertEquals;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.idb.IDBDataAccessImpl;
import com.welmelix.quabevik.data.idb.IDBTransactorImpl;
import com.welmelix.quabevik.data.lang.AnnotationDataImpl;
import com.welmelix.quabevik.data.lang.DataObject;
import com.welmelix.quabevik.data.lang.LocationDataImpl;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.SpeciesDataImpl;
import com.welmelix.quabevik.data.lang.VisitDataImpl;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.DateRange;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FiltersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns filter results into a list of ids, so that assertEquals compares both membership and
     * order.
     */
    private static List<Long> ids(DataObject[] data) {
        Long[] ids = new Long[data.length];
        for (int i = 0; i < data.length; i++) {
            ids[i] = data[i].getId();
        }
        return Arrays.asList(ids);
    }

    /**
     * Stores a visit holding the single given recording id. The instant becomes epoch
     * milliseconds, while timeZone decides which calendar day that instant counts for.
     */
    private static long visit(Transactor tr, long location, String utc, String timeZone, long recording) throws Exception {
        long date = java.time.Instant.parse(utc).toEpochMilli();
        return tr.addVisit(new VisitDataImpl(0, "", "", new long[] {recording}, location, new long[0], "", 0, date, timeZone));
    }

    @Test
    public void eachFilterSelectsWhatItNames() throws Exception {
        File file = new File(tmp.getRoot(), "filters.dat");
        DorsaVo db = DorsaVo.create(file.getPath(), true);
        Transactor tr = new IDBTransactorImpl(db);
        // The ticket setting must be in the file before IDBDataAccessImpl opens it, so the file is
        // committed and closed first and init then reads it from disk.
        tr.updateSetting("ticket", 1L);
        tr.commit();
        db.close();
        IDBDataAccessImpl da = new IDBDataAccessImpl();
        da.init(file);
        try {
            tr = da.getTransactor();
            long a = tr.addLocation(new LocationDataImpl(0, 0, "A", "UTC"));
            long b = tr.addLocation(new LocationDataImpl(0, a, "B", "UTC"));
            long c = tr.addLocation(new LocationDataImpl(0, a, "C", "UTC"));
            long d = tr.addLocation(new LocationDataImpl(0, b, "D", "UTC"));
            // Only direct children come back: D, a grandchild of A, is not included.
            assertEquals(Arrays.asList(b, c), ids(da.getLocationData(new ChildLocationFilter(da.getLocationData(a)))));
            assertEquals(Arrays.asList(c), ids(da.getLocationData(new SiblingLocationFilter(da.getLocationData(b)))));
            assertEquals(Arrays.asList(d), ids(da.getLocationData(new ChildLocationFilter(da.getLocationData(b)))));

            long wren = tr.addSpecies(new SpeciesDataImpl(0, 0, "Wren"));
            SpeciesDataImpl robinData = new SpeciesDataImpl(0, 0, "Robin");
            robinData.setBWPiId("R1");
            long robin = tr.addSpecies(robinData);
            // A species without a BWPi id counts as user-defined; robin, which has one, appears
            // only under the BWPi filter.
            assertEquals(Arrays.asList(wren), ids(da.getSpeciesData(new UserDefinedSpeciesFilter())));
            assertEquals(Arrays.asList(robin), ids(da.getSpeciesData(new BWPiSpeciesFilter())));

            long song = tr.addAnnotation(new AnnotationDataImpl(0, wren, "", "song", 0));
            long call = tr.addAnnotation(new AnnotationDataImpl(0, robin, "", "call", 0));
            long alarm = tr.addAnnotation(new AnnotationDataImpl(0, wren, "", "alarm", 0));
            assertEquals(Arrays.asList(song, alarm), ids(da.getAnnotationData(new SpeciesAnnotationFilter(wren))));
            // SpeciesAnnotationFilter takes either a species id or a species object.
            assertEquals(Arrays.asList(call), ids(da.getAnnotationData(new SpeciesAnnotationFilter(da.getSpeciesData(robin)))));
            // The recordings keep their given ids: 900 holds wren's song, and 901 holds wren's
            // alarm and robin's call.
            tr.addRecording(new RecordingDataImpl(900, 0, 0, new long[] {song}, 0));
            tr.addRecording(new RecordingDataImpl(901, 0, 0, new long[] {alarm, call}, 0));

            long v1 = visit(tr, b, "2020-05-01T10:00:00Z", "Europe/Paris", 900);
            long v2 = visit(tr, c, "2020-05-01T10:00:00Z", "UTC", 0);
            long v3 = visit(tr, b, "2020-05-03T10:00:00Z", "UTC", 901);
            // still May 1 in UTC, but May 2 in Paris
            long v4 = visit(tr, b, "2020-05-01T23:30:00Z", "Europe/Paris", 0);
            // Months count from zero here, because month 4 has to name the month of the visit
            // instants above for the date filters to match.
            CalendarDate may1 = new CalendarDate(2020, 4, 1);
            CalendarDate may2 = new CalendarDate(2020, 4, 2);
            CalendarDate may3 = new CalendarDate(2020, 4, 3);
            assertEquals(Arrays.asList(v1, v3, v4), ids(da.getVisitData(new LocationVisitFilter(da.getLocationData(b)))));
            // v1 at 10:00 UTC is midday in Paris on the same day, while v4 has moved to the next
            // day there, so only v1 and v2 match the first day.
            assertEquals(Arrays.asList(v1, v2), ids(da.getVisitData(new DateVisitFilter(may1))));
            assertEquals(Arrays.asList(v3, v4), ids(da.getVisitData(new DateVisitFilter(new CalendarDate[] {may2, may3}))));
            // A range over the second and third days gives the same visits as listing both dates,
            // so both ends of the range are inclusive.
            assertEquals(Arrays.asList(v3, v4), ids(da.getVisitData(new DateRangeVisitFilter(new DateRange(may2, may3)))));
            // The compound filter requires both parts to match: of B's visits, only v1 falls on
            // the first day in its own zone.
            assertEquals(Arrays.asList(v1), ids(da.getVisitData(new CompoundVisitFilter(
                    new LocationVisitFilter(da.getLocationData(b)), new DateRangeVisitFilter(new DateRange(may1, may1))))));
            // A species reaches a visit through its recordings' annotations: robin's call is on
            // 901 in v3, while wren's song is on 900 in v1 and its alarm on 901 in v3.
            assertEquals(Arrays.asList(v3), ids(da.getVisitData(new SpeciesVisitFilter(robin, da))));
            assertEquals(Arrays.asList(v1, v3), ids(da.getVisitData(new SpeciesVisitFilter(wren, da))));
        } finally {
            da.release();
        }
    }
}
