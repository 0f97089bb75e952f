/*
 * Models one visit as a data record plus the objects it refers to. The superclass holds ids
 * (recording ids, location id, weather id) and a time zone string, while this class keeps the
 * Recording, Location and Weather objects themselves. Annotations and the note-type summary are
 * built from the recordings on first request and then cached. setRecordings clears both caches, so
 * the next getter rebuilds them from the new array. The time span, time zone and recording lookups
 * all read the recordings array in its stored order.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataUtil;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.data.lang.VisitDataImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Representation of a field recording observation session.  The visit contains the recordings
 * taken at a location, together with the weather at the time.
 *
 * @see	 com.welmelix.quabevik.ui.lang.Recording
 * @see	 com.welmelix.quabevik.ui.lang.Location
 * @see	 com.welmelix.quabevik.ui.lang.Weather
 */
public class Visit extends VisitDataImpl {

	/**
	 * Shared comparators: DATE orders by date and then by location id, LOCATION orders by location
	 * id and then by date.
	 */
	public static final VisitComparator DATE_COMPARATOR = new VisitComparator(VisitComparator.DATE);
	public static final VisitComparator LOCATION_COMPARATOR = new VisitComparator(VisitComparator.LOCATION);

	/**
	 * Kept in the order given. getTimeSpan treats element 0 as the first recording and the last
	 * element as the last one.
	 */
	protected Recording[] recordings;
	protected Location location;
	protected Weather weather;

	/**
	 * Lazily built caches, where null means not yet computed. Only setRecordings resets them, so
	 * changing recordings inside the existing array leaves stale values.
	 */
	protected RecordingsSummary recordingsSummary = null;
	protected Annotation[] annotations = null;

//----------------------------------------------------------------------------------------------------
public Visit () {
	super ();
	} // Visit


//----------------------------------------------------------------------------------------------------
public Visit (long id, String name, String comments, Recording[] recordings, Location location,
							long date, String observers, Weather weather) {
	// Calls getId and getTimeZone on location and weather, so both must be non-null here. The
	// superclass receives only their ids, the location's time zone string and an empty long array.
	super (id, name, comments, DataUtil.toIds (recordings), location.getId (), new long[0], observers, date, weather.getId (), location.getTimeZone ());
	this.recordings = recordings;
	this.location = location;
	this.weather = weather;
	} // Visit


//----------------------------------------------------------------------------------------------------
public Visit (VisitData visit) {
	super (visit);
	} // Visit


//----------------------------------------------------------------------------------------------------
public String getTimeZone () {
	// A missing location, or one with id 0, falls back to the JVM's default zone id.
	return ((location == null) || (location.getId() == 0)) ? TimeZone.getDefault ().getID () : location.getTimeZone ();
	} // getTimeZone


//----------------------------------------------------------------------------------------------------
public String getComments () {
	/* Comments consisting of just the key "UploadDialog.VisitTimeWarning" are shown as the
	** localized warning text for that key. */
	return comments.equals("UploadDialog.VisitTimeWarning") ? Resources.getInstance ().getString ("UploadDialog.VisitTimeWarning") : comments;
	} // getComments


//----------------------------------------------------------------------------------------------------
public TimeSpan getTimeSpan () {
	// With no recordings the result is null rather than an empty span.
	if ((recordings == null) || (recordings.length <= 0)) {
		return null;
		}
	Recording first = recordings[0];
	Recording last = recordings[recordings.length-1];
	// The length runs from the first recording's start to the end of the last one. A first
	// recording starting at 1000 and a last one starting at 5000 with duration 300 give start 1000
	// and length 4300. If the last element does not end latest, the span is shorter than the real
	// range.
	return new TimeSpan (first.getStartTime (), (last.getStartTime () - first.getStartTime ()) + last.getDuration ());
	} // getTimeSpan


//----------------------------------------------------------------------------------------------------
public Recording[] getRecordings () {
	return recordings;
	} // getRecordings


//----------------------------------------------------------------------------------------------------
public Recording getRecording (int ix) {
	// A missing array, or any index outside 0..length-1, yields null instead of an exception.
	return (recordings == null || ix < 0 || ix > (recordings.length-1)) ? null : recordings[ix];
	} // getRecording


//----------------------------------------------------------------------------------------------------
public void setRecordings (Recording[] recordings) {
	this.recordings = recordings;
	// Both caches are derived from the array, so they are dropped here and recomputed on the next
	// getter call.
	this.annotations = null;
	this.recordingsSummary = null;
	} // setRecordings


//----------------------------------------------------------------------------------------------------
public Location getLocation () {
	return location;
	} // getLocation


//----------------------------------------------------------------------------------------------------
public void setLocation (Location location) {
	// Only replaces the object. The location id and time zone given to the superclass at
	// construction are not touched.
	this.location = location;
	} // setLocation


//----------------------------------------------------------------------------------------------------
public Weather getWeather () {
	return weather;
	} // getWeather


//----------------------------------------------------------------------------------------------------
public void setWeather (Weather weather) {
	this.weather = weather;
	} // setWeather


//----------------------------------------------------------------------------------------------------
public Annotation[] getAnnotations () {
	if (annotations == null) {
		// Null recordings cache an empty array, so later calls don't rescan.
		annotations = (recordings == null) ? new Annotation[0] : cat (recordings);
		}
	return annotations;
	} // getAnnotations


//----------------------------------------------------------------------------------------------------
public RecordingsSummary getRecordingsSummary () {
	if (recordingsSummary == null) {
		// A missing array gives an all-zero summary, which is cached like a computed one.
		recordingsSummary = (recordings == null) ? new RecordingsSummary (0, 0, 0) : summarize (recordings);
		}
	return recordingsSummary;
	} // getRecordingsSummary

	
//----------------------------------------------------------------------------------------------------
public int getIndexOf (Recording r) {
	// Returns the index of the first element for which r.equals is true, or -1 when none matches.
	for (int i=0; i<recordings.length; i++) {
		if (r.equals (recordings[i])) {
			return i;
			}
		}
	return -1;
	} // getIndexOf


//----------------------------------------------------------------------------------------------------
protected Annotation[] cat (Recording[] recordings) {
	// Gathers every annotation of every recording into one list, skipping recordings whose
	// annotations are null or empty.
	List l = new ArrayList ();
	for (int i=0; i<recordings.length; i++) {
		Annotation[] a = recordings[i].getAnnotations ();
		if ((a != null) && (a.length > 0)) {
			for (int j=0; j<a.length; j++) {
				l.add (a[j]);
				}
			}
		}
	Annotation[] annotations = new Annotation[l.size ()];
	l.toArray (annotations);
	// Sorts the merged array by Annotation's natural ordering, so annotations from different
	// recordings interleave.
	Arrays.sort (annotations);
	return annotations;
	} // cat


//----------------------------------------------------------------------------------------------------
protected RecordingsSummary summarize (Recording[] recordings) {
	int v = 0;
	int t = 0;
	int s = 0;
	for (int i=0; i<recordings.length; i++) {
		Note n = recordings[i].getNote ();
		     // A note of none of these three types, or a null note, is counted nowhere, so the
		     // totals can add up to less than the number of recordings.
		     if (n instanceof VoiceNote)	{ ++v; }
		else if (n instanceof TextNote)		{ ++t; }
		else if (n instanceof SongNote)		{ ++s; }
		}
	// The counts are passed in voice, song, text order, which differs from the order of the
	// variables above.
	return new RecordingsSummary (v, s, t);
	} // summarize


//------------------------------------------------------------
public String toString () {
	// Gives the visit id, a space, then the location's text.
	return id + " " + location.toString ();
	} // toString

	} // class Visit
