/*
 * Adapts a DataAccess store to the DataModel interface: reads turn stored data records into UI
 * objects (visits with their location, weather, recordings and annotations, location trees and
 * species), and edits go through the store's Transactor and then notify the registered
 * ModelListeners. A ModelChanges listener, registered during init, gathers edits until save
 * commits them or rollback undoes them. A primary instance runs database fixes at construction,
 * starts a background thread that fetches a version file and checks for GUI updates and alerts,
 * loads the native library and may hook up BWPi annotation syncing. A secondary instance only
 * opens a given database file and serves as the source for importVisits, which shuts it down. It
 * also backs up and restores the database file, exports visits and recordings, imports locations
 * and the BWPi species list, and reads and writes device preferences through the native device
 * classes.
 */
package com.welmelix.quabevik.data;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.RB1State;
import com.quabevik.jni.RB2State;
import com.quabevik.jni.RecCtrl;
import com.quabevik.jni.Quabevik;
import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.access.ImportUtil;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.data.access.ReferenceFoundException;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.access.WavWriter;
import com.welmelix.quabevik.data.export.ExcelExportImpl;
import com.welmelix.quabevik.data.export.ExportManager;
import com.welmelix.quabevik.data.export.ExportUtil;
import com.welmelix.quabevik.data.filters.BWPiSpeciesFilter;
import com.welmelix.quabevik.data.filters.ChildLocationFilter;
import com.welmelix.quabevik.data.filters.CompoundVisitFilter;
import com.welmelix.quabevik.data.filters.DateRangeVisitFilter;
import com.welmelix.quabevik.data.filters.DateVisitFilter;
import com.welmelix.quabevik.data.filters.LocationVisitFilter;
import com.welmelix.quabevik.data.filters.SiblingLocationFilter;
import com.welmelix.quabevik.data.filters.SpeciesAnnotationFilter;
import com.welmelix.quabevik.data.filters.SpeciesVisitFilter;
import com.welmelix.quabevik.data.filters.UserDefinedSpeciesFilter;
import com.welmelix.quabevik.data.idb.IDBDataAccessImpl;
import com.welmelix.quabevik.data.lang.AnnotationAccess;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AudioData;
import com.welmelix.quabevik.data.lang.DataObject;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.LocationDataImpl;
import com.welmelix.quabevik.data.lang.ObserverData;
import com.welmelix.quabevik.data.lang.RecModeCtrl;
import com.welmelix.quabevik.data.lang.RecordingAccess;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.QuabevikState;
import com.welmelix.quabevik.data.lang.SpeciesAccess;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.SpeciesDataImpl;
import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.VisitDataComparator;
import com.welmelix.quabevik.data.lang.VisitDataImpl;
import com.welmelix.quabevik.data.lang.VisitRecording;
import com.welmelix.quabevik.data.lang.WeatherData;
import com.welmelix.quabevik.data.lang.WeatherDataImpl;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.DateRange;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.RecordingGap;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.VisitComparator;
import com.welmelix.quabevik.ui.lang.VisitObserver;
import com.welmelix.quabevik.ui.lang.Weather;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.IOUtil;
import com.welmelix.quabevik.util.bwpi.BWPiModelListener;
import com.welmelix.quabevik.util.bwpi.BWPiSpeciesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Wrapper for database access
 *
 **/
public class DataAccessBridge implements DataModel {
    /**
     * Registered ModelListeners, in the order they were added. Every fire method and add/remove
     * call synchronizes on this list.
     */
    protected List listeners = new ArrayList();
    /**
     * Store that every read and write goes through. Its Transactor gathers the edits that save
     * commits and rollback undoes.
     */
    protected DataAccess dataAccess;

    private static final Visit[] NO_VISITS = new Visit[0];
    /**
     * Collects uncommitted edits. It is registered as a listener in init, so only a primary
     * instance fills it. save and rollback reset it afterwards.
     */
    protected ModelChanges modelChanges = new ModelChanges(0);
    /**
     * Created only in init, so exportVisit works only on an instance built with isPrimary true.
     */
    protected ExportManager exporter;

    /**
     * Padding source for printWorld, which cuts a prefix of three spaces per tree level from it.
     */
    protected static final String SPACES = "                                                                    ";

    // main constructor setting up initial data access
    public DataAccessBridge() throws IOException {
        // A null file makes the store open its default database, and true runs the full startup
        // sequence in init.
        this(null, true);
    }

    /**
     * With isPrimary false only the database is opened. No exporter, fixes, change tracking,
     * version check or native library load take place, which suits a short-lived source model such
     * as the one importVisits reads from and then shuts down.
     */
    public DataAccessBridge(File dbdat, boolean isPrimary) throws IOException {
        dataAccess = new IDBDataAccessImpl();
        if (dbdat == null) {
            dataAccess.init();
        } else {
            dataAccess.init(dbdat);
        }
        if (isPrimary) {
            init();
        }
    }

    /**
     * The order matters: the database fixes run before modelChanges is registered, so whatever
     * they fire is not counted as an uncommitted user change. The version check runs on its own
     * thread, so startup does not wait for the download.
     */
    protected void init() throws IOException {
        exporter = new ExportManager();
        fixdb();
        addModelListener(modelChanges);
        if (Resources.getInstance().isSet("PrintDB")) {
            printdb();
        }
        if (Resources.getInstance().isSet("BypassVersionDownload")) {
            Resources.log("Bypass version file download");
        } else {
            // Startup never forces a download, so a cached version file is reused unless a newer
            // one exists, and the up-to-date and no-alerts events are not fired.
            boolean forceDownload = false;
            boolean checkVersion = true;
            boolean showAlerts = Resources.getInstance().isSet("ShowAlertsOnStartup", true);
            checkVersionFile(forceDownload, checkVersion, showAlerts);
        }

        if (Resources.getInstance().isSet("BypassDLLLoad")) {
            Resources.log("Bypass DLL load");
        } else {
            // The native library is loaded from the same bin directory that uploadRecordings and
            // downloadFirmware use to choose between the JNI and dummy implementations.
            Quabevik.load(getDllDir());
        }
        if (Resources.getInstance().isBWPiEnabled()) {
            enableBWPi(true);
        }
    }

    public DataAccess getDataAccess() {
        return dataAccess;
    }

    /**
     * Only releases the store. Listeners stay registered, and nothing is committed first, so
     * callers wanting to keep edits must call save before this.
     */
    public void shutdown() throws IOException {
        dataAccess.release();
    }

    /**
     * Listeners get the accumulated changes before they are cleared, so they can refresh exactly
     * what the rollback reverted. Reinitializing first would hand them an empty set.
     */
    public void rollback() throws IOException, AccessException, UpdateException {
        dataAccess.getTransactor().rollback();
        fireModelChanged(modelChanges);
        modelChanges.reinit();
    }

    /**
     * Commits first and clears the change record only if the commit returns normally. A failed
     * commit throws and leaves the recorded changes in place.
     */
    public void save() throws IOException, AccessException, UpdateException {
        dataAccess.getTransactor().commit();
        modelChanges.reinit();
    }

    public boolean hasUncomittedChanges() {
        return modelChanges.hasChanges();
    }

    public ModelChanges getUncommitedChanges() {
        return modelChanges;
    }

    /**
     * Creates a new data model instance on the default database.
     */
    public DataModel newInstance() throws IOException {
        return new DataAccessBridge();
    }

    // ----------------------
    // Settings
    // ----------------------

    // Special value of null returned if setting isn't found
    public String getSetting(String id) throws AccessException, IOException {
        // The cast picks the String-default overload of getSetting. isBWPiSpeciesImported relies
        // on a missing setting coming back as null.
        return dataAccess.getSetting(id, (String)null);
    }

    /**
     * Written through the Transactor, so the value stays uncommitted until save (or a commit
     * inside an import) runs.
     */
    public void updateSetting(String id, String val) throws UpdateException, IOException {
        dataAccess.getTransactor().updateSetting(id, val);
    }

    // ----------------------
    // Visits
    // ----------------------

    public Visit[] getVisits(Location location, DateRange dateRange) throws AccessException, IOException {
        // Both filters are combined, so only visits at the location and inside the date range are
        // returned, sorted by toVisits with recordings and gaps loaded.
        VisitData[] visits = dataAccess.getVisitData(new CompoundVisitFilter(new LocationVisitFilter(location), new DateRangeVisitFilter(dateRange)));
        return toVisits(visits);
    }

    public Visit[] getVisits(Location location, CalendarDate date) throws AccessException, IOException {
        VisitData[] visits = dataAccess.getVisitData(new CompoundVisitFilter(new LocationVisitFilter(location), new DateVisitFilter(date)));
        return toVisits(visits);
    }

    public Visit[] getVisits(DateRange dateRange) throws AccessException, IOException {
        VisitData[] visits = dataAccess.getVisitData(new DateRangeVisitFilter(dateRange));
        return toVisits(visits);
    }

    /**
     * An empty date array returns an empty result without querying the store.
     */
    public Visit[] getVisits(CalendarDate[] dates) throws AccessException, IOException {
        if (dates.length > 0) {
            VisitData[] visits = dataAccess.getVisitData(new DateVisitFilter(dates));
            return toVisits(visits);
        } else {
            return new Visit[0];
        }
    }

    public Visit[] getVisits(CalendarDate date) throws AccessException, IOException {
        VisitData[] visits = dataAccess.getVisitData(new DateVisitFilter(date));
        return toVisits(visits);
    }

    public Visit[] getVisits(Location location) throws AccessException, IOException {
        // A LocationDateNode is a visit placeholder in the visited-world tree, so selecting it
        // narrows the query to that location on the node's date, converted to a calendar date in
        // the node's time zone.
        if (location instanceof LocationDateNode) {
            LocationDateNode ldn = (LocationDateNode)location;
            return getVisits(location, DataUtil.toCalendarDate(ldn.getDate(), ldn.getTimeZone()));
        } else {
            VisitData[] visits = dataAccess.getVisitData(new LocationVisitFilter(location));
            return toVisits(visits);
        }
    }

    public Visit[] getVisitsForSpecies(long speciesId) throws AccessException, IOException {
        // The filter gets the store itself, so it can look up annotations while deciding whether a
        // visit involves the species.
        VisitData[] visits = dataAccess.getVisitData(new SpeciesVisitFilter(speciesId, dataAccess));
        return toVisits(visits);
    }

    public Visit getVisit(long visitId) throws AccessException, IOException {
        // Recordings are loaded with gaps inserted. A null from the store is passed straight to
        // toVisit.
        return toVisit(dataAccess.getVisitData(visitId), true);
    }

    /**
     * Builds an unsaved visit (id 0) at location id 3, stamped with the current time in that
     * location's time zone. Recordings are skipped because the visit has none yet.
     */
    public Visit getDefaultVisit() throws AccessException, IOException {
        Location loc = getLocation(3);
        long time = System.currentTimeMillis();
        VisitData visit = new VisitDataImpl(0, "", "UploadDialog.VisitTimeWarning", new long[0], loc.getId(), null, "", 0, time, loc.getTimeZone());
        return toVisit(visit, false);
    }

    // ----------------------
    // Species
    // ----------------------

    public Species[] getSpecies() throws AccessException, IOException {
        SpeciesData[] data = dataAccess.getSpeciesData();
        return toSpecies(data);
    }

    public Species[] getUserDefinedSpecies() throws AccessException, IOException {
        SpeciesData[] data = dataAccess.getSpeciesData(new UserDefinedSpeciesFilter());
        return toSpecies(data);
    }

    public Species getSpecies(long speciesId) throws AccessException, IOException {
        return toSpecies(dataAccess.getSpeciesData(speciesId));
    }

    /**
     * speciesType 0 keeps every annotated species with a description, 1 only those without a BWPi
     * id and 2 only those with one. Any other value yields an empty array. The set drops species
     * already added, as judged by Species equality.
     */
    public Species[] getSightedSpecies(int speciesType) throws AccessException, IOException {
        // TODO optimize
        Set<Species> species = new HashSet<Species>();

        // Each annotation triggers its own species lookup, so the cost grows with the number of
        // annotations, not with the number of distinct species.
        AnnotationAccess[] annotations = dataAccess.getAnnotationAccess();
        for (int i=0;i<annotations.length;++i) {
            AnnotationAccess note = annotations[i];
            Species s = getSpecies(note.getSpeciesId());
            if (s != null && s.getDescription() != null) {
                if (speciesType == 0) {
                    species.add(s);
                } else if (speciesType == 1 && s.getBWPiId() == null) {
                    species.add(s);
                } else if (speciesType == 2 && s.getBWPiId() != null) {
                    species.add(s);
                }
            }
        }
        Species[] spex = new Species[species.size()];
        species.toArray(spex);
        return spex;
    }

    // ----------------------
    // Dates
    // ----------------------

    public CalendarDate[] getVisitDates() throws AccessException, IOException {
        // A TreeSet both sorts the dates and collapses visits that fall on the same calendar date
        // into one entry.
        TreeSet s = new TreeSet();
        VisitData[] visits = dataAccess.getVisitData();
        for (int i=0;i<visits.length;++i) {
            s.add(DataUtil.getCalendarDate(visits[i]));
        }
        CalendarDate[] dates = new CalendarDate[s.size()];
        s.toArray(dates);
        return dates;
    }

    /**
     * Returns one date per surrounding visit, so a day with several visits appears several times.
     * The visits are sorted with the same comparator the lookup uses before their dates are taken.
     */
    public CalendarDate[] getSurroundingDates(CalendarDate date, int num) throws AccessException, IOException {
        VisitData[] visits = getSurroundingVisits(dataAccess.getVisitData(), date, num);
        Arrays.sort(visits, new VisitComparator(0));
        CalendarDate[] dates = new CalendarDate[visits.length];
        for (int i=0;i<visits.length;++i) {
            dates[i] = DataUtil.getCalendarDate(visits[i]);
            Resources.log(dates[i].toString());
        }
        return dates;
    }

    // ----------------------
    // Locations
    // ----------------------

    public Location getWorld() throws AccessException, IOException {
        // Builds the full tree of all stored locations, rooted at the location whose parent id is
        // 0.
        LocationData[] locationData = dataAccess.getLocationData();

        Location world = toWorld(locationData);

        return world;
    }

    /**
     * Unlike getWorld, the tree holds only locations that have visits plus their ancestors, and
     * each visited location gets one child node per visit.
     */
    public Location getVisitedWorld() throws AccessException, IOException {
        VisitData[] visits = dataAccess.getVisitData();
        LocationData[] locationData = getLocationData(visits);

        Location world = toVisitedWorld(locationData, visits);
        return world;
    }

    public Location[] getChildren(Location location) throws AccessException, IOException {
        LocationData[] childData = dataAccess.getLocationData(new ChildLocationFilter(location));
        return toLocations(childData);
    }

    public Location[] getSiblings(Location location) throws AccessException, IOException {
        LocationData[] siblingData = dataAccess.getLocationData(new SiblingLocationFilter(location));
        return toLocations(siblingData);
    }

    /**
     * Wraps whatever the store returns, so a missing id produces a Location built from null rather
     * than a null result.
     */
    public Location getLocation(long locationId) throws AccessException, IOException {
        return new Location(dataAccess.getLocationData(locationId));
    }

    /**
     * Returns null when the visit or its location cannot be found. Otherwise the path is the full
     * path to the root or the short path, as chosen by the flag.
     */
    public String getLocationPath(long visitId, boolean showPathToRoot) throws AccessException, IOException {
        Visit v = getVisit(visitId);
        if (v != null && v.getLocation() != null) {
            return (showPathToRoot ? BirdUtil.getLongPath(this, v.getLocation()) : BirdUtil.getShortPath(this, v.getLocation()));
        } else {
            return null;
        }
    }

    // ----------------------
    // Recordings
    // ----------------------

    public Recording getRecording(long recordingId) throws AccessException, IOException {
        return toRecording(dataAccess.getRecordingData(recordingId));
    }

    /**
     * Playback, streaming and frame access are passed straight to the store without conversion.
     */
    public Player getPlayer(long recordingId) throws AccessException, IOException {
        return dataAccess.getPlayer(recordingId);
    }

    public InputStream getInputStream(long recordingId) throws AccessException, IOException {
        return dataAccess.getInputStream(recordingId);
    }

    public AudioData getAudioData(long audioId, long frameId) throws AccessException, IOException {
        return dataAccess.getAudioData(audioId, frameId);
    }

    // return count of frames for given audio id
    public int countFrames(long audioId) throws AccessException, IOException {
        return dataAccess.countFrames(audioId);
    }

    /**
     * Audio ids come from the Transactor's id sequence, so an id can be taken before any frames
     * are stored with addAudio.
     */
    public long getNextAudioId() throws IOException, UpdateException, AccessException {
        return dataAccess.getTransactor().nextId();
    }

    public void addAudio(long audioId, long frameId, byte[] audio) throws IOException, UpdateException, AccessException {
        dataAccess.addAudio(audioId, frameId, audio);
    }

    /**
     * Ties stored audio frames to a recording through the Transactor, so the link is uncommitted
     * until save.
     */
    public void updateAudioId(long recordingId, long audioId) throws IOException, UpdateException, AccessException {
        dataAccess.getTransactor().updateAudioId(recordingId, audioId);
    }

    // ----------------------
    // Annotations
    // ----------------------

    public VisitRecording[] getRecordings(Species species, String regex, boolean matchCase) throws AccessException, IOException {
        // Visits are sorted first, so matches come out in visit order and, within a visit, in the
        // order of its stored recording ids. Each matching recording appears once, because
        // hasSpecies stops at the first matching annotation.
        Pattern pattern = getPattern(regex, matchCase);
        VisitData[] visits = dataAccess.getVisitData();
        Arrays.sort(visits, new VisitDataComparator());
        List recordings = new ArrayList();
        for (int i=0;i<visits.length;++i) {
            VisitData visit = visits[i];
            long[] recordingIds = visit.getRecordingIds();
            for (int j=0;j<recordingIds.length;++j) {
                long rid = recordingIds[j];
                if (hasSpecies(rid, species, pattern, matchCase)) {
                    recordings.add(new VisitRecording(visit.getId(), rid));
                }
            }
        }
        VisitRecording[] visitRecordings = new VisitRecording[recordings.size()];
        recordings.toArray(visitRecordings);
        Resources.log("found matches: " + visitRecordings.length);
        return visitRecordings;
    }

    /**
     * Returns null for a null or empty expression, which disables description matching. Otherwise
     * ".*" is appended so the pattern only has to match the start, e.g. "rob" becomes "rob.*" and
     * matches "robin" but not "american robin".
     */
    protected Pattern getPattern(String regex, boolean matchCase) {
        if (regex == null || regex.equals("")) {
            return null;
        }
        // Without matchCase only the pattern and, in matches, the description are lowercased,
        // which together give case-insensitive matching for plain text.
        String s = (matchCase ? regex : regex.toLowerCase());
        if (!s.endsWith(".*")) {
            s += ".*";
        }
        return Pattern.compile(s);
    }

    /**
     * True as soon as any annotation of the recording has the given species id or a species whose
     * description matches the pattern. Missing recordings or annotations count as no match.
     */
    protected boolean hasSpecies(long recordingId,
                                 SpeciesData species,
                                 Pattern pattern,
                                 boolean matchCase) throws AccessException, IOException {
        RecordingAccess recording = dataAccess.getRecordingAccess(recordingId);
        if (recording != null) {
            long[] annotationIds = recording.getAnnotationIds();
            for (int i=0;i<annotationIds.length;++i) {
                AnnotationAccess annotation = dataAccess.getAnnotationAccess(annotationIds[i]);
                if (annotation != null ) {
                    long speciesId = annotation.getSpeciesId();
                    String comment = annotation.getComment();

                    if (matches(speciesId, species) || matches(speciesId, pattern, matchCase, comment)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null species never matches, so a search by pattern alone is possible.
     */
    private final boolean matches(long speciesId, SpeciesData species) {
        return (species != null && speciesId == species.getId());
    }

    /**
     * Looks up the annotation's species and tests its description against the whole pattern. A
     * null pattern, an unknown species or a missing description each give false.
     */
    private final boolean matches(long speciesId,
                                 Pattern pattern,
                                 boolean matchCase,
                                 String comment) throws AccessException, IOException {
        if (pattern != null) {
            SpeciesAccess species = dataAccess.getSpeciesAccess(speciesId);
            if (species != null) {
                String description = species.getDescription();
                if (description != null) {
                    String desc = (matchCase ? description : description.toLowerCase());
                    return pattern.matcher(desc).matches();
                }
            }
        }
        return false;
    }

    // get a (unique) list of locations for the visits including all ancestors
    protected LocationData[] getLocationData(VisitData[] data) throws AccessException, IOException {
        // Each visit's location and every ancestor up to a parent id of 0 go into the set, so
        // shared ancestors are stored once. Visits whose location is missing are logged and
        // skipped.
        Set s = new HashSet();
        for (int i=0;i<data.length;++i) {
            long lid = data[i].getLocationId();
            LocationData ld = dataAccess.getLocationData(lid);
            if (ld == null) {
                Resources.log("WARNING:  Could not find location(" + lid + ") for visit (" + data[i].getId() + ") ... skipping it.");
                Resources.log("   visit detail: " + data[i]);
            } else {
                s.add(new Location(ld));
                while (ld != null && ld.getParentId() != 0) {
                    ld = dataAccess.getLocationData(ld.getParentId());
                    s.add(new Location(ld));
                }
            }
        }
        // toArray into a LocationData array works because every element added is a Location.
        LocationData[] locations = new LocationData[s.size()];
        s.toArray(locations);
        return locations;
    }

    // ----------------------
    // Converters
    // ----------------------

    protected Visit[] toVisits(VisitData[] data) throws AccessException, IOException {
        // Sorts the caller's array in place, so the passed-in array is reordered as well as the
        // result.
        Arrays.sort(data, new VisitComparator(0));

        Visit[] visits = new Visit[data.length];
        for (int i=0;i<data.length;++i) {
            VisitData visitData = data[i];
            Visit visit = toVisit(visitData, true);
            visits[i] = visit;
        }
        return visits;
    }

    /**
     * Location and weather are always resolved. Recordings, each with annotations and gaps, are
     * loaded only when asked, since callers describing a deleted visit or an unsaved one skip
     * them.
     */
    protected Visit toVisit(VisitData visitData, boolean getRecordings) throws AccessException, IOException {
        Visit visit = new Visit(visitData);
        Location location = getLocation(visitData);
        Weather weather = getWeather(visitData);

        if (getRecordings) {
            Recording[] recordings = getRecordings(visitData);
            visit.setRecordings(recordings);
        }

        visit.setLocation(location);
        visit.setWeather(weather);

        return visit;
    }

    /**
     * Always inserts gap markers, which is what visits shown to listeners and the UI receive.
     */
    protected Recording[] getRecordings(VisitData data) throws AccessException, IOException {
        return getRecordings(data, true);
    }

    /**
     * Null recording ids give an empty array. Ids with no stored recording are logged and left
     * out, so the result may be shorter than the id list. Sorting happens before gaps are added,
     * because gaps compare neighbouring recordings.
     */
    public Recording[] getRecordings(VisitData data, boolean addGaps) throws AccessException, IOException {
        long[] recordingIds = data.getRecordingIds();
        if (recordingIds != null) {
            List l = new ArrayList();
            for (int i=0;i<recordingIds.length;++i) {
                RecordingData recordingData = dataAccess.getRecordingData(recordingIds[i]);
                if (recordingData != null) {
                    Recording recording = toRecording(recordingData);
                    l.add(recording);
                } else {
                    Resources.log("Error:  could not find recording id=" + recordingIds[i]);
                }
            }
            Recording[] recordings = new Recording[l.size()];
            l.toArray(recordings);

            Arrays.sort(recordings);
            return (addGaps ? addGaps(recordings) : recordings);
        } else {
            return new Recording[0];
        }
    }

    /**
     * The recording gets its sorted annotations and a note derived from its stored type.
     */
    protected Recording toRecording(RecordingData recordingData) throws AccessException, IOException {
        Recording recording = new Recording(recordingData);
        Annotation[] annotations = getAnnotations(recordingData);
        Note note = DataUtil.toNote(recordingData.getType());

        recording.setAnnotations(annotations);
        recording.setNote(note);

        return recording;
    }

    /**
     * Inserts a RecordingGap (id -1) between neighbours when the idle time exceeds one hour.
     * Example: r1 starts at 0 with duration 600000, r2 starts at 4300000, so 4300000 - 0 - 600000
     * = 3700000 > 3600000 and a gap is added. The input must already be sorted by start time.
     */
    protected Recording[] addGaps(Recording[] recordings) {
        List l = new ArrayList();
        int len = recordings.length;
        for (int i=0;i<len;++i) {
            Recording r1 = recordings[i];
            l.add(r1);
            if (i+1 < len) {
                Recording r2 = recordings[i+1];
                // gaps of more than one hour between recordings
                if (r2.getStartTime() - r1.getStartTime() - r1.getDuration() > 3600000L) {
                    l.add(RecordingGap.createGap(-1, r1, r2));
                }
            }
        }
        Recording[] rs = new Recording[l.size()];
        l.toArray(rs);
        return rs;
    }

    /**
     * Missing annotations are logged and left out. The rest are sorted, and each gets its species
     * attached, or null when it has none.
     */
    protected Annotation[] getAnnotations(RecordingData data) throws AccessException, IOException {
        long[] annotationIds = data.getAnnotationIds();
        if (annotationIds != null) {
            List l = new ArrayList();
            for (int i=0;i<annotationIds.length;++i) {
                AnnotationData annotationData = dataAccess.getAnnotationData(annotationIds[i]);
                if (annotationData != null) {
                    Annotation annotation = new Annotation(annotationData);
                    Species species = getSpecies(annotationData);
                    annotation.setSpecies(species);
                    l.add(annotation);
                } else {
                    Resources.log("Error:  could not find annotation id=" + annotationIds[i]);
                }
            }
            Annotation[] annotations = new Annotation[l.size()];
            l.toArray(annotations);
            Arrays.sort(annotations);
            return annotations;
        } else {
            return new Annotation[0];
        }
    }

    protected Species getSpecies(AnnotationData data) throws AccessException, IOException {
        // A species id of 0 means the annotation has no species, so no lookup is made.
        // importBwpiSpecies relies on this when it assigns 0 for unmatched species.
        if (data.getSpeciesId() != 0) {
            SpeciesData speciesData = dataAccess.getSpeciesData(data.getSpeciesId());
            return toSpecies(speciesData);
        } else {
            return null;
        }
    }

    /**
     * Like getLocation(long), a missing location gives a Location wrapping null.
     */
    protected Location getLocation(VisitData visitData) throws AccessException, IOException {
        long id = visitData.getLocationId();
        return new Location(dataAccess.getLocationData(id));
    }

    /**
     * Produces one observer per id, in id order, wrapping whatever the store returns for each.
     */
    protected VisitObserver[] getVisitObservers(VisitData visitData) throws AccessException, IOException {
        long[] observerIds = visitData.getObserverIds();
        if (observerIds != null) {
            VisitObserver[] observers = new VisitObserver[observerIds.length];
            for (int i=0;i<observerIds.length;++i) {
                ObserverData data = dataAccess.getObserverData(observerIds[i]);
                observers[i] = new VisitObserver(data);
            }
            return observers;
        } else {
            return new VisitObserver[0];
        }
    }

    /**
     * Wraps the store's weather record for the visit's weather id, even when that record is
     * missing.
     */
    protected Weather getWeather(VisitData visitData) throws AccessException, IOException {
        long id = visitData.getWeatherId();
        return new Weather(dataAccess.getWeatherData(id));
    }

    /**
     * Null input gives null output, unlike getRecordings and getAnnotations, which return empty
     * arrays.
     */
    protected Location[] toLocations(LocationData[] data) {
        if (data != null) {
            Location[] locations = new Location[data.length];
            for (int i=0;i<data.length;++i) {
                locations[i] = new Location(data[i]);
            }
            return locations;
        } else {
            return null;
        }
    }

    protected VisitObserver[] toVisitObservers(ObserverData[] data) {
        if (data != null) {
            VisitObserver[] observers = new VisitObserver[data.length];
            for (int i=0;i<data.length;++i) {
                observers[i] = new VisitObserver(data[i]);
            }
            return observers;
        } else {
            return null;
        }
    }

    protected Species[] toSpecies(SpeciesData[] data) {
        if (data != null) {
            Species[] species = new Species[data.length];
            for (int i=0;i<data.length;++i) {
                species[i] = toSpecies(data[i]);
            }
            return species;
        } else {
            return null;
        }
    }

    /**
     * Every species is built with the shared BWPi helper, which gives Species access to BWPi
     * lookups.
     */
    protected Species toSpecies(SpeciesData data) {
        return new Species(data, BWPiSpeciesHelper.getInstance());
    }

    /**
     * The map is built before linking, so children are attached whatever order parents and
     * children come in.
     */
    protected Location toWorld(LocationData[] data) {
        Map idToLocation = toLocationMap(data);
        return toWorld(data, idToLocation);
    }

    /**
     * The entry with parent id 0 becomes the root. If several have parent id 0, the last one wins.
     * A child whose parent is not in the map is logged and left out of the tree, and null entries
     * are skipped.
     */
    protected Location toWorld(LocationData[] data, Map idToLocation) {
        Location world = null;
        for (int i=0;i<data.length;++i) {
            if (data[i] != null) {
                Long key = new Long(data[i].getId());
                Location child = (Location)idToLocation.get(key);
                long pid = data[i].getParentId();
                if (pid == 0L) {
                    world = child;
                } else {
                    Location parent = (Location)idToLocation.get(new Long(pid));
                    if (parent != null) {
                        parent.add(child);
                    } else {
                        Resources.log("ERROR: " + child);
                    }
                }
            }
        }
        return world;
    }

    /**
     * The same map feeds both the tree and the visit nodes, so visit nodes hang on the very
     * Location objects in the returned tree.
     */
    protected Location toVisitedWorld(LocationData[] data, VisitData[] visits) {
        Map idToLocation = toLocationMap(data);
        Location world = toWorld(data, idToLocation);
        addVisits(idToLocation, visits);
        return world;
    }

    /**
     * Keys are boxed location ids. A duplicate id replaces the earlier Location, so only the last
     * one can be linked into the tree.
     */
    protected Map toLocationMap(LocationData[] data) {
        Map m = new HashMap();
        for (int i=0;i<data.length;++i) {
            if (data[i] != null) {
                Long key = new Long(data[i].getId());
                Location loc = new Location(data[i]);
                m.put(key, loc);
            }
        }
        return m;
    }

    /**
     * Visits whose location is not in the map are ignored silently.
     */
    protected void addVisits(Map idToLocation, VisitData[] visits) {
        for (int i=0;i<visits.length;++i) {
            VisitData visit = visits[i];
            Long key = new Long(visit.getLocationId());
            Location location = (Location)idToLocation.get(key);

            if (location != null) {
                LocationDateNode visitNode = new LocationDateNode(location,
                                                                  visit.getDate());

                // associate a fake node representing the visit with the location
                location.add(visitNode);
            }
        }
    }

    /**
     * Pairs a visit with a distance. Ordering is by distance, then by visit id, and equality needs
     * both to match.
     */
    public class VisitDistance implements Comparable {
        public VisitData visit;
        public long distance;

        public VisitDistance(VisitData visit,long distance) {
            this.visit=visit;
            this.distance=distance;
        }

        /**
         * The id tie-break keeps two visits at the same distance from comparing equal, so a sorted
         * set would keep both.
         */
        public int compareTo(Object o) {
            VisitDistance vd = (VisitDistance)o;
            int d = (int)(distance-vd.distance);  // stuff shouldn't be that far apart
            return (d == 0 ? (int)(visit.getId()-vd.visit.getId()) : d);
        }

        @Override
        public boolean equals(Object o) {
            VisitDistance vd = (VisitDistance)o;
            return (vd.distance == distance && visit.getId() == vd.visit.getId());
        }

    }

    // return visits closest to the given date...
    // num represents the desired number of results.  If there are multiple
    // results with the same date, you can get back more than "num" results...
    //
    // Visits are guaranteed to "wrap" the date (that is are the closest surrounding
    // visits returned).
    protected VisitData[] getSurroundingVisits(VisitData[] visits, CalendarDate date, int num) throws AccessException, IOException {
        // The set is ordered by the visit comparator, so adding the same visit again from an
        // overlapping date search leaves one copy.
        SortedSet nearby = new TreeSet(new VisitComparator(0));
        addVisitsOnDate(visits, date, nearby);

        // first, get the two closest dates

        // get the closest date with one less than the given date
        long distance = Long.MAX_VALUE;
        // distance ends up as the smaller of the before and after gaps. If neither exists it stays
        // Long.MAX_VALUE, and the loop below finds nothing beyond it and stops at once.
        CalendarDate before = getNextClosestDate(visits, date, 0, -1);
        if (before != null) {
            addVisitsOnDate(visits, before, nearby);
            distance = Math.min(distance, CalendarDate.distance(before, date));
        }

        // get the closest date with one greater than the given date
        CalendarDate after = getNextClosestDate(visits, date, 0, +1);
        if (after != null) {
            addVisitsOnDate(visits, after, nearby);
            distance = Math.min(distance, CalendarDate.distance(after, date));
        }

        // and now get the rest of the dates
        for (int i=0;i<num-3;++i) {
            CalendarDate nextClosestDate = getNextClosestDate(visits, date, distance, 0);
            if (nextClosestDate == null) {
                break;
            }
            addVisitsOnDate(visits, nextClosestDate, nearby);
            distance = CalendarDate.distance(nextClosestDate, date);
        }

        VisitData[] surroundingVisits = new VisitData[nearby.size()];
        Iterator i = nearby.iterator();
        int j=0;
        while (i.hasNext()) {
            VisitData vd = (VisitData)i.next();
            surroundingVisits[j++] = vd;
        }
        return surroundingVisits;
    }

    // add in the visits that fall on this date to a set
    protected void addVisitsOnDate(VisitData[] visits, CalendarDate date, Set s) {
        // A linear scan comparing each visit's calendar date, so the cost grows with the total
        // number of visits.
        for (int i=0;i<visits.length;++i) {
            VisitData visit = visits[i];
            CalendarDate visitDate = DataUtil.getCalendarDate(visit);
            if (visitDate.equals(date)) {
                s.add(visit);
            }
        }
    }

    // get the visit date that is closest to the given date but greater than the given distance away...
    // mode indicates whether to look in a forward direction (+1), a backward
    // direction (-1) or in both directions (0)
    protected CalendarDate getNextClosestDate(VisitData[] visits, CalendarDate date, long distance, int mode) {
        // Only dates strictly farther than the distance argument qualify, so with 0 a date at zero
        // distance is skipped. In forward mode, dates not before the target count, and the
        // strict-distance test is what keeps the target's own date out.
        CalendarDate nextClosestDate = null;
        long nextClosestDistance = Long.MAX_VALUE;
        for (int i=0;i<visits.length;++i) {
            VisitData visit = visits[i];
            CalendarDate visitDate = DataUtil.getCalendarDate(visit);
            long thisDistance = CalendarDate.distance(visitDate, date);
            boolean lessThan = visitDate.lessThan(date);
            if (mode == 0) {
                if (thisDistance > distance && thisDistance < nextClosestDistance) {
                    nextClosestDistance = thisDistance;
                    nextClosestDate = visitDate;
                }
            } else if (mode < 0) {
                if (lessThan && thisDistance > distance && thisDistance < nextClosestDistance) {
                    nextClosestDistance = thisDistance;
                    nextClosestDate = visitDate;
                }
            } else if (mode > 0) {
                if (!lessThan && thisDistance > distance && thisDistance < nextClosestDistance) {
                    nextClosestDistance = thisDistance;
                    nextClosestDate = visitDate;
                }
            }
        }
        return nextClosestDate;
    }

    // ----------------------
    // Importers
    // ----------------------

    public void importLocations(String filePath) throws IOException, UpdateException, AccessException {
        // The importer writes through the bridge's Transactor, so imported locations stay
        // uncommitted until save.
        ImportUtil util = new ImportUtil(dataAccess, dataAccess.getTransactor());
        try {
            Resources.log("DataAccessBridge.importLocations " + filePath);
            util.importLocations(filePath);
            dataAccess.getLocationData();
        } finally {
            // don't close db... whoever created the db should be responsible for closing it
            util.release();
        }
    }

    /**
     * Replaces each given user species with its BWPi counterpart: its annotations are moved to the
     * match (or to species id 0 when no match exists), the old species is deleted, and everything
     * is committed. Any exception, including one from the listener, triggers a rollback and is
     * rethrown as an UpdateException.
     */
    public void importBwpiSpecies(Species[] species, ImportListener listener) throws IOException, AccessException, UpdateException {
        Transactor transactor = dataAccess.getTransactor();
        try {
            if (listener != null) {
                listener.importStarted();
            }

            // import bwpi species list
            importBwpiSpecies(listener);

            // Built after the list import, so species added by that call are included.
            Map<String, SpeciesData> bwpiMap = buildBwpiMap();

            // now move over all recording annotations
            for (int i=0;i<species.length;++i) {
                // replace s with bwpi_s in all annotations that reference it
                long id = species[i].getId();
                SpeciesData bwpi = bwpiMap.get(species[i].getBWPiId());
                long bid = (bwpi != null ? bwpi.getId() : 0);
                reassignSpeciesId(id, bid, transactor);

                // delete species s
                transactor.deleteSpecies(id);

                if (listener != null) {
                    // Reports each replacement as "old < new", with an empty right side when no
                    // BWPi species matched.
                    listener.elementImported(species[i].getDescription() + " < " + (bwpi != null ? bwpi.getDescription() : ""));
                }
            }

            transactor.commit();

            if (listener != null) {
                listener.importComplete();
            }
        } catch (Exception e) {
            transactor.rollback();
            throw new UpdateException("Error importing bwpi species", e);
        }
    }

    /**
     * Keyed by BWPi id. If two stored species share a BWPi id, the later one replaces the earlier.
     */
    protected Map<String, SpeciesData> buildBwpiMap() throws IOException, AccessException {
        SpeciesData[] data = dataAccess.getSpeciesData(new BWPiSpeciesFilter());
        Map<String, SpeciesData> m = new HashMap<String, SpeciesData>();
        for (int i=0;i<data.length;++i) {
            m.put(data[i].getBWPiId(), data[i]);
        }
        return m;
    }

    /**
     * Every annotation of the old species is updated one by one through the given Transactor, so
     * the change shares that transaction.
     */
    protected void reassignSpeciesId(long oldId, long newId, Transactor transactor) throws IOException, UpdateException, AccessException {
        AnnotationData[] data = dataAccess.getAnnotationData(new SpeciesAnnotationFilter(oldId));
        for (int i=0;i<data.length;++i) {
            AnnotationData ad = data[i];
            ad.setSpeciesId(newId);
            transactor.updateAnnotation(ad);
        }
    }

    /**
     * Runs only when the "BWPiSpeciesImported" setting is not true, and writes that setting in the
     * same commit as the species, so a repeat call adds nothing. Synchronized so two threads
     * cannot both see the flag unset and import twice.
     */
    public synchronized void importBwpiSpecies(ImportListener listener) throws IOException, UpdateException, AccessException {
        if (!isBWPiSpeciesImported()) {
            Transactor transactor = dataAccess.getTransactor();
            Map<String, String> m = BWPiSpeciesHelper.getInstance().getSpeciesMap();

            if (listener != null) {
                listener.elementImportCount(m.size());
            }

            Iterator<String> i = m.keySet().iterator();
            while (i.hasNext()) {
                String id = i.next();
                String description = m.get(id);
                // Id 0 lets the Transactor assign the id. The stored record is read back so the
                // listener reports the description as saved.
                SpeciesData newSpecies = new SpeciesDataImpl(0, 0, description);
                newSpecies.setBWPiId(id);
                long sid = transactor.addSpecies(newSpecies);
                SpeciesData addedSpecies = dataAccess.getSpeciesData(sid);
                if (listener != null) {
                    listener.elementImported(addedSpecies.getDescription());
                }
            }
            transactor.updateSetting("BWPiSpeciesImported", "true");
            transactor.commit();
        }
    }

    /**
     * Any failure reading the setting counts as not imported, and the value is compared without
     * regard to case.
     */
    public boolean isBWPiSpeciesImported() {
        try {
            String s = getSetting("BWPiSpeciesImported");
            return (s != null && s.equalsIgnoreCase("true") ? true : false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This bridge is the source model and primaryModel the target. On success the target is saved
     * and told of the import, and on failure it is rolled back. Either way the importer is
     * released and this bridge is shut down, so it cannot be used after the call.
     */
    public void importVisits(DataModel primaryModel, Visit[] visits, VisitImportListener listener) throws IOException, UpdateException {
        VisitImporter importer = null;
        try {
            importer = VisitImporter.getInstance();
            importer.importVisits(primaryModel, this, visits, listener);
            primaryModel.save();
            primaryModel.fireModelChanged(new ImportModelChanges());
        } catch (Exception e) {
            rollback(primaryModel);
            throw new UpdateException(e);
        } finally {
            if (importer != null) {
                importer.release();
            }
            shutdown();
        }
    }

    /**
     * Rollback errors are only logged, so the exception that caused the rollback is the one the
     * caller sees.
     */
    protected void rollback(DataModel dataModel) {
        try {
            Resources.log("Rolling back changes");
            dataModel.rollback();
        } catch (Exception e) {
            Resources.log("Exception rolling back import: " + e.getMessage());
            Resources.logStackTrace(e);
        }
    }

    // ----------------------
    // Backup/Restore
    // ----------------------

    public void backup(File dest) throws IOException, UpdateException, AccessException {
        // Commits pending edits and closes the store before copying, so the copied file holds
        // everything saved so far. The store is reopened with the no-argument init, which opens
        // the default database.
        save();
        dataAccess.release();
        File source = Resources.getInstance().getDbFile();
        IOUtil.copy(source, dest);
        dataAccess.init();
    }

    /**
     * The current database is first copied to a timestamped file in the database directory, named
     * "<formatted time>.<database file name>" using the format from the resource bundle. The
     * chosen backup then replaces the database file, and the store is left released after the
     * copy.
     */
    public void restore(File backup) throws IOException, UpdateException, AccessException {
        File source = Resources.getInstance().getDbFile();

        // backup existing db
        SimpleDateFormat formatter = new SimpleDateFormat(Resources.getInstance().getString("BackupFile.DateTimeFormat"));
        File dest = new File(Resources.getInstance().getDbDir(), formatter.format(new Date()) + "." + source.getName());
        backup(dest);
        dataAccess.release();

        IOUtil.copy(backup, Resources.getInstance().getDbFile());
    }

    // ----------------------
    // Exporters
    // ----------------------

    public void exportVisit(File dir, long visitId, ExportOptions options, ExportListener listener) throws IOException, AccessException {
        // A fresh Excel export implementation is attached on each call.
        exporter.init(this, new ExcelExportImpl());
        exporter.exportVisit(dir, visitId, options, listener);
    }

    public void exportRecording(File file, long recordingId, boolean asMp3) throws IOException, AccessException {
        // The MP3 path copies the stored stream as-is. The WAV path first checks that the Java
        // sound system supports WAVE files and throws an IOException if it does not.
        if (asMp3) {
            InputStream in = getInputStream(recordingId);
            ExportUtil.exportRecording(file, in);
        } else {
            if (!AudioSystem.isFileTypeSupported(AudioFileFormat.Type.WAVE)) {
                throw new IOException("WAVE not supported");
            }
            WavWriter writer = getDataAccess().getWavWriter(recordingId);
            writer.writeWav(file);
        }
    }

    // ----------------------
    // Special update commands
    // ----------------------

    public long addLocation(long parentId, String description) throws IOException, AccessException, UpdateException {
        // The new location inherits its parent's time zone, and id 0 lets the Transactor assign
        // one. Returns -1, without changes or events, when the parent does not exist.
        LocationData parent = dataAccess.getLocationData(parentId);
        if (parent != null) {
            LocationData newLocation = new LocationDataImpl(0, parent.getId(), description, parent.getTimeZone());
            Transactor transactor = dataAccess.getTransactor();
            long id = transactor.addLocation(newLocation);
            fireLocationAdded(newLocation);
            return id;
        }
        return -1;
    }

    /**
     * An unknown id is ignored without error or event.
     */
    public void updateLocation(long id, String newDescription) throws IOException, AccessException, UpdateException {
        LocationData loc = dataAccess.getLocationData(id);
        if (loc != null) {
            loc.setDescription(newDescription);
            Transactor transactor = dataAccess.getTransactor();
            transactor.updateLocation(loc);

            fireLocationUpdated(loc);
        }
    }

    public void deleteLocation(long id) throws IOException, AccessException, UpdateException {
        LocationData loc = dataAccess.getLocationData(id);
        if (loc != null) {
            // find and make sure there are no visits with this location id
            VisitData[] visits = dataAccess.getVisitData(new LocationVisitFilter(new Location(loc)));
            if (visits.length != 0) {
                throw new UpdateException(Resources.getInstance().getString("LocationEditor.DeleteError.VisitsExist"));
            }
            Transactor transactor = dataAccess.getTransactor();
            transactor.deleteLocation(id);

            fireLocationDeleted(loc);
        }
    }

    /**
     * Moves the visit to the new location and takes that location's time zone. The old location is
     * passed to listeners so they can move the visit in their trees.
     */
    public void refineLocation(long visitId, long locationId) throws IOException, AccessException, UpdateException {
        VisitData vd = dataAccess.getVisitData(visitId);
        LocationData location = dataAccess.getLocationData(locationId);
        LocationData oldLocation = dataAccess.getLocationData(vd.getLocationId());
        if (vd != null && location != null) {
            vd.setLocationId(locationId);
            vd.setTimeZone(location.getTimeZone());

            Transactor transactor = dataAccess.getTransactor();
            transactor.updateVisit(vd);

            fireLocationRefined(vd, location, oldLocation);
        }
    }

    public long addVisit(VisitData visit) throws IOException, AccessException, UpdateException {
        Transactor transactor = dataAccess.getTransactor();
        return transactor.addVisit(visit);
    }

    /**
     * Weather is stored first because the visit needs its id. The visit is then added, read back
     * by id and converted with recordings before listeners are told.
     */
    public long addVisit(Visit visit,
                         Location location,
                         String observers,
                         String weather,
                         String comments) throws IOException, AccessException, UpdateException {
        // build location visit object
        visit.setLocationId(location.getId());
        visit.setTimeZone(location.getTimeZone());
        visit.setObservers(observers);
        WeatherData weatherData = new WeatherDataImpl(0, weather);
        visit.setComments(comments);

        Transactor transactor = dataAccess.getTransactor();
        long wid = transactor.addWeather(weatherData);
        visit.setWeatherId(wid);
        long vid = transactor.addVisit(visit);
        fireVisitAdded(toVisit(getVisit(vid), true));
        return vid;
    }

    public void updateVisitInfo(long visitId,
                                Location location,
                                String observers,
                                String weather,
                                String comments) throws IOException, AccessException, UpdateException {
        // The visit's weather record is replaced only when there is none or its description
        // differs: the new record is added before the old one is deleted, and the visit is pointed
        // at the new id.
        VisitData vd = dataAccess.getVisitData(visitId);
        LocationData oldLocation = dataAccess.getLocationData(vd.getLocationId());
        WeatherData oldWeather = dataAccess.getWeatherData(vd.getWeatherId());

        vd.setLocationId(location.getId());
        vd.setTimeZone(location.getTimeZone());
        vd.setObservers(observers);
        WeatherData weatherData = new WeatherDataImpl(0, weather);
        vd.setComments(comments);

        Transactor transactor = dataAccess.getTransactor();
        if (oldWeather == null || !oldWeather.getDescription().equals(weather)) {
            long wid = transactor.addWeather(weatherData);
            if (oldWeather != null) {
                transactor.deleteWeather(oldWeather.getId());
            }
            vd.setWeatherId(wid);
        }
        transactor.updateVisit(vd);

        // Listeners are told of a location change only when the location differs from the old one,
        // and nothing is fired when the old location cannot be found.
        if (oldLocation != null) {
            if (!location.equals(oldLocation)) {
                fireLocationRefined(vd, location, oldLocation);
            }
            fireVisitInfoModified(toVisit(vd, true));
        }
    }

    /**
     * Changes only the location id: the time zone is not updated and no event is fired, unlike
     * refineLocation.
     */
    public void updateVisitLocation(long visitId, long locationId) throws IOException, AccessException, UpdateException {
        VisitData vd = dataAccess.getVisitData(visitId);
        vd.getLocationId();
        vd.setLocationId(locationId);

        Transactor transactor = dataAccess.getTransactor();
        transactor.updateVisit(vd);
    }

    /**
     * Example: recordings sorted as [a, b, c, d] and recordingId c gives index 2, so the visit
     * keeps [a, b] and a new visit gets [c, d], the given location and start time. An id not in
     * the visit throws an UpdateException with nothing changed.
     */
    public void splitVisit(long visitId, long visitstarttime, long recordingId, long locationId) throws IOException, AccessException, UpdateException {
        Resources.log("dataModel.splitVisit vid="+visitId+" rid="+recordingId+" lid="+locationId);

        //locationid is assigned to post
        //all recordings before the selected one stay in pre
        //all of the others go into post

        VisitData visit = dataAccess.getVisitData(visitId);
        long[] recordingIds = getSortedRecordingIds(visit);

        int i=DataUtil.indexOf(recordingIds, recordingId);
        if (i!= -1) {
            long[] ids1 = new long[i];
            long[] ids2 = new long[recordingIds.length-i];
            System.arraycopy(recordingIds, 0, ids1,0, ids1.length);
            System.arraycopy(recordingIds, i, ids2, 0, ids2.length);

            visit.setRecordingIds(ids1);

            // The new visit copies all other fields of the original, and id 0 makes the Transactor
            // store it as a new visit.
            VisitData split = new VisitDataImpl(visit);
            split.setId(0);
            split.setRecordingIds(ids2);
            split.setLocationId(locationId);
            split.setDate(visitstarttime);

            Transactor transactor = dataAccess.getTransactor();
            transactor.addVisit(split);
            transactor.updateVisit(visit);

                fireVisitSplit(toVisit(visit, true), toVisit(split, true));
        } else {
            throw new UpdateException("Recording ID " + recordingId + " not found.");
        }
    }

    /**
     * The source's recordings are appended after the destination's and are not deleted. Observers
     * are joined with a space and comments with ". ", e.g. "x" and "y" become "x. y".
     */
    public void mergeVisit(long destVisitId, long srcVisitId) throws IOException, AccessException, UpdateException {
        Resources.log("dataModel.mergeVisit destVisitId="+destVisitId+" srcVisitId="+srcVisitId);
        Transactor transactor = dataAccess.getTransactor();

        //the recordings of src are appended to dest, then src is deleted
        VisitData dest = dataAccess.getVisitData(destVisitId);
        VisitData src = dataAccess.getVisitData(srcVisitId);

        long[] destIds = dest.getRecordingIds();
        long[] srcIds = src.getRecordingIds();
        long[] mergedIds = new long[destIds.length+srcIds.length];
        for(int i=0; i<destIds.length; i++) {
            mergedIds[i]=destIds[i];
        }
        for(int i=0; i<srcIds.length; i++) {
            mergedIds[i+destIds.length]=srcIds[i];
        }
        dest.setRecordingIds(mergedIds);
        dest.setObservers(dest.getObservers() + " " + src.getObservers());
        dest.setComments(dest.getComments() + ". " + src.getComments());
        transactor.updateVisit(dest);

        // make a visit for the firing event before deleting
        Visit srcVisit = toVisit(src, true);
        transactor.deleteVisit(srcVisitId);
        fireVisitMerged(toVisit(dest, true), srcVisit);
    }

    /**
     * The ids follow the sort order of the Recording objects, and ids whose recording is missing
     * are dropped, since getRecordings skips them.
     */
    protected long[] getSortedRecordingIds(VisitData visit) throws IOException, AccessException {
        Recording[] recordings = getRecordings(visit, false);
        long[] ids = new long[recordings.length];
        for (int i=0;i<recordings.length;++i) {
            ids[i] = recordings[i].getId();
        }
        return ids;
    }

    /**
     * With recordings present and warnIfRecordingsExist set, a ModelWarning with code 1 is thrown
     * before anything changes. Otherwise each recording's annotations, then the recording, and
     * finally the visit are deleted.
     */
    public void deleteVisit(long visitId, boolean warnIfRecordingsExist) throws IOException, AccessException, UpdateException, ModelWarning {
        Transactor transactor = dataAccess.getTransactor();
        VisitData vd = dataAccess.getVisitData(visitId);

        if (vd.getRecordingIds().length > 0) {
            if (warnIfRecordingsExist) {
                throw new ModelWarning(1, "Warning - recordings exist.");
            } else {
                // delete all recordings as well
                long[] recIds = vd.getRecordingIds();
                for (int i=0;i<recIds.length;++i) {
                    long recId = recIds[i];
                    RecordingData rd = dataAccess.getRecordingData(recId);
                    long[] annotationIds = rd.getAnnotationIds();

                    // delete all annotations for recording
                    for (int j=0;j<annotationIds.length;++j) {
                        transactor.deleteAnnotation(annotationIds[j]);
                    }

                    transactor.deleteRecording(recId);
                }
            }
        }

        transactor.deleteVisit(visitId);

        // Converted without recordings, since they may already be deleted.
        fireVisitDeleted(toVisit(vd, false));
    }

    /**
     * The recording id is removed from the visit and the visit is saved before the recording's
     * annotations and the recording itself are deleted. Listeners get the updated visit.
     */
    public void deleteRecording(long visitId, long recordingId) throws IOException, AccessException, UpdateException {
        Transactor transactor = dataAccess.getTransactor();
        VisitData vd = dataAccess.getVisitData(visitId);
        RecordingData rd = dataAccess.getRecordingData(recordingId);
        long[] recordingIds = DataUtil.removeId(vd.getRecordingIds(), recordingId);
        vd.setRecordingIds(recordingIds);

        transactor.updateVisit(vd);

        long[] annotationIds = rd.getAnnotationIds();
        for (int i=0;i<annotationIds.length;++i) {
            transactor.deleteAnnotation(annotationIds[i]);
        }
        transactor.deleteRecording(recordingId);

        fireRecordingDeleted(recordingId, toVisit(vd, true));
    }

    /**
     * The Transactor splits the recording at the position and returns the new second part. The
     * original is read again because the split changes it, and the new id is inserted right after
     * the original in the visit's list.
     */
    public void splitRecording(long visitId, long recordingId, long position) throws IOException, AccessException, UpdateException {
        Transactor transactor = dataAccess.getTransactor();
        VisitData vd = dataAccess.getVisitData(visitId);
        RecordingData rd = dataAccess.getRecordingData(recordingId);
        Resources.log("DA - pre:  " + rd + " position=" + position);

        RecordingData newRd = transactor.splitRecording(rd, position);

        rd = dataAccess.getRecordingData(recordingId);
        Resources.log("DA - post:  " + rd);
        Resources.log("DA - post:  " + newRd);

        long[] recordingIds = DataUtil.addIdAfter(vd.getRecordingIds(), recordingId, newRd.getId());
        vd.setRecordingIds(recordingIds);

        transactor.updateVisit(vd);

        fireRecordingSplit(toRecording(rd), toRecording(newRd), toVisit(vd, true));
    }

    public long addRecording(long visitId, RecordingData recording) throws IOException, AccessException, UpdateException {
        return addRecording(visitId, recording, true);
    }

    /**
     * The flag is handed to the Transactor, which decides what happens with an existing recording.
     * The returned id is appended to the visit's recording list.
     */
    public long addRecording(long visitId, RecordingData recording, boolean throwAlreadyExists) throws IOException, AccessException, UpdateException {
        Transactor transactor = dataAccess.getTransactor();
        VisitData vd = dataAccess.getVisitData(visitId);

        long id = transactor.addRecording(recording, throwAlreadyExists);

        long[] recordingIds = DataUtil.addId(vd.getRecordingIds(), id);
        vd.setRecordingIds(recordingIds);
        transactor.updateVisit(vd);

        fireRecordingAdded(toRecording(recording), toVisit(vd, true));
        return id;
    }

    /**
     * Annotations with id 0 are added and the rest updated, with each species id taken from its
     * attached Species. The recording's annotation id list is then rebuilt from the array, so an
     * annotation left out of the array is detached from the recording but not deleted.
     */
    public void updateAnnotations(long visitId, long recordingId, Annotation[] annotations) throws IOException, AccessException, UpdateException {
        VisitData vd = dataAccess.getVisitData(visitId);
        RecordingData recording = dataAccess.getRecordingData(recordingId);

        Transactor transactor = dataAccess.getTransactor();

        // TODO optimize to only modify species & description if needed
        for (int i=0;i<annotations.length;++i) {
            Annotation a = annotations[i];
            Species s = a.getSpecies();
            if (s != null) {
                a.setSpeciesId(s.getId());
            }
            if (a.getId() == 0) {
                transactor.addAnnotation(a);
            } else {
                transactor.updateAnnotation(a);
            }
        }

        long[] ids = DataUtil.toIds(annotations);
        recording.setAnnotationIds(ids);
        transactor.updateRecording(recording);

        Recording r = toRecording(recording);

        fireRecordingAnnotated(toVisit(vd, true), r);
    }

    /**
     * Sets the visit start and shifts every recording by the same delta, taken from the first id
     * in stored order. Example: first recording at 1000 and a new start of 5000 give delta 4000,
     * so a recording at 3000 moves to 7000. Visit id 0 does nothing.
     */
    public void resetRecordingTimes(long visitId, long startTime) throws IOException, AccessException, UpdateException {
        if (visitId != 0) {
            Transactor transactor = dataAccess.getTransactor();
            VisitData vd = dataAccess.getVisitData(visitId);
            vd.setDate(startTime);
            transactor.updateVisit(vd);

            long[] rids = vd.getRecordingIds();
            if (rids.length > 0) {
                long originalStartTime = dataAccess.getRecordingData(rids[0]).getStartTime();
                long delta = startTime - originalStartTime;

                for (int i=0;i<rids.length;++i) {
                    RecordingData rd = dataAccess.getRecordingData(rids[i]);
                    rd.setStartTime(rd.getStartTime() + delta);
                    transactor.updateRecording(rd);
                }
            }
            fireRecordingTimesReset(toVisit(vd, true));
        }
    }

    /**
     * The name is compared against every stored species without regard to case. A match throws
     * ElementExistsException or returns the existing id, depending on errorIfExists.
     */
    public long addSpecies(String species, boolean errorIfExists) throws IOException, AccessException, UpdateException {
        Species[] s = getSpecies();
        for (int i=0;i<s.length;++i) {
            if (s[i].getDescription().equalsIgnoreCase(species)) {
                if (errorIfExists) {
                    throw new ElementExistsException(species + " already exists");
                } else {
                    return s[i].getId();
                }
            }
        }
        SpeciesData newSpecies = new SpeciesDataImpl(0, 0, species);
        Transactor transactor = dataAccess.getTransactor();
        long id = transactor.addSpecies(newSpecies);

        Species ns = toSpecies(newSpecies);
        Resources.log("firing species added " + ns);
        fireSpeciesAdded(ns);

        return id;
    }

    /**
     * A new weather record is always added and the visit pointed at the record's id, with no event
     * fired.
     */
    public void updateWeather(long visitId, String weather) throws IOException, AccessException, UpdateException {
        WeatherData newWeather = new WeatherDataImpl(0, weather);
        Transactor transactor = dataAccess.getTransactor();
        transactor.addWeather(newWeather);
        VisitData v = dataAccess.getVisitData(visitId);
        v.setWeatherId(newWeather.getId());
        transactor.updateVisit(v);
    }

    /**
     * The same id updates the species record in place. A different id moves every annotation from
     * the old species to the new one and deletes the old species.
     */
    public void updateSpecies(Species oldSpecies, Species newSpecies) throws IOException, AccessException, UpdateException {
        Transactor transactor = dataAccess.getTransactor();
        if (oldSpecies.getId() == newSpecies.getId()) {
            transactor.updateSpecies(newSpecies);
        } else {
            replaceSpecies(transactor, oldSpecies, newSpecies);
        }
        fireSpeciesUpdated(oldSpecies, newSpecies);
    }

    public void deleteSpecies(long speciesId) throws IOException, AccessException, UpdateException {
        // check to see that the species isn't used by any recordings...
        Species species = getSpecies(speciesId);
        // An unknown id does nothing. The usage check searches by species id only, since a null
        // expression disables description matching.
        if (species != null) {
            if (getRecordings(species, null, false).length != 0) {
                throw new ReferenceFoundException("Species in use");
            }
            Transactor transactor = dataAccess.getTransactor();
            transactor.deleteSpecies(speciesId);

            Resources.log(species.getDescription() + " " + species.getId() + " deleted.");

            fireSpeciesDeleted(species);
        }
    }

    /**
     * Annotations are reassigned before the old species is deleted, so no annotation is left
     * pointing at a removed id.
     */
    protected void replaceSpecies(Transactor transactor, SpeciesData oldSpecies, SpeciesData newSpecies) throws IOException, AccessException, UpdateException {
        AnnotationData[] annotations = dataAccess.getAnnotationData(new SpeciesAnnotationFilter(oldSpecies));
        for (int i=0;i<annotations.length;++i) {
            AnnotationData annotation = annotations[i];
            annotation.setSpeciesId(newSpecies.getId());
            transactor.updateAnnotation(annotation);
        }
        transactor.deleteSpecies(oldSpecies.getId());
    }

    /**
     * When no bin directory is configured, a dummy uploader is used. The uploader is started
     * before it is returned, so callers get a running task.
     */
    public Uploader uploadRecordings(UploadListener listener) {
        File dlldir = getDllDir();
        Uploader uploader = (dlldir == null ?
                                new DummyUploader(listener) :
                                new JniUploader(dlldir, listener, dataAccess));
        uploader.start();
        return uploader;
    }

    public Downloader downloadFirmware(DownloadListener listener) {
        File dlldir = getDllDir();
        Downloader downloader = (dlldir == null ?
                                    new DummyDownloader(listener) :
                                    new JniDownloader(dlldir, listener));
        downloader.start();
        return downloader;
    }

    public Downloader downloadFirmware(InputStream in, DownloadListener listener) {
        File dlldir = getDllDir();
        Downloader downloader = (dlldir == null ?
                                    new DummyDownloader(listener) :
                                    new JniDownloader(dlldir, in, listener));
        downloader.start();
        return downloader;
    }

    /**
     * Starts the download right away and returns the running downloader.
     */
    public WebDownloader webdownload(WebDownloadListener listener, String magicnumber, int serialnum) {
        WebDownloader wdl = new WebDownloader(listener, magicnumber, serialnum);
        wdl.start();
        return wdl;
    }

    /**
     * Both timeouts are multiplied by 600 (60*10) before being sent, and getQuabevikState divides
     * by the same factor, so a value of 5 is sent as 3000 and reads back as 5. The device is
     * closed in every case.
     */
    public void setQuabevik1Prefs(int loopDuration,
                                  int loopTimeout,
                                  int inactivityTimeout,
                                  int notesRate,
                                  int songRate,
                                  int recordingControl,
                                  int inputMonitorMode,
                                  int windFilterMode,
                                  int songButtonMode,
                                  int dualPressMode
                                  ) throws UpdateException {
        // Fails with an UpdateException unless the connected device is a Quabevik.
        BaseQuabevik rb = BaseQuabevik.getQuabevik();
        if (rb != null && rb instanceof Quabevik) {
            try {
                RB1State st = (RB1State)rb.getState();
                st.setPrefs(loopDuration,
                            loopTimeout*60*10,
                            inactivityTimeout*60*10,
                            notesRate,
                            songRate,
                            recordingControl,
                            inputMonitorMode,
                            windFilterMode,
                            songButtonMode,
                            dualPressMode);
                rb.setState(st);
            } catch (IOException e) {
                Resources.logStackTrace(e);
                throw new UpdateException(Resources.getInstance().getString("PrefsDialog.Error.SetState"));
            } finally {
                rb.close();
            }
        } else {
            throw new UpdateException(Resources.getInstance().getString("PrefsDialog.Error.NoQuabevik"));
        }
    }

    /**
     * The inactivity timeout is multiplied by 60 and read back divided by 60. Exactly four
     * recording controls are built, so rcs needs at least four entries.
     */
    public void setQuabevik2Prefs(int loopDuration,
                                   int inactivityTimeout,
                                   int songButtonMode,
                                   int intspkr,
                                   int autospkrswitch,
                                   RecModeCtrl[] rcs) throws UpdateException {
        BaseQuabevik rb = BaseQuabevik.getQuabevik();
        if (rb != null && rb instanceof Quabevik2) {
            try {
                RB2State st = (RB2State)rb.getState();
                st.setPrerecDuration((short)loopDuration);
                st.setInactivityTimeout(60*inactivityTimeout);
                st.setSongButtonControls(songButtonMode);
                st.setInternalSpeaker(intspkr);
                st.setAutoSpeakerSwitch(autospkrswitch);
                RecCtrl[] rbrcs = new RecCtrl[4];
                for (int i=0;i<4;++i) {
                    RecModeCtrl rc = rcs[i];
                    rbrcs[i] = new RecCtrl((short)rc.rate,
                                            (short)rc.gain,
                                            rc.enabled,
                                            rc.AGC,
                                            rc.manualGain,
                                            rc.micbias,
                                            rc.inputMonitorMode,
                                            rc.windFilterMode);
                }
                st.setRecCtrls(rbrcs);
                rb.setState(st);
            } catch (IOException e) {
                Resources.logStackTrace(e);
                throw new UpdateException(Resources.getInstance().getString("PrefsDialog.Error.SetState"));
            } finally {
                rb.close();
            }
        } else {
            throw new UpdateException(Resources.getInstance().getString("PrefsDialog.Error.NoQuabevik"));
        }
    }

    /**
     * Returns the device settings as a data.lang state, scaling the timeouts back the way the
     * prefs setters scaled them. Any device that is not a Quabevik is read as an RB2 device with
     * four recording controls. The device is always closed afterwards.
     */
    public QuabevikState getQuabevikState() throws AccessException {
        BaseQuabevik rb = BaseQuabevik.getQuabevik();
        if (rb != null) {
            try {
                if (rb instanceof Quabevik) {
                    RB1State s = (RB1State)rb.getState();
                    // The fully qualified name separates this data.lang state class from the jni
                    // RB1State imported above.
                    return new com.welmelix.quabevik.data.lang.RB1State(s.getPrerecDuration(),
                                        s.getPrerecTimeout()/(60*10),
                                        s.getInactivityTimeout()/(60*10),
                                        s.getSoftwareRev(),
                                        s.getNotesCompressionRate(),
                                        s.getSongCompressionRate(),
                                        s.getRecordingControl(),
                                        s.getInputMonitorMode(),
                                        s.getWindNoiseFilterEnabled(),
                                        s.getSongButtonControlMode(),
                                        s.getTwoButtonPressMode());
                } else {
                    RB2State s = (RB2State)rb.getState();
                    RecModeCtrl[] rcs = new RecModeCtrl[4];
                    RecCtrl rbrc[] = s.getRecCtrls();
                    for (int i=0;i<4;++i) {
                        RecCtrl rbrc1 = rbrc[i];
                        rcs[i] = new RecModeCtrl(rbrc1.getEnabled(),
                                                 rbrc1.getMonitor(),
                                                 rbrc1.getAgc(),
                                                 rbrc1.getManualgain(),
                                                 rbrc1.getWind(),
                                                 rbrc1.getMicbias(),
                                                 rbrc1.getGain(),
                                                 rbrc1.getFormat());
                    }
                    return new com.welmelix.quabevik.data.lang.RB2State(s.getPrerecDuration(),
                                        s.getInactivityTimeout()/60,
                                        s.getSoftwareRev(),
                                        s.getSongButtonControls(),
                                        s.getInternalSpeaker(),
                                        s.getAutoSpeakerSwitch(),
                                        rcs);
                }
            } catch (IOException e) {
                Resources.logStackTrace(e);
                throw new AccessException(Resources.getInstance().getString("PrefsDialog.Error.GetState"));
            } finally {
                rb.close();
            }
        } else {
            throw new AccessException(Resources.getInstance().getString("PrefsDialog.Error.NoQuabevik"));
        }
    }

    /**
     * Read from the downloaded version properties, defaulting to "0.0.0" when missing.
     */
    public Version getLatestGuiVersion() {
        String guiVersion = Resources.getInstance().getGuiVersionProperty("version", "0.0.0");
        return new Version(guiVersion);
    }

    /**
     * Reads rb2Version.txt when no device is connected or the device is a Quabevik2, and
     * rbVersion.txt otherwise. Any failure, including a missing file, returns version "0".
     */
    public Version getLatestFirmwareVersion() {
        BaseQuabevik rb = BaseQuabevik.getQuabevik();
        File f = new File(Resources.getInstance().getEtcDir(), (rb == null || rb instanceof Quabevik2 ? "rb2Version.txt" : "rbVersion.txt"));
        try {
            Properties p = new Properties();
            p.load(new FileInputStream(f));
            return new Version(p.getProperty("version"));
        } catch (Exception e) {
            return new Version("0");
        }
    }

    protected File getDllDir() {
        return Resources.getInstance().getBinDir();
    }

    /**
     * Enabling adds the sync listener only when BWPiSynchAnnotations is set (default false).
     * Disabling always removes it.
     */
    public void enableBWPi(boolean enabled) {
        if (enabled) {
            if (Resources.getInstance().isSet("BWPiSynchAnnotations", false)) {
                addModelListener(BWPiModelListener.getInstance(this));
            }
        } else {
            removeModelListener(BWPiModelListener.getInstance(this));
        }
    }

    // ----------------------
    // Listeners
    // ----------------------

    public void addModelListener(ModelListener listener) {
        // Adding a listener that is already registered does nothing, so enableBWPi can be called
        // repeatedly.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeModelListener(ModelListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Like most fire methods here, this iterates the live list while holding its lock, so other
     * threads' add and remove calls wait until every listener has returned.
     */
    protected void fireLocationAdded(LocationData data) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.locationAdded(data);
            }
        }
    }

    protected void fireLocationUpdated(LocationData data) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.locationUpdated(data);
            }
        }
    }

    protected void fireLocationDeleted(LocationData data) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.locationDeleted(data);
            }
        }
    }

    protected void fireSpeciesUpdated(Species oldSpecies, Species newSpecies) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.speciesUpdated(oldSpecies, newSpecies);
            }
        }
    }

    protected void fireSpeciesAdded(Species species) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.speciesAdded(species);
            }
        }
    }

    protected void fireSpeciesDeleted(Species species) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.speciesDeleted(species);
            }
        }
    }

    protected void fireLocationRefined(VisitData visit, LocationData newLocation, LocationData oldLocation) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.locationRefined(visit, newLocation, oldLocation);
            }
        }
    }

    protected void fireVisitInfoModified(Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.visitInfoModified(visit);
            }
        }
    }

    protected void fireVisitSplit(Visit visit, Visit newVisit) {
        synchronized (listeners) {
            // Iterates a copy, so a listener may add or remove listeners during this callback
            // without disturbing the loop.
            List klone = clone(listeners);
            Iterator i = klone.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.visitSplit(visit, newVisit);
            }
        }
    }

    protected void fireVisitDeleted(Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.visitDeleted(visit);
            }
        }
    }

    protected void fireVisitMerged(Visit merged, Visit deleted) {
        synchronized (listeners) {
            // Iterates a copy for the same reason as fireVisitSplit.
            List klone = clone(listeners);
            Iterator i = klone.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.visitMerged(merged, deleted);
            }
        }
    }

    protected void fireVisitAdded(Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.visitAdded(visit);
            }
        }
    }

    protected void fireRecordingDeleted(long recordingId, Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.recordingDeleted(recordingId, visit);
            }
        }
    }

    protected void fireRecordingAnnotated(Visit visit, Recording recording) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.recordingAnnotated(visit, recording);
            }
        }
    }

    protected void fireRecordingTimesReset(Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.recordingTimesReset(visit);
            }
        }
    }

    protected void fireRecordingAdded(Recording recording, Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.recordingAdded(recording, visit);
            }
        }
    }

    protected void fireRecordingSplit(Recording splitRecording, Recording newRecording, Visit visit) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.recordingSplit(splitRecording, newRecording, visit);
            }
        }
    }

    /**
     * Public so another model, as in importVisits, can tell this model's listeners about changes,
     * for example an ImportModelChanges.
     */
    public void fireModelChanged(ModelChanges modelChanges) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.modelChanged(modelChanges);
            }
        }
    }

    protected void fireNewerGuiVersionExists(Version version) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.newerGuiVersionExists(version);
            }
        }
    }

    protected void fireVersionUpToDate(Version version) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.versionUpToDate(version);
            }
        }
    }

    protected void fireNewAlerts(int maxAlertAcknowledged, int latestAlert) {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.newAlerts(maxAlertAcknowledged, latestAlert);
            }
        }
    }

    protected void fireNoNewAlerts() {
        synchronized (listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ModelListener listener = (ModelListener)i.next();
                listener.noNewAlerts();
            }
        }
    }

    // ----------------------
    // Version file
    // ----------------------

    public void checkVersion() {
        // A user-triggered check: forces a fresh download and reports up-to-date as well as newer
        // versions, without alerts.
        checkVersionFile(true, true, false);
    }

    /**
     * Forces a fresh download and reports alerts only, including a "no new alerts" event.
     */
    public void checkAlerts() {
        checkVersionFile(true, false, true);
    }

    /**
     * Runs on a new thread, so callers never wait for the network. Results arrive only as listener
     * events.
     */
    protected void checkVersionFile(boolean forceDownload, boolean checkVersion, boolean showAlerts) {
        VersionFileTaskRunner tr = new VersionFileTaskRunner(forceDownload, checkVersion, showAlerts);
        tr.start();
    }

    /**
     * Downloads first, then checks the version, then alerts. Both checks read properties from the
     * files the download unpacked.
     */
    private class VersionFileTaskRunner extends Thread {
        protected boolean forceDownload;
        protected boolean checkVersion;
        protected boolean showAlerts;
        public VersionFileTaskRunner(boolean forceDownload, boolean checkVersion, boolean showAlerts) {
            this.forceDownload = forceDownload;
            this.checkVersion = checkVersion;
            this.showAlerts = showAlerts;
        }

        @Override
        public void run() {
            downloadVersionFile(forceDownload);
            doVersionCheck(forceDownload, checkVersion);
            doAlertsCheck(forceDownload, showAlerts);
        }
    }

    /**
     * Forced mode always fetches the version file, and otherwise it is fetched only when newer.
     * The archive is then unzipped into the etc directory. IO errors are only logged, so the
     * checks that follow use whatever files are already there.
     */
    protected void downloadVersionFile(boolean forceDownload) {
        Resources.log("DataAccessBridge.downloadVersionFile forceDownload=" + forceDownload);
        Resources resources = Resources.getInstance();
        File etc = resources.getEtcDir();
        etc.mkdirs();
        Resources.log("Using base uri for updates: " + resources.getString("Resource.Releases.BaseURI"));

        try {
            if (forceDownload) {
                IOUtil.cache(resources.getString("Resource.Releases.BaseURI"), resources.getVersionFile(), etc.getAbsolutePath());
            } else {
                IOUtil.cacheIfNewer(resources.getString("Resource.Releases.BaseURI"), resources.getVersionFile(), etc.getAbsolutePath());
            }

            IOUtil.unzip(new File(etc, resources.getVersionFile()));
        } catch (IOException e) {
            Resources.log("ERROR retrieving version file from: " + resources.getString("Resource.Releases.BaseURI"));
            Resources.logStackTrace(e);
        }
    }

    /**
     * A non-forced check waits one second first, and an interrupt just ends the wait early. A
     * later GUI version fires newerGuiVersionExists, and "up to date" is reported only when
     * forced.
     */
    protected void doVersionCheck(boolean forceDownload, boolean checkVersion) {
        Resources.log("DataAccessBridge.doVersionCheck forceDownload=" + forceDownload + " checkVersion=" + checkVersion);
        if (checkVersion) {
            try {
                if (!forceDownload) {
                    Thread.currentThread();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {}

            Version latestGui = getLatestGuiVersion();
            Version currentGui = new Version(Resources.getInstance().getVersion());
            Resources.log("Latest GUI: " + latestGui + " current GUI: " + currentGui);
            Resources.log("Latest Firmware:  " + getLatestFirmwareVersion());

            if (latestGui.laterThan(currentGui)) {
                fireNewerGuiVersionExists(latestGui);
            } else if (forceDownload) {
                fireVersionUpToDate(latestGui);
            }
        }
    }

    /**
     * Example: an acknowledged maximum of 3 and a latest alert of 5 fire newAlerts(3, 5). Equal
     * values fire noNewAlerts, and only when forced.
     */
    protected void doAlertsCheck(boolean forceDownload, boolean showAlerts) {
        Resources.log("DataAccessBridge.doAlertsCheck forceDownload=" + forceDownload + " showAlerts=" + showAlerts);
        if (showAlerts) {
            int maxAcknowledged = Integer.parseInt(Resources.getInstance().getUIProperty("MaxAlertAck", "0"));
            int latestAlert = Integer.parseInt(Resources.getInstance().getGuiVersionProperty("latest.alert", "0"));
            Resources.log("DataAccessBridge.doAlertsCheck maxViewed=" + maxAcknowledged + " latestAlert=" + latestAlert);

            if (latestAlert > maxAcknowledged) {
                fireNewAlerts(maxAcknowledged, latestAlert);
            } else if (forceDownload) {
                fireNoNewAlerts();
            }
        }
    }

    // ----------------------
    // Debugging
    // ----------------------

    protected void fixdb() {
        // These DBFix passes run at every primary startup, before change tracking is enabled.
        DBFix.fixDate(dataAccess, this);
        DBFix.fixTimeZone(dataAccess);
        DBFix.fixSpecies(dataAccess);
        DBFix.fixKent(dataAccess);
        DBFix.fixLocations(dataAccess);
    }

    /**
     * Dumps every table through each record's toString when the PrintDB setting is on. Any failure
     * is logged and ends the dump.
     */
    public void printdb() {
        try {
            VisitData[] visits = dataAccess.getVisitData();
            print("Visits", visits);

            LocationData[] locations = dataAccess.getLocationData();
            print("Locations", locations);

            RecordingData[] recordings = dataAccess.getRecordingData();
            print("Recordings", recordings);

            AnnotationData[] annotations = dataAccess.getAnnotationData();
            print("Annotations", annotations);

            ObserverData[] observers = dataAccess.getObserverData();
            print("Observers", observers);

            WeatherData[] weathers = dataAccess.getWeatherData();
            print("Weathers", weathers);

            SpeciesData[] species = dataAccess.getSpeciesData();
            print("Species", species);
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

    /**
     * Logs a header with the record count, each record on its own line, then blank lines.
     */
    protected void print(String what, DataObject[] obs) {
        Resources.log("---------- " + what + "(" + obs.length + ") -----------");
        for (int i=0;i<obs.length;++i) {
            Resources.log(obs[i].toString());
        }
        Resources.log("\n\n");
    }

    /**
     * Walks the tree depth first, logging the indentation (three spaces per level) and the
     * location as separate log entries.
     */
    protected void printWorld(Location world) {
        if (world != null) {
            Enumeration en = world.depthFirstEnumeration();
            while (en.hasMoreElements()) {
                Location l = (Location)en.nextElement();
                Resources.log(SPACES.substring(SPACES.length()-(l.getLevel()*3)));
                Resources.log(l.toString());
            }
        }
    }

    /**
     * Two nulls count as unequal here, unlike the usual null-safe equality.
     */
    private static final boolean nullEquals(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return false;
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * A shallow copy: the same listener objects in a new list.
     */
    private static final List clone(List l) {
        List klone = new ArrayList();
        for (int i=0;i<l.size();++i) {
            klone.add(l.get(i));
        }
        return klone;
    }

    /**
     * Opens the default database as a primary model, with the full startup, then imports the BWPi
     * species list without a listener.
     */
    public static final void main(String[] args) {
        try {
            DataModel m = new DataAccessBridge();
            m.importBwpiSpecies(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
