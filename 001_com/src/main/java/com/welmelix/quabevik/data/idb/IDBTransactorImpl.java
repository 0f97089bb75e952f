/*
 * Maps each Transactor write onto the static add methods and delete helpers of the per-entity
 * access classes, all sharing the one DorsaVo instance held in db. Every update deletes the stored
 * record without complaint and then adds the given data afresh, so an update of a record that was
 * never stored acts as a plain add. Changes stay pending until commit or rollback, which pass
 * straight to the database, so a caller groups several calls and ends them with one of these. Both
 * release and dispose set db to null, so every other method must be called before either of them.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.ObserverData;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.WeatherData;

import java.io.IOException;

/**
 * Implementation of Transactor interface.
 */
public class IDBTransactorImpl implements Transactor {
    protected DorsaVo db;
    /**
     * Number of candidate inums getInum checks before it gives up.
     */
    protected static int INUM_RETRIES = 3;
    /**
     * Divides a millisecond offset to get how far above the base inum getInum starts its search.
     */
    protected static int APPROX_MILLIS_PER_BLOCK = 250;

    /**
     * Construct to write to database.
     *
     * @param db instance to write to
     */
    public IDBTransactorImpl(DorsaVo db) {
        this.db = db;
    }

    /**{@inheritDoc}.
     */
    public void release() {
        db = null;
    }

    /**{@inheritDoc}.
     */
    public void commit() throws UpdateException, IOException {
        db.commit();
    }

    /**{@inheritDoc}.
     */
    public void rollback() throws UpdateException, IOException {
        db.rollBack();
    }

    /**{@inheritDoc}.
     */
    public void updateSetting(String id, String val) throws UpdateException, IOException {
        // String and long settings go to separate SettingAccessImpl methods, chosen here by the
        // overload of val.
        SettingAccessImpl.updateStringSetting(id, val, db);
    }

    /**{@inheritDoc}.
     */
    public void updateSetting(String id, long val) throws UpdateException, IOException {
        SettingAccessImpl.updateLongSetting(id, val, db);
    }

    /**{@inheritDoc}.
     */
    public long addVisit(VisitData visit) throws UpdateException, IOException {
        return VisitAccessImpl.add(visit, db);
    }

    /**{@inheritDoc}.
     */
    public void updateVisit(VisitData visit) throws UpdateException, IOException {
        // Passing false means a visit that is not stored yet raises nothing, and the following add
        // still writes it.
        delete(new VisitAccessImpl(visit.getId(), db), false);
        addVisit(visit);
    }

    /**{@inheritDoc}.
     */
    public void deleteVisit(long id) throws UpdateException, IOException {
        // The one-argument delete passes complain as true, so deleting a missing visit is reported
        // rather than ignored.
        delete(new VisitAccessImpl(id, db));
    }

    /**{@inheritDoc}.
     */
    public long addLocation(LocationData location) throws UpdateException, IOException {
        return LocationAccessImpl.add(location, db);
    }

    /**{@inheritDoc}.
     */
    public void updateLocation(LocationData location) throws UpdateException, IOException {
        delete(new LocationAccessImpl(location.getId(), db), false);
        addLocation(location);
    }

    /**{@inheritDoc}.
     */
    public void deleteLocation(long id) throws UpdateException, IOException {
        delete(new LocationAccessImpl(id, db));
    }

    /**{@inheritDoc}.
     */
    public long addRecording(RecordingData recording, boolean throwAlreadyExists) throws UpdateException, IOException {
        return RecordingAccessImpl.add(recording, throwAlreadyExists, db);
    }

    /**{@inheritDoc}.
     */
    public long addRecording(RecordingData recording) throws UpdateException, IOException {
        // Defaults to raising an error when the recording already exists.
        return addRecording(recording, true);
    }

    /**{@inheritDoc}.
     */
    public void updateRecording(RecordingData recording) throws UpdateException, IOException {
        delete(new RecordingAccessImpl(recording.getId(), db), false);
        // This add uses the raising default, but the delete just before it has removed any record
        // with that id.
        addRecording(recording);
    }

    /**{@inheritDoc}.
     */
    public RecordingData splitRecording(RecordingData recording, long millis) throws UpdateException, IOException {
        // add a new recording to the db, per specs and audio
        RecordingDataImpl oldRecording = new RecordingDataImpl(recording);
        AudioAccessImpl oldAudio = new AudioAccessImpl(oldRecording.getAudioId(), db);
        // The cast truncates. For example, millis = 10000 gives 10000 * 0.03828125 = 382.8125, so
        // the split falls at frame 382.
        int splitFrame = (int) (millis * IDBPlayerImpl.FRAMESPERMILLI);
        int frames = oldAudio.countFrames();
        // Each part must keep at least 20 frames. With 1000 frames, the split frame must lie
        // between 20 and 980 inclusive. Twenty frames is about 523 ms, so a split that passes has
        // millis of at least that.
        if (splitFrame < 20 || splitFrame > frames - 20) {
            throw new UpdateException("too close to one of the ends");
        }
        Resources.log("IDB pre:  frames=" + frames + " splitFrame=" + splitFrame);
        // Because millis is at least about 523 here, the first inum that getInum tries is at least
        // two above the old id.
        long newInum = getInum(oldRecording.getId(), millis);
        RecordingDataImpl newRecording = new RecordingDataImpl(oldRecording);
        newRecording.setId(newInum);
        // The new recording starts where the split falls, millis after the old one's start.
        newRecording.setStartTime(oldRecording.getStartTime() + millis);

        Resources.log("IDB pre - old audio: id=" + oldAudio.getId() + " frames=" + oldAudio.countFrames());
        // The new audio id comes from the shared id sequence, so it cannot clash with an existing
        // audio id.
        long newAudioId = nextId();
        AudioAccessImpl.transposeFrames(oldAudio.id, newAudioId, splitFrame, db);
        AudioAccessImpl newAudio = new AudioAccessImpl(newAudioId, db);
        Resources.log("IDB post - old audio: id=" + oldAudio.getId() + " frames=" + oldAudio.countFrames());
        Resources.log("IDB post - new audio: d=" + newAudio.getId() + " frames=" + newAudio.countFrames());
        newRecording.setAudioId(newAudioId);

        // Assumes the new audio holds the frames from splitFrame onward. With 1000 frames and a
        // split at 382, 618 / 0.03828125 ≈ 16143.67, which truncates to 16143 ms.
        newRecording.setDuration((long) ((frames - splitFrame) / IDBPlayerImpl.FRAMESPERMILLI));

        // With the same numbers, 382 / 0.03828125 ≈ 9978.77, which truncates to 9978 ms.
        oldRecording.setDuration((long) (splitFrame / IDBPlayerImpl.FRAMESPERMILLI));
        // This re-stores the old recording under its own id with the shortened duration. The new
        // one is added afterwards under the inum that getInum found free.
        updateRecording(oldRecording);
        addRecording(newRecording);
        return newRecording;
    }

    /**
     * Find a closely associated inum for cases such as recording splits and/or
     * clipping.
     *
     * @param baseInum inum of the original recording
     * @param millis milliseconds
     * @return The inum of a recording not already added that is greater than
     * the supplied baseInum, tried downward from baseInum + millis /
     * APPROX_MILLIS_PER_BLOCK at most INUM_RETRIES times.
     * @throws IOException idb layer problems
     * @throws UpdateException no free inum found
     */
    protected long getInum(long baseInum, long millis) throws IOException, UpdateException {
        // just try to add in small steps. should be rare event.
        int tries = 0;
        // For example, baseInum 1000 and millis 10000 start at 1040 and try 1040, 1039 and 1038.
        // If millis is under 250, the start equals baseInum, the loop never runs and the exception
        // follows.
        long inum = baseInum + millis / APPROX_MILLIS_PER_BLOCK;
        // The lower bound keeps every candidate strictly above baseInum, so a small offset can end
        // the search before all INUM_RETRIES tries are used.
        while (tries < INUM_RETRIES && inum >= baseInum + 1) {
            if (RecordingAccessImpl.get(inum, db) == null) {
                return inum;
            }
            inum--;
            tries++;
        }
        throw new UpdateException("couldn't fabricate new inum");
    }

    /**{@inheritDoc}.
     */
    public void updateAudioIdAndDuration(long id, long audioid, long millis) throws IOException {
        RecordingAccessImpl.updateAudioIdAndDuration(id, audioid, millis, db);
    }

    /**{@inheritDoc}.
     */
    public void updateAudioId(long id, long audioid) throws IOException {
        RecordingAccessImpl.updateAudioId(id, audioid, db);
    }

    /**{@inheritDoc}.
     */
    public void deleteRecording(long id) throws UpdateException, IOException {
        RecordingAccessImpl rec = new RecordingAccessImpl(id, db);
        // The audio id is read before the recording is deleted, because it is needed afterwards to
        // find the audio.
        long audioId = rec.getAudioId();
        rec.delete();
        rec.dispose();
        // Passing false means a recording with no stored audio is still deleted without an error.
        delete(new AudioAccessImpl(audioId, db), false);
    }

    /**{@inheritDoc}.
     */
    public long addAnnotation(AnnotationData annotation) throws UpdateException, IOException {
        Resources.log("adding: " + annotation);
        return AnnotationAccessImpl.add(annotation, db);
    }

    /**{@inheritDoc}.
     */
    public void updateAnnotation(AnnotationData annotation) throws UpdateException, IOException {
        delete(new AnnotationAccessImpl(annotation.getId(), db), false);
        addAnnotation(annotation);
    }

    /**{@inheritDoc}.
     */
    public void deleteAnnotation(long id) throws UpdateException, IOException {
        delete(new AnnotationAccessImpl(id, db));
    }

    /**{@inheritDoc}.
     */
    public long addObserver(ObserverData observer) throws UpdateException, IOException {
        return ObserverAccessImpl.add(observer, db);
    }

    /**{@inheritDoc}.
     */
    public void updateObserver(ObserverData observer) throws UpdateException, IOException {
        delete(new ObserverAccessImpl(observer.getId(), db), false);
        addObserver(observer);
    }

    /**{@inheritDoc}.
     */
    public void deleteObserver(long id) throws UpdateException, IOException {
        delete(new ObserverAccessImpl(id, db));
    }

    /**{@inheritDoc}.
     */
    public long addWeather(WeatherData weather) throws UpdateException, IOException {
        return WeatherAccessImpl.add(weather, db);
    }

    /**{@inheritDoc}.
     */
    public void updateWeather(WeatherData weather) throws UpdateException, IOException {
        delete(new WeatherAccessImpl(weather.getId(), db), false);
        addWeather(weather);
    }

    /**{@inheritDoc}.
     */
    public void deleteWeather(long id) throws UpdateException, IOException {
        delete(new WeatherAccessImpl(id, db));
    }

    /**{@inheritDoc}.
     */
    public long addSpecies(SpeciesData species) throws UpdateException, IOException {
        return SpeciesAccessImpl.add(species, db);
    }

    /**{@inheritDoc}.
     */
    public void updateSpecies(SpeciesData species) throws UpdateException, IOException {
        delete(new SpeciesAccessImpl(species.getId(), db), false);
        addSpecies(species);
    }

    /**{@inheritDoc}.
     */
    public void deleteSpecies(long id) throws UpdateException, IOException {
        // This passes false, so deleting a missing species raises nothing, unlike the other delete
        // methods.
        delete(new SpeciesAccessImpl(id, db), false);
    }

    // audio methods
    /**{@inheritDoc}.
     */
    public void addAudio(long id, long frameid, byte[] audio) throws UpdateException, IOException {
        // frameid tells AudioAccessImpl where this chunk of encoded audio belongs within the audio
        // record.
        new AudioAccessImpl(id, db).addAudio(frameid, audio);
    }

    /**{@inheritDoc}.
     */
    public void deleteAudio(long id) throws UpdateException, IOException {
        delete(new AudioAccessImpl(id, db));
    }

    // utility method
    /**{@inheritDoc}.
     */
    public long nextId() throws UpdateException, IOException {
        // splitRecording uses this for the new audio id.
        return BaseAccessImpl.nextId(db);
    }

    /**
     * Delete the object, complaining if it doesn't exist, and dispose of it.
     *
     * @param object object to delete
     */
    protected void delete(BaseAccessImpl object) throws UpdateException, IOException {
        delete(object, true);
    }

    /**
     * Delete the object and dispose of it.
     *
     * @param object object to delete
     * @param complain whether to complain if the object doesn't exist
     */
    protected void delete(BaseAccessImpl object, boolean complain) throws UpdateException, IOException {
        // complain decides whether a missing object raises an UpdateException.
        object.delete(complain);
        // dispose runs only when delete returns normally. If delete throws, the object is not
        // disposed.
        object.dispose();
    }

    /**{@inheritDoc}.
     */
    public void dispose() {
        db = null;
    }
}
