/*
 * Declares what the display and editing layer can ask of the data. Queries return UI-level Visit,
 * Species, Location and Recording objects, and updates are keyed by numeric ids. It also covers
 * audio access, import, export, backup and restore, device transfers and preferences, and listener
 * registration for change notification. Query methods declare AccessException and IOException, and
 * most update methods add UpdateException, so callers must handle all three.
 */
package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.AudioData;
import com.welmelix.quabevik.data.lang.RecModeCtrl;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.QuabevikState;
import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.VisitRecording;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.DateRange;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** The interface into the data display and editing layer.
 */
public interface DataModel {  
  /**
   * Integer codes sharing a SPECIES_ prefix; getSightedSpecies is the only method here that takes
   * an int type selector.
   */
  public static final int SPECIES_ALL  = 0;
  public static final int SPECIES_USER = 1;
  public static final int SPECIES_BWPI = 2;
  
  public void shutdown() throws IOException;
  public void rollback() throws IOException, AccessException, UpdateException;
  /**
   * Declared beside hasUncomittedChanges and getUncommitedChanges, which report pending state as a
   * boolean and as a ModelChanges value.
   */
  public void save() throws IOException, AccessException, UpdateException;
  
  public boolean hasUncomittedChanges();
  public ModelChanges getUncommitedChanges();
  
  /**
   * Returns a second model and may throw IOException; importVisits takes another DataModel as its
   * source, so two models can be held at once.
   */
  public DataModel newInstance() throws IOException;

  /**
   * Settings are read and written as plain strings keyed by name; SETTING_BWPI_SPECIES_IMPORTED
   * below holds one name with the SETTING_ prefix.
   */
  public String getSetting(String name) throws AccessException, IOException;
  public void updateSetting(String name, String value) throws UpdateException, IOException;
  
  /**
   * The getVisits overloads select visits by location, a single date, several dates, a date range,
   * or location combined with a date or range; each returns an array.
   */
  public Visit[] getVisits(Location L, CalendarDate d) throws AccessException, IOException;
  public Visit[] getVisits(Location L, DateRange r) throws AccessException, IOException;
  public Visit[] getVisits(DateRange r) throws AccessException, IOException;
  public Visit[] getVisits(CalendarDate[] d) throws AccessException, IOException;
  public Visit[] getVisits(CalendarDate d) throws AccessException, IOException;
  public Visit[] getVisits(Location L) throws AccessException, IOException;
  public Visit[] getVisitsForSpecies(long speciesId) throws AccessException, IOException;
  public Visit getVisit(long visitId) throws AccessException, IOException;
  public Visit getDefaultVisit() throws AccessException, IOException;

  public Species[] getSpecies() throws AccessException, IOException;
  public Species[] getUserDefinedSpecies() throws AccessException, IOException;
  public Species getSpecies(long id) throws AccessException, IOException;
  
  public Species[] getSightedSpecies(int type) throws AccessException, IOException;

  public CalendarDate[] getVisitDates() throws AccessException, IOException;
  public CalendarDate[] getSurroundingDates(CalendarDate d, int months) throws AccessException, IOException;

  public Location getWorld() throws AccessException, IOException;
  
  public Location getVisitedWorld() throws AccessException, IOException;
  
  public Location[] getChildren(Location l) throws AccessException, IOException;
  public Location[] getSiblings(Location L) throws AccessException, IOException;
  public Location getLocation(long locid) throws AccessException, IOException;
  public String getLocationPath(long locid, boolean forReporting) throws AccessException, IOException;


  public Recording getRecording(long id) throws AccessException, IOException;
  
  public VisitRecording[] getRecordings(Species species, String xenoSongId, 
                                        boolean sortBySongType) 
          throws AccessException, IOException;
              
  public Player getPlayer(long recordingId) throws AccessException, IOException;
  
  /**
   * Audio is addressed by recording id; getAudioData and addAudio also take a long offset, and
   * addAudio takes the bytes to store there.
   */
  public InputStream getInputStream(long recordingId) throws AccessException, IOException;
  
  public AudioData getAudioData(long recordingId, long offset) throws AccessException, IOException;
  
  public int countFrames(long recordingId) throws AccessException, IOException;
  
  public long getNextAudioId() throws IOException, UpdateException, AccessException;
  
  public void addAudio(long recordingId, long offset, byte[] data) throws IOException, UpdateException, AccessException;
  
  public void updateAudioId(long oldRecordingId, long newRecordingId) throws IOException, UpdateException, AccessException;
  
  
  public void importLocations(String csvLocationDataLines) throws IOException,  UpdateException, AccessException;
  public void importBwpiSpecies(Species[] species, ImportListener lis) throws IOException,  UpdateException, AccessException;
  public void importBwpiSpecies(ImportListener lis) throws IOException,  UpdateException, AccessException;

  /**
   * Keeping the key text in one constant lets every reader and writer use the same string.
   */
  public static final String SETTING_BWPI_SPECIES_IMPORTED = "BWPiSpeciesImported";
  
  // Exports
  public void exportRecording(File exportDir, long recordingId, boolean includeAudio) throws IOException, AccessException;
  /**
   * DataDriver calls this with an export directory, a visit id widened from int, export options
   * and a listener.
   */
  public void exportVisit(File exportDir, long visitId, ExportOptions opt, ExportListener lis) throws IOException, AccessException;
  // Importing
  public void importVisits(DataModel importFrom, Visit[] visitsToImport, VisitImportListener lis) throws IOException,  UpdateException;
  public void backup(File destFolder) throws IOException, AccessException, UpdateException;
  public void restore(File sourceFolder) throws IOException, AccessException, UpdateException;
  
  // Updates
  public long addLocation(long parentId, String description) throws IOException, AccessException, UpdateException;
  public void updateLocation(long id, String description) throws IOException, AccessException, UpdateException;
  public void deleteLocation(long id) throws IOException, AccessException, UpdateException;
  public void refineLocation(long oldId, long newId) throws IOException, AccessException, UpdateException;
  
  public static final long WORLD_ID = 2; // All locations have this id as an ancestor
  /**
   * DBFix.fixTimeZone moves visits whose location id resolves to nothing onto this id.
   */
  public static final long HOME_PATCH_ID = 3; // Default place to put "home" visits
  public static final long MAX_INSTALLED_LOCATION_ID = 423;
  
  public void updateVisitInfo(long visitId, Location location, 
                              String visitTitle, String visitNotes, 
                              String visitField) throws IOException, AccessException, UpdateException;
  
  public void updateVisitLocation(long id, long locationId) throws IOException, AccessException, UpdateException;

  public long addVisit(VisitData visit) throws IOException, AccessException, UpdateException;
  /**
   * Visits can be added from a filled VisitData or from a parent Visit plus location and text
   * fields; both return the new visit's long id.
   */
  public long addVisit(Visit parentVisit, Location location, String title, String notes, String field) 
      throws IOException, AccessException, UpdateException;
  public void splitVisit(long parentId, long newId, long firstNewRecording, long firstRemainingRecording) throws IOException, AccessException, UpdateException;
  /**
   * deleteVisit is the only update here that also declares ModelWarning, so callers must handle it
   * separately.
   */
  public void deleteVisit(long visitId, boolean deleteRecordings) throws IOException, AccessException, UpdateException, ModelWarning;
  public void mergeVisit(long receiverVisitId, long donorVisitId) throws IOException, AccessException, UpdateException;
  
  public void deleteRecording(long visitId, long recordingId) throws IOException, AccessException, UpdateException;
  public void splitRecording(long visitId, long firstNewRecordingId, long splitStartTime) throws IOException, AccessException, UpdateException;
  public long addRecording(long visitId, RecordingData newRecordingData) throws IOException, AccessException, UpdateException;
  public long addRecording(long visitId, RecordingData newRecordingData, boolean resetTimes) throws IOException, AccessException, UpdateException;
  public void updateAnnotations(long visitId, long recordingId, Annotation[] annos) throws IOException, AccessException, UpdateException;
  public void resetRecordingTimes(long parentId, long firstId) throws IOException, AccessException, UpdateException;
  
  public long addSpecies(String description, boolean userDefined) throws IOException, AccessException, UpdateException;
  public void updateWeather(long id, String weather) throws IOException, AccessException, UpdateException;
  public void updateSpecies(Species oldSpecies, Species newSpecies) throws IOException, AccessException, UpdateException;
  public void deleteSpecies(long id) throws IOException, AccessException, UpdateException;

  // Quabevik device access
  public Uploader uploadRecordings(UploadListener lis);
  /**
   * Returns a Downloader, whose work begins only when start is called, as DummyDownloader shows.
   */
  public Downloader downloadFirmware(DownloadListener lis);
  public Downloader downloadFirmware(InputStream is, DownloadListener lis);
  public WebDownloader webdownload(WebDownloadListener lis, String host, int port);
  public QuabevikState getQuabevikState() throws AccessException;
  
  /**
   * Device preferences are passed as separate ints; setQuabevik2Prefs also takes an array of
   * RecModeCtrl.
   */
  public void setQuabevik1Prefs(int cameraMicGain, int auxGain, int gain, 
          int volume, int rec, int hib, int live, int bootMode, int autoDelete, 
          int shutdown) throws UpdateException;
  public void setQuabevik2Prefs(int rec, int time1, int time2, int time3,
          int hib, RecModeCtrl [] modes) throws UpdateException;
  public Version getLatestGuiVersion();
  public Version getLatestFirmwareVersion();
  public void enableBWPi(boolean enabled);
  public boolean isBWPiSpeciesImported();
  public void checkVersion();
  public void checkAlerts();
  
  // Events for UI
  public void addModelListener(ModelListener lis);
  public void removeModelListener(ModelListener lis);
  /**
   * Takes a ModelChanges value, the same type getUncommitedChanges returns.
   */
  public void fireModelChanged(ModelChanges changes);
}
