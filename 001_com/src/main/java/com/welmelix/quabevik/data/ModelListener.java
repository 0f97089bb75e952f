package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;

/**
 * Listener for model notifications.
 */
public interface ModelListener
{
	/**
	 * Location added.
	 * @param location an added location
	 */
	public void locationAdded(LocationData location);
	
	/**
	 * Location updated.
	 * @param location an updated location.
	 */
	public void locationUpdated(LocationData location);

	/**
	 * Location deleted.
	 * @param location the deleted location.
	 */
	public void locationDeleted(LocationData location);
	
	/**
	 * Species added.
	 * @param species an added species
	 */
	public void speciesAdded(Species species);

	/**
	 * Species updated.
	 * @param oldSpecies original species. Null if not known.
	 * @param newSpecies updated species (including new id)
	 */
	public void speciesUpdated(Species oldSpecies, Species newSpecies);

	/**
	 * Species deleted.
	 * @param species deleted species
	 */
	public void speciesDeleted(Species species);
	
	/**
	 * Location refined
	 * @param visit the visit
	 * @param newLocation new location
	 * @param oldLocation old location
	 */
	public void locationRefined(VisitData visit, LocationData newLocation, LocationData oldLocation);
	
	/**
	 * Visit info modified.
	 * @param v modified visit.
	 */
	public void visitInfoModified(Visit v);
	
	/**
	 * Visit split.
	 * @param updatedVisit visit after split
	 * @param newVisit new visit created after split.
	 */
	public void visitSplit(Visit updatedVisit, Visit newVisit);
	
	/**
	 * Visits merged.
	 * @param merged visit the result the merge
	 * @param deleted deleted the delete visit.
	 */
	public void visitMerged(Visit merged, Visit deleted);
	
	/**
	 * Deleted a visit.
	 * @param v visit deleted.
	 */
	public void visitDeleted(Visit v);

	/**
	 * Added a visit.
	 * @param v the added visit.
	 */
	public void visitAdded(Visit v);
	
	/**
	 * Recording deleted.
	 * @param recordingId recording id
	 * @param visit visit containing recording.
	 */
	public void recordingDeleted(long recordingId, Visit visit);
	
	/**
	 * Recording split.
	 * @param existing updated existing recording
	 * @param newRecording new recording created by split
	 * @param visit visit containing recordings
	 */
	public void recordingSplit(Recording existing, Recording newRecording, Visit visit);
	
	/**
	 * Recording annotated.
	 * @param visit visit containing the recording
	 * @param recording updated recording
	 */
	public void recordingAnnotated(Visit visit, Recording recording);
	
	/**
	 * Recording times reset
	 * @param visit visit containing recording
	 */
	public void recordingTimesReset(Visit visit);
	
	/**
	 * Recording added.
	 * @param recording added recording
	 * @param visit visit containing recording.
	 */
	public void recordingAdded(Recording recording, Visit visit);

	/**
	 * Model changed generically
	 * @param changes the changes to the model
	 */
	public void modelChanged(ModelChanges changes);
	
	/**
	 * Newer GUI version exists.
	 * @param latestVersion the latest version
	 */
	public void newerGuiVersionExists(Version latestVersion);

	/**
	 * No newer GUI version exists.
	 * @param latestVersion the latest version
	 */
	public void versionUpToDate(Version latestVersion);
	
	/**
	 * Newer alerts exists.
	 * @param maxAlertAcknowledged maximum id of the alerts that have been acknowledged.
	 * @param lastestAlert the last alert id
	 */
	public void newAlerts(int maxAlertAcknowledged, int lastestAlert);
	
	/**
	 * No newer alerts exists.
	 */
	public void noNewAlerts();
}
