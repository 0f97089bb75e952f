/*
 * Reads and writes visit records. Each record holds a title, comments, a time zone, an observers
 * string, location, weather and date values, and arrays of recording and observer ids. The static
 * get methods return one record, all records, or those a VisitFilter accepts, filtering in memory.
 * add writes all nine attributes under one id from identify. Each getter reads its attribute from
 * the database when called.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.lang.VisitAccess;
import com.welmelix.quabevik.data.lang.VisitData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of the Visit data objects and QuabevikDB
 * access objects
 */

public class VisitAccessImpl extends BaseAccessImpl implements VisitAccess {
	
	/**
	 * Entity number 8; its factory creates VisitAccessImpl objects for lookups and listings.
	 */
	private static final BaseEntity VISIT = new VisitEntity(8L);
	
	// Attributes:
	private static final Attribute TITLE = new Attribute(81L);			//stringValue
	private static final Attribute COMMENTS = new Attribute(82L);		//stringValue
	/**
	 * Holds an array of ids, read back with longArray. The ids are not checked against recording
	 * records here.
	 */
	private static final Attribute RECORDINGID = new Attribute(83L);	//longArray
	private static final Attribute LOCATIONID = new Attribute(84L);		//longValue
	private static final Attribute OBSERVERID = new Attribute(85L);		//longArray
	private static final Attribute WEATHERID = new Attribute(86L);		//longValue
	private static final Attribute DATE = new Attribute(87L);			//longValue
	private static final Attribute TIMEZONE = new Attribute(88L);		//stringValue
	/**
	 * A string kept beside the OBSERVERID array. add writes both, and nothing here keeps them in
	 * step.
	 */
	private static final Attribute OBSERVERS = new Attribute(89L);		//stringValue
	
	VisitAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	@Override
	protected BaseEntity getEntity() { return VISIT; }
	
	protected static VisitAccess get(long id, DorsaVo db)
			throws IOException {
		// Returns null rather than throwing when no visit record has this id.
		if (exists(VISIT, id, db)) {
			return new VisitAccessImpl(id, db);
		} else {
			return null;
		}
	}
	
	protected static VisitAccess[] get(DorsaVo db)
			throws IOException {
		return  (VisitAccess[]) getAll(VISIT, db);
	}
	
	protected static VisitAccess[] get(VisitFilter filter, DorsaVo db)
			throws IOException {
		// A null from get(db) is returned unchanged; otherwise a new array of accepted visits in
		// their original order, possibly empty.
		VisitAccess[] all = get(db);
		if (all == null) return null;
		ArrayList<VisitAccess> list = new ArrayList<VisitAccess>();
		for (int i=0; i < all.length; i++) {
			if (filter.passesFilter(all[i])) list.add(all[i]);
		}
		return list.toArray(new VisitAccess[list.size()]);
	}
	
	protected static long add(VisitData data, DorsaVo db)
			throws IOException, UpdateException {
		// All nine writes share the id fixed here. If a later write throws, the earlier add calls
		// have already run.
		long id = identify(VISIT, data, db);
		add(VISIT, id, TITLE, data.getTitle(), db);
		add(VISIT, id, COMMENTS, data.getComments(), db);
		add(VISIT, id, RECORDINGID, data.getRecordingIds(), db);
		add(VISIT, id, LOCATIONID, data.getLocationId(), db);
		add(VISIT, id, OBSERVERID, data.getObserverIds(), db);
		add(VISIT, id, WEATHERID, data.getWeatherId(), db);
		add(VISIT, id, DATE, data.getDate(), db);
		add(VISIT, id, TIMEZONE, data.getTimeZone(), db);
		add(VISIT, id, OBSERVERS, data.getObservers(), db);
		return id;
	}
	
	//
	// Implementation of VisitAccess:
	//
	
	public String getTitle() 
			throws IOException {
		return stringValue(TITLE);
	}
	
	public String getComments() 
			throws IOException {
		return stringValue(COMMENTS);
	}
	
	public long[] getRecordingIds() 
			throws IOException {
		return longArray(RECORDINGID);
	}
	
	public long getLocationId() 
			throws IOException {
		return longValue(LOCATIONID);
	}
	
	public long[] getObserverIds() 
			throws IOException {
		return longArray(OBSERVERID);
	}
	
	public String getObservers()
			throws IOException {
		return stringValue(OBSERVERS);
	}
	
	public long getWeatherId() 
			throws IOException {
		return longValue(WEATHERID);
	}
	
	public long getDate() 
			throws IOException {
		return longValue(DATE);
	}
	
	public String getTimeZone()
			throws IOException {
		return stringValue(TIMEZONE);
	}
}
