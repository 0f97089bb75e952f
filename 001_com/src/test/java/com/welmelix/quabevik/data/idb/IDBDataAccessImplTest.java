/*
 * Tests IDBDataAccessImpl against real database files. It covers creating the default database
 * with its preinstalled locations, and adding, reading, updating and deleting each kind of object
 * through the Transactor. It also covers how commit, rollback and release differ. Every test uses
 * the shared da field, which the @After method releases, so a test may leave it open.
 */
package com.welmelix.quabevik.data.idb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AnnotationDataImpl;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.LocationDataImpl;
import com.welmelix.quabevik.data.lang.ObserverDataImpl;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.SpeciesDataImpl;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.VisitDataImpl;
import com.welmelix.quabevik.data.lang.WeatherDataImpl;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IDBDataAccessImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test method, so this instance never carries state
     * from one test to the next.
     */
    private IDBDataAccessImpl da = new IDBDataAccessImpl();

    @After
    public void release() throws IOException {
        da.release();
    }

    /** Creates an empty database with its id counter, as createDb does, and opens it. */
    private File openEmpty(String name) throws Exception {
        // The file is committed and closed before init, so IDBDataAccessImpl opens what is on
        // disk; the returned file lets a test reopen it later.
        File file = new File(tmp.getRoot(), name);
        DorsaVo db = DorsaVo.create(file.getPath(), true);
        Transactor tr = new IDBTransactorImpl(db);
        tr.updateSetting("ticket", 1L);
        tr.commit();
        db.close();
        da.init(file);
        return file;
    }

    @Test
    public void firstOpenCreatesTheDefaultLocationsAndTheSecondFindsThem() throws Exception {
        assertNotNull("the build sets dev.dir, the user folder of the tests", System.getProperty("dev.dir"));
        File dbFile = Resources.getInstance().getDbFile();
        // Deleting the file forces init() to create a new database, which is when the default
        // locations are installed.
        dbFile.delete();
        da.init();
        assertTrue(dbFile.isFile());
        assertEquals("Locations.World", da.getLocationData(2).getDescription());
        assertEquals(2, da.getLocationData(3).getParentId());
        assertEquals("Locations.HomePatch", da.getLocationData(3).getDescription());
        // The counter ends at 423, the same end that the default set reaches in
        // DefaultLocationsTest.
        assertEquals(423, da.getSetting("ticket", 0L));
        da.release();

        da.init();
        LocationData[] locations = da.getLocationData();
        // Reopening must find the stored locations without adding them again: 422 objects with ids
        // 2 to 423.
        assertEquals("ids 2 to 423", 422, locations.length);
        for (int i = 0; i < locations.length; i++) {
            long parent = locations[i].getParentId();
            // World, id 2, is the only location allowed without an existing parent.
            assertTrue(locations[i] + " has its parent", locations[i].getId() == 2 || da.getLocationData(parent) != null);
        }
    }

    @Test
    public void objectsAreAddedReadUpdatedAndDeleted() throws Exception {
        openEmpty("crud.dat");
        Transactor tr = da.getTransactor();

        long place = tr.addLocation(new LocationDataImpl(0, 0, "Pond", "Europe/Paris"));
        long ann = tr.addObserver(new ObserverDataImpl(0, "Ann"));
        long bob = tr.addObserver(new ObserverDataImpl(0, "Bob"));
        long rain = tr.addWeather(new WeatherDataImpl(0, "Rain"));
        long wren = tr.addSpecies(new SpeciesDataImpl(0, 0, "Wren"));
        long song = tr.addAnnotation(new AnnotationDataImpl(0, wren, "3", "song", 4));
        long call = tr.addAnnotation(new AnnotationDataImpl(0, wren, "", "call", 0));
        // A recording keeps the id it is given, 5000, instead of drawing one from the counter.
        long rec = tr.addRecording(new RecordingDataImpl(5000, 1000L, 2000L, new long[] {call, song, call}, 1L));
        // The audio id comes from nextId, and the duration read back afterwards is 2500.
        tr.updateAudioIdAndDuration(rec, tr.nextId(), 2500L);
        long visit = tr.addVisit(new VisitDataImpl(0, "Dawn", "calm", new long[] {rec, 4000}, place,
                new long[] {bob, ann}, "Ann, Bob", rain, 1000L, "Europe/Paris"));

        assertEquals(5000, rec);
        RecordingData recording = da.getRecordingData(rec);
        // Annotation ids come back sorted ascending and without duplicates, so {call, song, call}
        // becomes {song, call}, since song has the lower id.
        assertArrayEquals(new long[] {song, call}, recording.getAnnotationIds());
        assertEquals(2500L, recording.getDuration());
        AnnotationData annotation = da.getAnnotationData(song);
        assertEquals(wren, annotation.getSpeciesId());
        assertEquals("3", annotation.getQuantity());
        assertEquals("song", annotation.getComment());
        assertEquals(4, annotation.getStars());
        VisitData vd = da.getVisitData(visit);
        // Recording and observer ids are sorted as well: 5000, 4000 come back as 4000, 5000, and
        // bob, ann come back as ann, bob.
        assertArrayEquals(new long[] {4000, rec}, vd.getRecordingIds());
        assertArrayEquals(new long[] {ann, bob}, vd.getObserverIds());
        assertEquals("Dawn", vd.getTitle());
        assertEquals(place, vd.getLocationId());
        assertEquals(rain, vd.getWeatherId());
        assertEquals("Europe/Paris", vd.getTimeZone());
        assertEquals("Rain", da.getWeatherData(rain).getDescription());

        // The copy keeps every other field, so updateVisit changes only the recordings and the
        // title.
        VisitDataImpl changed = new VisitDataImpl(vd);
        changed.setRecordingIds(new long[] {rec});
        changed.setTitle("Dusk");
        tr.updateVisit(changed);
        tr.updateObserver(new ObserverDataImpl(bob, "Robert"));
        // An update passes a whole object carrying the existing id; here it gives wren a BWPi id.
        SpeciesDataImpl bwpi = new SpeciesDataImpl(wren, 0, "Wren");
        bwpi.setBWPiId("T123");
        tr.updateSpecies(bwpi);
        assertArrayEquals(new long[] {rec}, da.getVisitData(visit).getRecordingIds());
        assertEquals("Dusk", da.getVisitData(visit).getTitle());
        assertEquals("Robert", da.getObserverData(bob).getName());
        assertEquals("T123", da.getSpeciesData(wren).getBWPiId());
        // Updating bob replaced his entry rather than adding a third one.
        assertEquals(2, da.getObserverData().length);

        tr.deleteAnnotation(call);
        tr.deleteRecording(rec);
        tr.deleteWeather(rain);
        tr.deleteVisit(visit);
        assertNull(da.getAnnotationData(call));
        // After call is deleted, song is the only annotation left.
        assertEquals(song, da.getAnnotationData()[0].getId());
        assertNull(da.getRecordingData(rec));
        assertNull(da.getWeatherData(rain));
        assertNull(da.getVisitData(visit));
    }

    @Test
    public void saveKeepsUndoAndCloseDropUnsavedChanges() throws Exception {
        File file = openEmpty("save.dat");
        Transactor tr = da.getTransactor();
        long pond = tr.addLocation(new LocationDataImpl(0, 0, "Pond", "UTC"));
        // This commit is the state that both rollback and release return to.
        tr.commit();

        tr.updateLocation(new LocationDataImpl(pond, 0, "Lake", "UTC"));
        long wood = tr.addLocation(new LocationDataImpl(0, pond, "Wood", "UTC"));
        // Reads see uncommitted changes before rollback.
        assertEquals("Lake", da.getLocationData(pond).getDescription());
        tr.rollback();
        assertEquals("Pond", da.getLocationData(pond).getDescription());
        assertNull(da.getLocationData(wood));
        // Rollback also resets the id counter, so the next id handed out is wood's again.
        assertEquals(wood, tr.nextId());

        tr.deleteLocation(pond);
        tr.addLocation(new LocationDataImpl(0, 0, "Field", "UTC"));
        // Releasing without a commit drops both the deletion of Pond and the addition of Field.
        da.release();
        da.init(file);
        LocationData[] locations = da.getLocationData();
        assertEquals(1, locations.length);
        assertEquals("Pond", locations[0].getDescription());
    }
}
