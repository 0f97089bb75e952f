/*
 * Read side of the data store. After init, callers fetch visits, locations, recordings,
 * annotations, observers, weather and species in one of three ways: by numeric id, all at once, or
 * through a filter object. Per recording id it also gives audio playback, WAV export, a raw input
 * stream and a waveform. Each entity comes as a Data type and an Access type, with single, array
 * and filtered overloads for both. Writes go through the Transactor from getTransactor, which
 * ImportUtil pairs with this interface, and addAudio is the only write declared here.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.AnnotationAccess;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AudioAccess;
import com.welmelix.quabevik.data.lang.AudioData;
import com.welmelix.quabevik.data.lang.LocationAccess;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.ObserverAccess;
import com.welmelix.quabevik.data.lang.ObserverData;
import com.welmelix.quabevik.data.lang.RecordingAccess;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.SpeciesAccess;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.VisitAccess;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.Waveform;
import com.welmelix.quabevik.data.lang.WeatherAccess;
import com.welmelix.quabevik.data.lang.WeatherData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DataAccess {

    /**
     * Opens the store without naming a location, unlike the init(File) overload.
     */
    public void init() throws IOException;

    /**
     * Opens the store rooted in the given directory; failure surfaces as IOException, not
     * AccessException.
     */
    public void init(File directory) throws IOException;

    /**
     * Counterpart to init, and like it declares only IOException.
     */
    public void release() throws IOException;

    /**
     * Returns the write-side object; ImportUtil takes one alongside a DataAccess and ends its work
     * with commit or rollback on it.
     */
    public Transactor getTransactor ();


    // settings access

    public long getSetting (String name, long defaultValue) throws IOException;

    /**
     * Text form of the settings lookup, with the caller's defaultValue as fallback; the long
     * overload above does the same for numbers.
     */
    public String getSetting (String name, String defaultValue) throws IOException;


    // visit access

    public VisitData getVisitData(long visitId) throws AccessException, IOException;

    /**
     * Single lookups take the numeric id; the no-argument array overloads cover the whole kind,
     * and the filtered ones take a filter object.
     */
    public VisitAccess getVisitAccess(long visitId) throws AccessException, IOException;

    public VisitData[] getVisitData() throws AccessException, IOException;

    public VisitAccess[] getVisitAccess() throws AccessException, IOException;

    /**
     * The filter's passesFilter is given VisitAccess objects and may itself throw IOException,
     * which these methods also declare.
     */
    public VisitData[] getVisitData (VisitFilter vf) throws AccessException, IOException;

    public VisitAccess[] getVisitAccess (VisitFilter vf) throws AccessException, IOException;


    // location access

    public LocationData getLocationData (long locationId) throws AccessException, IOException;

    public LocationAccess getLocationAccess (long locationId) throws AccessException, IOException;

    public LocationData[] getLocationData () throws AccessException, IOException;

    public LocationAccess[] getLocationAccess () throws AccessException, IOException;

    public LocationData[] getLocationData (LocationFilter lf) throws AccessException, IOException;

    public LocationAccess[] getLocationAccess (LocationFilter lf) throws AccessException, IOException;


    // recording access

    public RecordingData getRecordingData (long recordingId) throws AccessException, IOException;

    public RecordingAccess getRecordingAccess (long recordingId) throws AccessException, IOException;

    public RecordingData[] getRecordingData () throws AccessException, IOException;

    public RecordingAccess[] getRecordingAccess () throws AccessException, IOException;

    public RecordingData[] getRecordingData (RecordingFilter rf) throws AccessException, IOException;

    public RecordingAccess[] getRecordingAccess (RecordingFilter rf) throws AccessException, IOException;

    // annotation access

    public AnnotationData getAnnotationData (long annotationId) throws AccessException, IOException;

    public AnnotationAccess getAnnotationAccess (long annotationId) throws AccessException, IOException;

    public AnnotationData[] getAnnotationData () throws AccessException, IOException;

    public AnnotationAccess[] getAnnotationAccess () throws AccessException, IOException;

    public AnnotationData[] getAnnotationData (AnnotationFilter af) throws AccessException, IOException;

    public AnnotationAccess[] getAnnotationAccess (AnnotationFilter af) throws AccessException, IOException;


    // observer access

    public ObserverData getObserverData (long observerId) throws AccessException, IOException;

    public ObserverAccess getObserverAccess (long observerId) throws AccessException, IOException;

    public ObserverData[] getObserverData () throws AccessException, IOException;

    public ObserverAccess[] getObserverAccess () throws AccessException, IOException;

    public ObserverData[] getObserverData (ObserverFilter of) throws AccessException, IOException;

    public ObserverAccess[] getObserverAccess (ObserverFilter of) throws AccessException, IOException;


    // weather access

    public WeatherData getWeatherData (long weatherId) throws AccessException, IOException;

    public WeatherAccess getWeatherAccess (long weatherId) throws AccessException, IOException;

    public WeatherData[] getWeatherData () throws AccessException, IOException;

    public WeatherAccess[] getWeatherAccess () throws AccessException, IOException;

    public WeatherData[] getWeatherData (WeatherFilter wf) throws AccessException, IOException;

    public WeatherAccess[] getWeatherAccess (WeatherFilter wf) throws AccessException, IOException;


    // species access

    public SpeciesData getSpeciesData (long speciesId) throws AccessException, IOException;

    public SpeciesAccess getSpeciesAccess (long speciesId) throws AccessException, IOException;

    public SpeciesData[] getSpeciesData () throws AccessException, IOException;

    public SpeciesAccess[] getSpeciesAccess () throws AccessException, IOException;

    public SpeciesData[] getSpeciesData (SpeciesFilter sf) throws AccessException, IOException;

    public SpeciesAccess[] getSpeciesAccess (SpeciesFilter sf) throws AccessException, IOException;


    // recording audio player

    public Player getPlayer (long recordingId) throws AccessException, IOException;

    /**
     * Builds a player from caller-provided streams rather than from a stored recording id.
     */
    public Player getPlayer (InputStream waveformStream, OutputStream audioDataStream) throws AccessException, IOException;


    // recording audio copier

    public WavWriter getWavWriter (long recordingId) throws AccessException, IOException;


    // data access

    public InputStream getInputStream (long recordingId) throws AccessException, IOException;


    // audio access

    public AudioAccess getAudioAccess (long recordingId, long audioId) throws AccessException, IOException;

    public AudioData getAudioData (long recordingId, long audioId) throws AccessException, IOException;

    /**
     * Returns an int, so the frame count is limited to the int range.
     */
    public int countFrames (long recordingId) throws AccessException, IOException;

	/**
	 * The only write on this interface: stores a sample byte array under a recording id and audio
	 * id, declaring UpdateException as Transactor.addAudio does.
	 */
	public void addAudio(long recordingId, long audioId, byte[] samples) throws IOException, UpdateException, AccessException;



    /**
     * Declares no checked exceptions, so preparation problems cannot reach the caller as
     * IOException or AccessException.
     */
    public void preparePlayer (long recordingId);

    /**
     * Unlike the other recording methods it declares AccessException but not IOException; Player
     * also offers getWaveform and getWaveformLater.
     */
    public Waveform getWaveform (long recordingId) throws AccessException;

}
