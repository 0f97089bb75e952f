package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;

import java.util.HashSet;
import java.util.Set;

/**
 * Description of changes to the model.
 */
public class ModelChanges implements ModelListener
{
	/** General changes */
	public static final int GENERAL = 0;
	
	/** Model changes triggered by uploading from the quabevik */
	public static final int UPLOAD = 1;
	
	/** Model changes triggered by importing data */
	public static final int IMPORT = 2;
	
	/** Location changes */
	protected Set locations;
	
	/** Species changes */
	protected Set species;
	
	/** Set of changed visits (ids) */
	protected Set visits;
	
	/** Set of changed visits locations (ids) */
	protected Set visitLocations;
	
	/** Set of changed visits split (ids) */
	protected Set visitSplits;
	
	/** Changed recordings (ids) */
	protected Set recordings;
	
	/** source of events */
	protected int source;
	
	/**
	 * Constructor
	 * @param source source of events
	 */
	public ModelChanges(int source)
	{
		this.source = source;
		reinit();
	}
	
	/**
	 * Cleardown changes
	 */
	public void reinit()
	{
		// Old sets are emptied and then replaced, so anything still holding a previous set sees it
		// empty rather than stale. From the constructor all are null, and only the new sets are
		// made.
		if (locations != null)
		{
			locations.clear();
		}
		
		if (species != null)
		{
			species.clear();
		}
		
		if (visits != null)
		{
			visits.clear();
		}
		
		if (visitLocations != null)
		{
			visitLocations.clear();
		}
		
		if (visitSplits != null)
		{
			visitSplits.clear();
		}
		
		if (recordings != null)
		{
			recordings.clear();
		}
		
		locations = new HashSet();
		species = new HashSet();
		visits = new HashSet();
		visitLocations = new HashSet();
		visitSplits = new HashSet();
		recordings = new HashSet();
	}
	
	/**
	 * Get the source of events.
	 * @return the source of events
	 */
	public int getSource()
	{
		return source;
	}
	
	/**
	 * Check what changes have been reported.
	 * @return true if changes have been reported.
	 */
	public boolean hasChanges()
	{
		// This goes through the overridable has* methods. Subclasses that force one to true make
		// this true even when every set is empty.
		return hasVisitChanges() || hasVisitLocationChanges() || hasVisitSplits() || hasSpeciesChanges()
		       || hasLocationChanges() || hasRecordingChanges();
	}
	
	/**
	 * Get visits that have changed.
	 * @return array of ids of visits that have changed.
	 */
	public Long[] getVisitChanges()
	{
		// The order follows HashSet iteration and is unspecified. Every element must be a Long,
		// else toArray throws ArrayStoreException.
		Long[] vids = new Long[visits.size()];
		visits.toArray(vids);
		return vids;
	}
	
	/**
	 * Visits have been updated.
	 * @return true if visits have been updated
	 */
	public boolean hasVisitChanges()
	{
		return visits.size() > 0;
	}

	/**
	 * Check if the given visit has been updated.
	 * @param visitId visit id 
	 */
	public boolean hasVisitChange(long visitId)
	{
		// hasVisitChanges may be overridden to return true. An empty set then still gives false
		// here, because the loop finds no match.
		if (hasVisitChanges())
		{
			Long[] vids = getVisitChanges();
			for (int i = 0; i < vids.length; i++)
			{
				if (vids[i].longValue() == visitId)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Get visits that have changed locations.
	 * @return array of ids of visits that have changed locations.
	 */
	public Long[] getVisitLocationChanges()
	{
		Long[] vids = new Long[visitLocations.size()];
		visitLocations.toArray(vids);
		return vids;
	}

	/**
	 * Visit locations have been updated.
	 * @return true if visit locations have been updated
	 */
	public boolean hasVisitLocationChanges()
	{
		return visitLocations.size() > 0;
	}	
	
	/**
	 * Get visits that have been split.
	 * @return array of ids of visits that have been split.
	 */
	public Long[] getVisitSplits()
	{
		Long[] vids = new Long[visitSplits.size()];
		visitSplits.toArray(vids);
		return vids;
	}
	
	/**
	 * Visits have been split.
	 * @return true if visits have been split
	 */
	public boolean hasVisitSplits()
	{
		return visitSplits.size() > 0;
	}

	/**
	 * Get locations that have changed.
	 * @return array of locations that have changed.
	 */
	public Location[] getLocationsChanges()
	{
		// toArray into a Location[] needs every stored element to be a Location, else it throws
		// ArrayStoreException.
		Location[] locs = new Location[locations.size()];
		locations.toArray(locs);
		return locs;
	}

	/**
	 * Locations have been updated.
	 * @return true if locations have been updated
	 */
	public boolean hasLocationChanges()
	{
		return locations.size() > 0;
	}	
	
	/**
	 * Get species that have changed.
	 * @return array of species updated.
	 */
	public Species[] getSpeciesChanges()
	{
		Species[] specs = new Species[species.size()];
		species.toArray(specs);
		return specs;
	}
	
	/**
	 * Species have been updated.
	 * @return true if species have been updated
	 */
	public boolean hasSpeciesChanges()
	{
		return species.size() > 0;
	}	
	
	/**
	 * Recordings have been updated.
	 * @return true if recordings have been updated
	 */
	public boolean hasRecordingChanges()
	{
		return recordings.size() > 0;
	}	

	/**
	 * Location added.
	 * @param location an added location
	 */
	public void locationAdded(LocationData location)
	{
		// Locations are kept by equals; adding one already present leaves a single entry.
		locations.add(location);
	}

	/**
	 * Location updated.
	 * @param location an updated location.
	 */
	public void locationUpdated(LocationData location)
	{
		locations.add(location);
	}

	/**
	 * Location deleted.
	 * @param location the deleted location.
	 */
	public void locationDeleted(LocationData location)
	{
		// Deleted locations go into the same set as added and updated ones, so the set cannot tell
		// them apart.
		locations.add(location);
	}

	/**
	 * Species added.
	 * @param s an added species
	 */
	public void speciesAdded(Species s)
	{
		species.add(s);
	}
	
	/**
	 * Species updated.
	 * @param oldSpecies original species.
	 * @param newSpecies updated species (including new id)
	 */
	public void speciesUpdated(Species oldSpecies, Species newSpecies)
	{
		// Only the new species is kept; the interface allows oldSpecies to be null.
		species.add(newSpecies);
	}
	
	/**
	 * Species deleted.
	 * @param species deleted species
	 */
	public void speciesDeleted(Species species)
	{
	}
	
	/**
	 * Location refined
	 * @param visit the visit
	 * @param newLocation new location
	 * @param oldLocation old location
	 */
	public void locationRefined(VisitData visit, LocationData newLocation, LocationData oldLocation)
	{
		// A refinement marks the visit as changed and also as having a changed location.
		visits.add(new Long(visit.getId()));
		visitLocations.add(new Long(visit.getId()));
	}
	
	/**
	 * Added a visit.
	 * @param v the added visit.
	 */
	public void visitAdded(Visit v)
	{
		// Ids are boxed so the sets compare them by value. Reporting the same visit again adds no
		// entry.
		visits.add(new Long(v.getId()));
		visitLocations.add(new Long(v.getId()));
	}
	
	/**
	 * Visit info modified.
	 * @param v visit modified
	 */
	public void visitInfoModified(Visit v)
	{
		visits.add(new Long(v.getId()));
	}
	
	/**
	 * Recording deleted.
	 * @param recordingId recording id
	 * @param visit visit containing recording.
	 */
	public void recordingDeleted(long recordingId, Visit visit)
	{
		// A deletion also marks the containing visit as changed.
		visits.add(new Long(visit.getId()));
		recordings.add(new Long(recordingId));
	}
	
	/**
	 * Recording split.
	 * @param existing updated existing recording
	 * @param newRecording new recording created by split
	 * @param visit visit containing recordings
	 */
	public void recordingSplit(Recording existing, Recording newRecording, Visit visit)
	{
		visits.add(new Long(visit.getId()));
		recordings.add(new Long(existing.getId()));
		recordings.add(new Long(newRecording.getId()));
	}
	
	/**
	 * Visit split.
	 * @param updatedVisit visit after split
	 * @param newVisit new visit created after split.
	 */
	public void visitSplit(Visit updatedVisit, Visit newVisit)
	{
		// Split visits go only into visitSplits; the visits set is not touched.
		visitSplits.add(new Long(updatedVisit.getId()));
		visitSplits.add(new Long(newVisit.getId()));
	}
	
	/**
	 * Deleted a visit. The visit has in effect been merged, so updates are for these visits.
	 * @param v visit deleted.
	 */
	public void visitDeleted(Visit v)
	{
		// A deleted visit is marked in both visits and visitLocations.
		visits.add(new Long(v.getId()));
		visitLocations.add(new Long(v.getId()));
	}
	
	/**
	 * Visits merged.
	 * @param merged visit the result the merge
	 * @param deleted deleted the delete visit.
	 */
	public void visitMerged(Visit merged, Visit deleted)
	{
		// A merge marks both visits as split and changed. Only the deleted one is marked as having
		// a changed location.
		visitSplits.add(new Long(merged.getId()));
		visitSplits.add(new Long(deleted.getId()));
		
		visits.add(new Long(merged.getId()));
		visits.add(new Long(deleted.getId()));
		
		visitLocations.add(new Long(deleted.getId()));
	}
	
	/**
	 * Recording added.
	 * @param recording added recording
	 * @param visit visit containing the recording
	 */
	public void recordingAdded(Recording recording, Visit visit)
	{
		visits.add(new Long(visit.getId()));
		recordings.add(new Long(recording.getId()));
	}
	
	/**
	 * Recording annotated.
	 * @param visit visit containing the recording
	 * @param recording updated recording
	 */
	public void recordingAnnotated(Visit visit, Recording recording)
	{
		// Annotation marks only the visit; the recordings set is not touched.
		visits.add(new Long(visit.getId()));
	}
	
	/**
	 * Recording times reset.
	 * @param visit visit containing recordings.
	 */
	public void recordingTimesReset(Visit visit)
	{
		visits.add(new Long(visit.getId()));
	}
	
	/**
	 * No effect
	 */
	public void modelChanged(ModelChanges changes)
	{
		// nothing to do.
	}

	/**
	 * Newer GUI version exists.
	 * @param latestVersion the latest version
	 */
	public void newerGuiVersionExists(Version latestVersion)
	{
		// not handled.
	}
	
	/**
	 * No newer GUI version exists.
	 * @param latestVersion the latest version
	 */
	public void versionUpToDate(Version latestVersion)
	{
		// not handled.
	}
	
	/**
	 * Newer alerts exists.
	 * @param maxAlertAcknowledged maximum id of the alerts that have been acknowledged.
	 * @param lastestAlert the last alert id
	 */
	public void newAlerts(int maxAlertAcknowledged, int lastestAlert)
	{
		// not handled.	
	}
	
	/**
	 * No newer alerts exists.
	 */
	public void noNewAlerts()
	{
		// not handled.
	}
	
	/**
	 * Get a string listing changes.
	 * @return string representation of changes.
	 */
	public String toString()
	{
		// Flag names are separated by spaces, with a trailing space; the result is empty when
		// nothing changed. Forced flags from subclasses show up too.
		StringBuffer b = new StringBuffer();
		
		if (hasVisitChanges())
		{
			b.append("hasVisitChanges ");
		}
		
		if (hasVisitLocationChanges())
		{
			b.append("hasVisitLocationChanges ");
		}
		if (hasVisitSplits())
		{
			b.append("hasVisitSplits ");
		}
		if (hasSpeciesChanges())
		{
			b.append("hasSpeciesChanges ");
		}
		if (hasLocationChanges())
		{
			b.append("hasLocationChanges ");
		}
		if (hasRecordingChanges())
		{
			b.append("hasRecordingChanges ");
		}
		
		return b.toString();
	}
}
