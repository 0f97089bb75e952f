/*
 * Copies chosen visits from one data model into another, along with each visit's location path,
 * its recordings with their audio frames and annotations, and its weather. One shared instance is
 * handed out by getInstance, which refuses while an earlier import still holds a target model.
 * Callers run importVisits and then release, which clears that state. For each visit, importVisit
 * looks for a visit in the target with the same location and date, and asks the listener what to
 * do with duplicates or bad ids. Only when a new visit id results does it rebuild the location,
 * recordings and weather on that id.
 */
package com.welmelix.quabevik.data;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.AudioData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.VisitDataImpl;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.Weather;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VisitImporter {

    /**
     * Target model that receives the imported data; while it is non-null the shared instance
     * counts as in use.
     */
    protected DataModel dataModel;
    /**
     * Source model that is read for parent locations and audio frames during the import.
     */
    protected DataModel importModel;
    protected VisitImportListener importListener;
    protected Visit currentVisit;

    protected ModelListener modelListener;

    /**
     * Created eagerly and never replaced; it also serves as the lock object for getInstance and
     * release.
     */
    private static VisitImporter instance = new VisitImporter();

    private VisitImporter() {}

    /**
     * Throws while an earlier import has not been released, because importVisits keeps its models
     * on this one shared instance.
     */
    public static VisitImporter getInstance() throws InstantiationException {
        synchronized( instance ) {
            if( instance.inUse() ) throw new InstantiationException( "Instance already in use" );
            return instance;
        }
    }

    protected VisitImporter getThis() {
        return this;
    }

    /**
     * Clears all per-import state so getInstance can hand the instance out again; call it only
     * after importVisits has set dataModel, which it dereferences.
     */
    public void release() {
        synchronized( instance ) {
            dataModel.removeModelListener( modelListener );
            importModel = null;
            importListener = null;
            modelListener = null;
            currentVisit = null;
            dataModel = null;
        }
    }

    public boolean inUse() {
        return dataModel != null;
    }

    /**
     * Resolves each id through the source model, keeping the order, then hands the visits to the
     * array overload.
     */
    public void importVisits( DataModel dataModel, DataModel importModel, long[] visits, VisitImportListener importListener ) throws IOException, AccessException, UpdateException {
        Visit[] visitObjects = new Visit[visits.length];
        for( int i = 0; i < visits.length; i++ ) {
            visitObjects[i] = importModel.getVisit(visits[i]);
        }
        importVisits( dataModel, importModel, visitObjects, importListener );
    }

    /**
     * The models are stored in fields before the loop because every helper reads them from there.
     * The listener hears importComplete after all visits, or importCancelled when an answer of 2
     * stopped the loop. Other exceptions propagate with neither callback and leave the fields set.
     */
    public void importVisits( DataModel dataModel, DataModel importModel, Visit[] visits, VisitImportListener importListener ) throws IOException, AccessException, UpdateException {
        this.dataModel = dataModel;
        this.importModel = importModel;
        this.importListener = importListener;

        try {
            for( int i = 0; i < visits.length; i++ ) {
                importVisit( visits[i] );
            }
            importListener.importComplete();
        } catch ( ImportCancelledException e ) {
            importListener.importCancelled();
        }
    }

    protected void importVisit( Visit visit ) throws IOException, AccessException, UpdateException, ImportCancelledException {
        Resources.log( "VisitImporter:  Importing visit " + visit );
        // A value of -1 means no visit was added, so the location, recordings and weather steps
        // below are skipped.
        long newVisitId = -1;
        if( !exists( visit ) ) {
            Resources.log( "VisitImporter:  Visit does not exist" );
            newVisitId = addVisit( visit );
        } else if( visit.getId() > 0 && visit.getLocationId() > 0 ) {
            Resources.log( "VisitImporter:  Similar visit does exists" );
            newVisitId = handleVisitImportOption( importListener.visitAlreadyExists(visit), visit );
        } else {
            Resources.log( "VisitImporter:  Bad visit vid="+visit.getId()+" locId="+visit.getLocationId() );
            newVisitId = handleVisitImportOption( importListener.badVisitData(visit), visit );
        }
        if( newVisitId == -1 ) return;
        // Order matters: the location update, recordings and weather all attach to the new visit
        // id returned by addVisit.
        addLocationsAndUpdateVisit( newVisitId, visit );
        addRecordings( newVisitId, visit );
        addWeather( newVisitId, visit );
    }

    /**
     * @return visitDbid of new visit
     */
    protected long handleVisitImportOption( int option, Visit visit ) throws ImportCancelledException, IOException, AccessException, UpdateException {
        // Listener answers are 0 to add the visit anyway, 1 to skip it, and 2 to abort the whole
        // import; any other value also skips it.
        if( option == 0 ) {
            return addVisit( visit );
        } else if( option == 1 ) {
            return -1;
        } else if( option == 2 ) {
            throw new ImportCancelledException( "Import cancelled" );
        }
        return -1;
    }

    /**
     * Copies the visit into a new data object and zeroes its id, recording list and weather id,
     * because those parts are added later under the new visit. It returns the id the object holds
     * after dataModel.addVisit.
     */
    protected long addVisit( Visit visit ) throws IOException, AccessException, UpdateException {
        Resources.log( "VisitImporter:  Adding visit " + visit.getId() );
        VisitData newVisit = new VisitDataImpl( visit );
        newVisit.setId( 0 );
        newVisit.setRecordingIds( new long[0]);
        newVisit.setWeatherId( 0 );
        dataModel.addVisit( newVisit );
        return newVisit.getId();
    }

    /**
     * Pre-installed locations are reused by their id. Otherwise the path down from the nearest
     * pre-installed ancestor is rebuilt one level at a time, matching each level by description
     * among the target's children and adding any that are missing. For a source path Root > Park >
     * Pond where only Root is pre-installed, an existing Park under Root is reused and Pond is
     * created under it if absent.
     */
    protected void addLocationsAndUpdateVisit( long newVisitId, Visit srcVisit ) throws IOException, AccessException, UpdateException {
        Resources.log( "VisitImporter:  addLocations" );

        Location loc = srcVisit.getLocation();
        if (loc.isPreInstalled()) {
            Resources.log( "VisitImporter: location is preinstalled updating visit with location id "+loc.getId() );
            dataModel.updateVisitLocation( newVisitId, loc.getId() );
        } else {
            Location[] srcPath = getSourcePathFromFirstPreInstalledAnscestor( loc );
            Resources.log( "VisitImporter: common anscestor is "+srcPath[0] );
            // The top of the path is looked up in the target under the same id it has in the
            // source model.
            long id = srcPath[0].getId();
            for( int i = 1; i < srcPath.length; i++ ) {
                long pid = id;
                String description = srcPath[i].getDescription();
                Resources.log( "Looking for "+description );
                id = findChild( pid, description );
                // findChild gives 0 when no child has this description, so the level is added
                // under the previous id.
                if( id == 0 ) {
                    Resources.log( description + " not found ... adding it" );
                    id = dataModel.addLocation( pid, description );
                } else {
                    Resources.log( "Found it" );
                }
            }
            Resources.log( "VisitImporter: updating visit with location id "+id );
            dataModel.updateVisitLocation( newVisitId, id );
        }
    }

    /**
     * Compares descriptions exactly, case included, and returns the first matching child's id, or
     * 0 when none matches.
     */
    protected long findChild( long parentId, String description ) throws IOException, AccessException {
        Location parent = dataModel.getLocation( parentId );
        Location[] children = dataModel.getChildren(parent);
        for( int i = 0; i < children.length; i++ ) {
            if( children[i].getDescription().equals( description ) ) {
                return children[i].getId();
            }
        }
        return 0;
    }

    /**
     * Builds the list root-first by inserting each parent at index 0. It stops at the first
     * pre-installed location, or when the source model gives null for a parent. The result starts
     * with the topmost location reached and always ends with srcLoc.
     */
    protected Location[] getSourcePathFromFirstPreInstalledAnscestor( Location srcLoc ) throws IOException, AccessException {
        List ancestors = new ArrayList();
        ancestors.add( 0, srcLoc );

        Location loc = srcLoc;
        while( loc != null && !loc.isPreInstalled()) {
            long pid = loc.getParentId();
            loc = importModel.getLocation( pid );
            if( loc != null ) ancestors.add( 0, loc );
        }
        Location[] path = new Location[ancestors.size()];
        Resources.log( "path from preinstalled anscestor "+ancestors );
        ancestors.toArray( path );
        return path;
    }

    /**
     * add recordings from source visit
     */
    protected void addRecordings( long newVisitId, Visit srcVisit ) throws IOException, AccessException, UpdateException {
        Resources.log( "VisitImporter:  adding recordings" );
        Recording[] recordings = srcVisit.getRecordings();
        for( int i = 0; i < recordings.length; i++ ) {
            addRecording( newVisitId, recordings[i] );
        }
    }

    protected void addRecording( long newVisitId, Recording srcRecording ) throws IOException, AccessException, UpdateException {
        Resources.log( "VisitImporter:  adding recording " + srcRecording.getId() );
        // Recordings with id 0 or marked as gaps are skipped with nothing added.
        if ( srcRecording.getId() != 0 && !srcRecording.isGap()) {
            // The copied recording gets its own target id, and the audio and annotations below are
            // attached to that id.
            long recId = dataModel.addRecording(newVisitId, srcRecording, false );
            addAudio( recId, srcRecording.getAudioId() );
            Annotation[] annotations = srcRecording.getAnnotations();
            // Annotations must be remapped to target species and have their ids cleared before
            // updateAnnotations stores them.
            fixAndAddSpecies(annotations);
            dataModel.updateAnnotations(newVisitId, recId, annotations );
            Resources.log( "VisitImporter:  added recording "+recId+" "+dataModel.getRecording( recId ) );
        } else {
            Resources.log( "VisitImporter:  skipping recording" );
        }
    }

    /**
     * Nothing is copied when the audio id is 0 or less, or when the source has no frame 1.
     * Otherwise a new target audio id is linked to the recording first, then frames 1 to
     * countFrames are copied one by one.
     */
    protected void addAudio( long recId, long srcAudioId ) throws IOException, AccessException, UpdateException {
        if( srcAudioId > 0 ) {
            AudioData audio = importModel.getAudioData( srcAudioId, 1 );
            if( audio != null ) {
                int frames = importModel.countFrames( srcAudioId );
                long audioId = dataModel.getNextAudioId();
                Resources.log( "VisitImporter:  adding audio id="+audioId+" frames="+frames );
                dataModel.updateAudioId( recId, audioId );
                for( int i = 1; i <= frames; i++ ) {
                    long frameId = i;
                    audio = importModel.getAudioData( srcAudioId, frameId );
                    dataModel.addAudio( audioId, frameId, audio.getAudioBytes() );
                }
            }
        }
    }

    /**
     * Returns the id of the nearest location, the visit's own or a source ancestor, that also
     * exists by id in the target, falling back to the target's location 3.
     */
    protected long getKnownLocation( Visit visit ) throws IOException, AccessException {

        Resources.log( "VisitImporter:  getKnownLocation location" );
        Location srcLoc = visit.getLocation();
        long srcId = srcLoc.getId();
        Location destLoc = dataModel.getLocation( srcId );

        boolean changed = false;
        while( destLoc == null && srcId != -1 ) {
            srcId = srcLoc.getParentId();
            if( srcId != -1 && srcId != 2 ) {
                srcLoc = importModel.getLocation( srcId );
                destLoc = dataModel.getLocation( srcId );
                changed = true;
            }
        }

        if( destLoc == null ) {
            destLoc = dataModel.getLocation( 3 );
            changed = true;
        }

        Resources.log( "VisitImporter:  using location "+destLoc );
        return destLoc.getId();
    }

    /**
     * Swaps each species for a target species with the same description, or clears it when its
     * description is null. Every annotation id is set to 0, whether or not it has a species.
     */
    protected void fixAndAddSpecies( Annotation[] annotations ) throws IOException, AccessException, UpdateException {
        Resources.log( "VisitImporter:  check and fix species" );
        for( int i = 0; i < annotations.length; i++ ) {
            Annotation annotation = annotations[i];
            if( annotation.getSpecies() != null ) {
                long speciesId = annotation.getSpecies().getId();
                String description = annotation.getSpecies().getDescription();
                if( description != null ) {
                    Species destSpecies = findSpecies( speciesId, description );
                    annotation.setSpecies( destSpecies );
                } else {
                    annotation.setSpecies( null );
                }
            }
            annotation.setId( 0L );
        }
    }

    /**
     * Reuses the target species with the same id only if its description matches ignoring case;
     * otherwise a species is added. For example, source id 5 "Wren" against target id 5 "Robin"
     * adds a new "Wren" entry.
     */
    protected Species findSpecies( long id, String description ) throws IOException, AccessException, UpdateException {
        Species destSpecies = dataModel.getSpecies( id );
        if( destSpecies != null ) {
            if( destSpecies.getDescription() != null && destSpecies.getDescription().equalsIgnoreCase( description ) ) {
                return destSpecies;
            } else {
                long newId = dataModel.addSpecies( description, false );
                return dataModel.getSpecies( newId );
            }
        } else {
            // nothing at all found
            long newId = dataModel.addSpecies( description, false );
            return dataModel.getSpecies( newId );
        }
    }

    /**
     * Only the weather description is carried over, and only when both the weather and its
     * description are present.
     */
    protected void addWeather( long newVisitId, Visit srcVisit ) throws IOException, AccessException, UpdateException {
        Resources.log( "VisitImporter:  addWeather" );
        Weather weather = srcVisit.getWeather();
        long weatherId = 0;
        if( weather != null && weather.getDescription() != null ) {
            dataModel.updateWeather( newVisitId, weather.getDescription() );
        }
    }

    /**
     * True as soon as any target visit at the imported visit's location has a matching date; no
     * other fields are compared.
     */
    protected boolean exists( Visit importVisit ) throws IOException, AccessException {
        Visit[] visits = dataModel.getVisits( importVisit.getLocation() );
        for( int i = 0; i < visits.length; i++ ) {
            Visit visit = visits[i];
            if( visit.getDate() == importVisit.getDate() )
                return true;
        }
        return false;
    }

    /**
     * Checked exception used only to unwind from a listener's abort answer back to importVisits.
     */
    private class ImportCancelledException extends Exception {
        public ImportCancelledException( String msg ) { super( msg ); }
    }
}
