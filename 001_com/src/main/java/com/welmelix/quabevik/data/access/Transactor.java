/*
 * Write side of the store. It covers adds, updates and deletes for each entity kind, plus
 * settings, audio bytes and id allocation, grouped into a unit that commit keeps and rollback
 * abandons. ImportUtil shows the order it relies on: add locations, update their parent ids, then
 * commit once, or roll back on IOException or UpdateException.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.ObserverData;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.WeatherData;

import java.io.IOException;

public interface Transactor {

    /**
     * Both can fail themselves; ImportUtil logs a failed rollback rather than let it replace the
     * original error.
     */
    public void commit () throws UpdateException, IOException;
    public void rollback () throws UpdateException, IOException;

    public void updateSetting (String setting, String value) throws UpdateException, IOException;
    public void updateSetting (String setting, long value) throws UpdateException, IOException;

    public long addVisit (VisitData data) throws UpdateException, IOException;
    public void updateVisit (VisitData data) throws UpdateException, IOException;
    public void deleteVisit (long visitId) throws UpdateException, IOException;

    public long addLocation (LocationData data) throws UpdateException, IOException;
    public void updateLocation (LocationData data) throws UpdateException, IOException;
    /**
     * Delete methods declare UpdateException, whose subclass ReferenceFoundException covers an
     * entity still referenced elsewhere.
     */
    public void deleteLocation (long locationId) throws UpdateException, IOException;

    public long addRecording (RecordingData data) throws UpdateException, IOException;
    public long addRecording (RecordingData data, boolean refineDuration) throws UpdateException, IOException;
    public void updateRecording (RecordingData data) throws UpdateException, IOException;
    public RecordingData splitRecording (RecordingData data, long splitOffset) throws UpdateException, IOException;
    /**
     * These two audio-id updates declare only IOException, not UpdateException like the other
     * writes.
     */
    public void updateAudioIdAndDuration (long recordingId, long audioId, long duration) throws IOException;
    public void updateAudioId (long recordingId, long audioId) throws IOException;
    public void deleteRecording (long recordingId) throws UpdateException, IOException;

    public long addAnnotation (AnnotationData data) throws UpdateException, IOException;
    public void updateAnnotation (AnnotationData data) throws UpdateException, IOException;
    public void deleteAnnotation (long annotationId) throws UpdateException, IOException;

    public long addObserver (ObserverData data) throws UpdateException, IOException;
    public void updateObserver (ObserverData data) throws UpdateException, IOException;
    public void deleteObserver (long observerId) throws UpdateException, IOException;

    public long addWeather (WeatherData data) throws UpdateException, IOException;
    public void updateWeather (WeatherData data) throws UpdateException, IOException;
    public void deleteWeather (long weatherId) throws UpdateException, IOException;

    public long addSpecies (SpeciesData data) throws UpdateException, IOException;
    public void updateSpecies (SpeciesData data) throws UpdateException, IOException;
    public void deleteSpecies (long speciesId) throws UpdateException, IOException;

    /**
     * Same arguments as DataAccess.addAudio, but without AccessException.
     */
    public void addAudio (long recodingId, long audioId, byte[] data) throws UpdateException, IOException;
    public void deleteAudio (long audioId) throws UpdateException, IOException;

    public long	nextId () throws UpdateException, IOException;

    /**
     * Declares no exceptions, unlike commit and rollback, so a failed release cannot reach the
     * caller as a checked exception.
     */
    public	void release ();
}
