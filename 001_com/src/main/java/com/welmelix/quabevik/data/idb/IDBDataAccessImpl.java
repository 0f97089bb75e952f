/*
 * Implements DataAccess on top of one DorsaVo database handle, which each entity lookup, player,
 * stream and writer method passes on to static helpers such as VisitAccessImpl.get. init opens the
 * handle and a matching transactor, and release drops both; before init or after release both
 * fields are null, and every delegate receives a null database. Reads come in two forms: Access
 * objects straight from the helpers, and Data objects made by wrapping each Access in its DataImpl
 * class through the toData overloads. When the database file is absent, createDb builds it, seeds
 * the ID counter, imports default locations and closes it, and init then reopens it.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.AnnotationFilter;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.access.ImportUtil;
import com.welmelix.quabevik.data.access.LocationFilter;
import com.welmelix.quabevik.data.access.ObserverFilter;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.data.access.RecordingFilter;
import com.welmelix.quabevik.data.access.SpeciesFilter;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.access.WavWriter;
import com.welmelix.quabevik.data.access.WeatherFilter;
import com.welmelix.quabevik.data.lang.AnnotationAccess;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AnnotationDataImpl;
import com.welmelix.quabevik.data.lang.AudioAccess;
import com.welmelix.quabevik.data.lang.AudioData;
import com.welmelix.quabevik.data.lang.AudioDataImpl;
import com.welmelix.quabevik.data.lang.LocationAccess;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.LocationDataImpl;
import com.welmelix.quabevik.data.lang.ObserverAccess;
import com.welmelix.quabevik.data.lang.ObserverData;
import com.welmelix.quabevik.data.lang.ObserverDataImpl;
import com.welmelix.quabevik.data.lang.RecordingAccess;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.SpeciesAccess;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.SpeciesDataImpl;
import com.welmelix.quabevik.data.lang.VisitAccess;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.VisitDataImpl;
import com.welmelix.quabevik.data.lang.Waveform;
import com.welmelix.quabevik.data.lang.WeatherAccess;
import com.welmelix.quabevik.data.lang.WeatherData;
import com.welmelix.quabevik.data.lang.WeatherDataImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IDBDataAccessImpl implements DataAccess {

	/**
	 * Static, so every instance shares this one monitor for opening, closing and creating the
	 * database, while db and transactor below belong to each instance.
	 */
	private static Object lock = new Object();
	/**
	 * Null until init opens the database and again after release; the lookup methods pass it on
	 * without checking it.
	 */
	private DorsaVo db;
	/**
	 * Built together with db in init(File) and cleared in release; this is the object
	 * getTransactor hands out.
	 */
	private Transactor transactor;

	
	/**
	 * Gets the database file from Resources, creates it when missing, then opens it. createDb
	 * closes the handle it made, so the second step is what leaves this instance with an open db
	 * and a transactor.
	 */
	public void init () throws IOException {
		File dbdat = Resources.getInstance().getDbFile();
		if ( !dbdat.exists() ) {
			createDb(dbdat);
		}
		init(dbdat);
	}
	
	/**
	 * Opens the file only if this instance has no handle yet, so repeated calls do nothing until
	 * release clears db. Holding the static lock keeps a concurrent release or createDb from
	 * interleaving with the open.
	 */
	public void init (File dbdat) throws IOException {
		synchronized(lock) {
			if ( db == null ) {
				Resources.log("Opening IDB " + dbdat.getAbsolutePath());
				db = DorsaVo.open(dbdat.getAbsolutePath(), true);
				transactor = new IDBTransactorImpl(db);				
			} 
		}
	}
	
	/**
	 * Closes the database and releases the transactor, setting both to null so a later init(File)
	 * opens afresh. Each step checks for null first, so calling this twice, or before init, only
	 * logs.
	 */
	public void release () throws IOException {
		synchronized(lock) {
			Resources.log("Closing IDB");
			if ( db != null ) {
				db.close();
			}
			db=null;
			if ( transactor != null ) {
				transactor.release();
			}
			transactor=null;				
		}
	}

	/**
	 * Returns null before init and after release.
	 */
	public Transactor getTransactor() {
		return transactor;
	}
	
	/**
	 * Delegates to SettingAccessImpl with the current handle; the ticket setting read this way is
	 * the same counter that BaseAccessImpl.nextId advances.
	 */
	public long getSetting (String id, long def) throws IOException {
		return SettingAccessImpl.getLongSetting( id, def, db);
	}

	public String getSetting (String id, String def) throws IOException {
		return SettingAccessImpl.getStringSetting(id, def, db);
	}

	/**
	 * Returns whatever VisitAccessImpl.get yields for the ID; the Data variant below turns a null
	 * result into a null VisitData instead of throwing.
	 */
	public VisitAccess getVisitAccess (long id) throws AccessException, IOException {
		return VisitAccessImpl.get(id, db);
	}

	public VisitData getVisitData (long id) throws AccessException, IOException {
		return toData(getVisitAccess(id));
	}

	/**
	 * The unfiltered and filtered array forms delegate the same way; their Data variants map each
	 * element through toData, keeping length and order, and turn a null array into an empty one.
	 */
	public VisitAccess[] getVisitAccess () throws AccessException, IOException {
		return VisitAccessImpl.get(db);
	}

	public VisitData[] getVisitData () throws AccessException, IOException {
		return toData(getVisitAccess());
	}

	public VisitAccess[] getVisitAccess (VisitFilter filter) throws AccessException, IOException {
		return VisitAccessImpl.get(filter, db);
	}

	public VisitData[] getVisitData (VisitFilter filter) throws AccessException, IOException {
		return toData(getVisitAccess(filter));
	}

	/**
	 * The location, recording, annotation, observer, weather and species methods below follow the
	 * same three shapes as the visit methods: by ID, all, and filtered, each in an Access form and
	 * a Data form.
	 */
	public LocationAccess getLocationAccess (long id) throws AccessException, IOException {
		return LocationAccessImpl.get(id, db);
	}

	public LocationData getLocationData (long id) throws AccessException, IOException {
		return toData(getLocationAccess(id));
	}

	public LocationAccess[] getLocationAccess () throws AccessException, IOException {
		return LocationAccessImpl.get(db);
	}

	public LocationData[] getLocationData () throws AccessException, IOException {
		return toData(getLocationAccess());
	}

	public LocationAccess[] getLocationAccess (LocationFilter filter) throws AccessException, IOException {
		return LocationAccessImpl.get(filter, db);
	}

	public LocationData[] getLocationData (LocationFilter filter) throws AccessException, IOException {
		return toData(getLocationAccess(filter));
	}

	public RecordingAccess getRecordingAccess (long id) throws AccessException, IOException {
		return RecordingAccessImpl.get(id, db);
	}

	public RecordingData getRecordingData (long id) throws AccessException, IOException {
		return toData(getRecordingAccess(id));
	}

	public RecordingAccess[] getRecordingAccess () throws AccessException, IOException {
		return RecordingAccessImpl.get(db);
	}

	public RecordingData[] getRecordingData () throws AccessException, IOException {
		return toData(getRecordingAccess());
	}

	public RecordingAccess[] getRecordingAccess (RecordingFilter filter) throws AccessException, IOException {
		return RecordingAccessImpl.get(filter, db);
	}

	public RecordingData[] getRecordingData (RecordingFilter filter) throws AccessException, IOException {
		return toData(getRecordingAccess(filter));
	}

	public AnnotationAccess getAnnotationAccess (long id) throws AccessException, IOException {
		return AnnotationAccessImpl.get(id, db);
	}

	public AnnotationData getAnnotationData (long id) throws AccessException, IOException {
		return toData(getAnnotationAccess(id));
	}

	public AnnotationAccess[] getAnnotationAccess () throws AccessException, IOException {
		return AnnotationAccessImpl.get(db);
	}

	public AnnotationData[] getAnnotationData () throws AccessException, IOException {
		return toData(getAnnotationAccess());
	}

	public AnnotationAccess[] getAnnotationAccess (AnnotationFilter filter) throws AccessException, IOException {
		return AnnotationAccessImpl.get(filter, db);
	}

	public AnnotationData[] getAnnotationData (AnnotationFilter filter) throws AccessException, IOException {
		return toData(getAnnotationAccess(filter));
	}

	public ObserverAccess getObserverAccess (long id) throws AccessException, IOException {
		return ObserverAccessImpl.get(id, db);
	}

	public ObserverData getObserverData (long id) throws AccessException, IOException {
		return toData(getObserverAccess(id));
	}

	public ObserverAccess[] getObserverAccess () throws AccessException, IOException {
		return ObserverAccessImpl.get(db);
	}

	public ObserverData[] getObserverData () throws AccessException, IOException {
		return toData(getObserverAccess());
	}

	public ObserverAccess[] getObserverAccess (ObserverFilter filter) throws AccessException, IOException {
		return ObserverAccessImpl.get(filter, db);
	}

	public ObserverData[] getObserverData (ObserverFilter filter) throws AccessException, IOException {
		return toData(getObserverAccess(filter));
	}

	public WeatherAccess getWeatherAccess (long id) throws AccessException, IOException {
		return WeatherAccessImpl.get(id, db);
	}

	public WeatherData getWeatherData (long id) throws AccessException, IOException {
		return toData(getWeatherAccess(id));
	}

	public WeatherAccess[] getWeatherAccess () throws AccessException, IOException {
		return WeatherAccessImpl.get(db);
	}

	public WeatherData[] getWeatherData () throws AccessException, IOException {
		return toData(getWeatherAccess());
	}

	public WeatherAccess[] getWeatherAccess (WeatherFilter filter) throws AccessException, IOException {
		return WeatherAccessImpl.get(filter, db);
	}

	public WeatherData[] getWeatherData (WeatherFilter filter) throws AccessException, IOException {
		return toData(getWeatherAccess(filter));
	}

	public SpeciesAccess getSpeciesAccess (long id) throws AccessException, IOException {
		return SpeciesAccessImpl.get(id, db);
	}

	public SpeciesData getSpeciesData (long id) throws AccessException, IOException {
		return toData(getSpeciesAccess(id));
	}

	public SpeciesAccess[] getSpeciesAccess () throws AccessException, IOException {
		return SpeciesAccessImpl.get(db);
	}

	public SpeciesData[] getSpeciesData () throws AccessException, IOException {
		return toData(getSpeciesAccess());
	}

	public SpeciesAccess[] getSpeciesAccess (SpeciesFilter filter) throws AccessException, IOException {
		return SpeciesAccessImpl.get(filter, db);
	}

	public SpeciesData[] getSpeciesData (SpeciesFilter filter) throws AccessException, IOException {
		return toData(getSpeciesAccess(filter));
	}

	/**
	 * Looks the recording up first because the player reads audio by the recording's audio ID, not
	 * by the recording ID; an unknown recording raises AccessException before any player is built.
	 */
	public Player getPlayer (long recordingId) throws AccessException, IOException {
		RecordingAccessImpl rai = (RecordingAccessImpl) RecordingAccessImpl.get(recordingId, db);
		if ( rai == null ) {
			throw new AccessException("Recording does not exist");
		}
		return new IDBPlayerImpl(rai.getAudioId(), db);
	}

	/**
	 * Builds a player over streams the caller supplies; it needs neither db nor a stored
	 * recording.
	 */
	public Player getPlayer (InputStream in, OutputStream out) throws AccessException, IOException {
		return new IDBPlayerImpl(in, out);
	}

	/**
	 * Resolves the recording to its audio ID in the same way as getPlayer, so the stream reads the
	 * audio record attached to that recording.
	 */
	public InputStream getInputStream (long recordingId) throws AccessException, IOException {
		RecordingAccessImpl rai = (RecordingAccessImpl) RecordingAccessImpl.get(recordingId, db);
		if ( rai == null ) {
			throw new AccessException("Recording does not exist");
		}
		long audioId = rai.getAudioId();
		return new AudioInputStream(audioId, 0L, db);
	}

	/**
	 * Resolves the audio ID the same way, so the writer targets the audio record of an existing
	 * recording.
	 */
	public WavWriter getWavWriter (long recordingId) throws AccessException, IOException {
		RecordingAccessImpl rai = (RecordingAccessImpl) RecordingAccessImpl.get(recordingId, db);
		if ( rai == null ) {
			throw new AccessException("Recording does not exist");
		}
		return new IDBWavWriterImpl(rai.getAudioId(), db);
	}

	public void preparePlayer(long recordingId) {
	}
	
	public Waveform getWaveform (long recordingId) throws AccessException {
		return null;
	}
	
	/**
	 * Returns the specified audio frame
	 * @param audioId the PK of the audio record
	 * @param frameId the frame id
	 * @return see above
	 * @throws AccessException on access error
	 * @throws IOException on I/O error
	 */	
	public AudioAccess getAudioAccess (long audioId, long frameId) throws AccessException, IOException {
		return AudioAccessImpl.get(audioId, frameId, db); 
	}

	/**
	 * Returns the specified audio frame
	 * @param audioId the PK of the audio record
	 * @param frameId the frame id
	 * @return see above
	 * @throws AccessException on access error
	 * @throws IOException on I/O error
	 */	
	public AudioData getAudioData (long audioId, long frameId) throws AccessException, IOException {
		// Wraps the frame in AudioDataImpl, or returns null when the lookup finds no frame.
		return toData(getAudioAccess(audioId, frameId));
	}	

	/**
	 * Returns the number of frames in a recording.
	 * @param audioId the audio id of the recording
	 * @return the number of frames in the recording
	 * @throws AccessException on Access error
	 * @throws IOException on I/O error
	 */	
	public int countFrames (long audioId) throws AccessException, IOException {
		// Uses the AudioAccessImpl.get overload that takes no frame ID; a missing audio record
		// counts as zero frames instead of an error.
		AudioAccess aa = AudioAccessImpl.get(audioId, db);
		return (aa==null)?0:aa.countFrames();
	}
	
	/**
	 * Constructs the frame access object directly instead of looking it up, so no existence check
	 * runs before addAudio writes the bytes under this audioId and frameId.
	 */
	public void addAudio (long audioId, long frameId, byte[] audio) throws IOException, UpdateException, AccessException {
		AudioAccess aa = new AudioAccessImpl(audioId, frameId, db);
		aa.addAudio(audio);
	}

	/**
	 * Every single-object toData overload maps null to null and otherwise wraps the Access in its
	 * matching DataImpl.
	 */
	protected AnnotationData toData (AnnotationAccess access) throws IOException {
		return (access==null)?null:new AnnotationDataImpl(access);
	}

	/**
	 * Like every array overload here, a null input gives an empty array, so the array get*Data
	 * methods never return null; a null element stays null at the same index.
	 */
	protected AnnotationData[] toData (AnnotationAccess[] access) throws IOException {
		if ( access != null ) {
			AnnotationData[] data = new AnnotationData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new AnnotationData[0];
	}

	protected LocationData toData (LocationAccess access) throws IOException {
		return (access==null)?null:new LocationDataImpl(access);
	}

	protected LocationData[] toData (LocationAccess[] access) throws IOException {
		if ( access != null ) {
			LocationData[] data = new LocationData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new LocationData[0];
	}

	protected ObserverData toData (ObserverAccess access) throws IOException {
		return (access==null)?null:new ObserverDataImpl(access);
	}

	protected ObserverData[] toData (ObserverAccess[] access) throws IOException {
		if ( access != null ) {
			ObserverData[] data = new ObserverData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new ObserverData[0];
	}

	protected RecordingData toData (RecordingAccess access) throws IOException {
		return (access==null)?null:new RecordingDataImpl(access);
	}

	protected RecordingData[] toData (RecordingAccess[] access) throws IOException {
		if ( access != null ) {
			RecordingData[] data = new RecordingData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new RecordingData[0];
	}

	protected SpeciesData toData (SpeciesAccess access) throws IOException {
		return (access==null)?null:new SpeciesDataImpl(access);
	}

	protected SpeciesData[] toData (SpeciesAccess[] access) throws IOException {
		if ( access != null ) {
			SpeciesData[] data = new SpeciesData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new SpeciesData[0];
	}

	protected VisitData toData (VisitAccess access) throws IOException {
		return (access==null)?null:new VisitDataImpl(access);
	}

	protected VisitData[] toData (VisitAccess[] access) throws IOException {
		if ( access != null ) {
			VisitData[] data = new VisitData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new VisitData[0];
	}

	protected WeatherData toData (WeatherAccess access) throws IOException {
		return (access==null)?null:new WeatherDataImpl(access);
	}

	protected AudioData[] toData (AudioAccess[] access) throws IOException {
		if ( access != null ) {
			AudioData[] data = new AudioData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new AudioData[0];
	}

	protected AudioData toData (AudioAccess access) throws IOException {
		return (access==null)?null:new AudioDataImpl(access);
	}

	protected WeatherData[] toData (WeatherAccess[] access) throws IOException {
		if ( access != null ) {
			WeatherData[] data = new WeatherData[access.length];
			for ( int i=0; i<access.length; i++ ) {
				data[i]=toData(access[i]);
			}
			return data;
		}
		return new WeatherData[0];
	}
	
	/**
	 * Creates and seeds a new database file under the static lock; the release call at the end
	 * takes the same lock again, which works because Java monitors are reentrant.
	 */
	protected void createDb(File dbdat) {
		synchronized(lock) {
			try {
				Resources.log("Creating IDB");
				// Stores the new handle in db, because getSetting below and the ImportUtil given
				// this instance both go through the field.
				db = DorsaVo.create(dbdat.getAbsolutePath(), true);
				
				// BaseAccessImpl.nextId throws when the ticket setting reads as 0, so the counter
				// is written here with 1 as the fallback when the setting is absent. With ticket
				// stored as 1, the first nextId reads 1, stores 2 and returns 2.
				long counter = getSetting("ticket", 1L);
				
				Transactor tr = new IDBTransactorImpl(db);
				tr.updateSetting("ticket", counter);
				tr.commit();
								
				// ImportUtil is given this instance and the same transactor; the location set it
				// imports is named by the resource string Resource.Locations.DefaultSet.
				ImportUtil util = new ImportUtil(this, tr);
				util.importLocations(Resources.getInstance().getString("Resource.Locations.DefaultSet"));
				tr.commit();
				// Closing here sets db to null; without it, init(File) would find a non-null db,
				// skip opening, and leave the transactor field null, since tr above is only a
				// local.
				release();
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
				System.exit(1);
			}
		}		
	}
}
