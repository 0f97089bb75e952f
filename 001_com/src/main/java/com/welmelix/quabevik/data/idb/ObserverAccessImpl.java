/*
 * Gives access to stored observer records and adds new ones. Each ObserverAccessImpl holds one
 * record id and a database handle. The static get methods check that an id exists, list every
 * observer record, or keep in memory only those a filter accepts. add stores an observer's name
 * under an id obtained from identify. getName reads the name attribute of the held record each
 * time it is called.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.ObserverFilter;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.ObserverAccess;
import com.welmelix.quabevik.data.lang.ObserverData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of the Observer data objects and QuabevikDB
 * access objects
 */

public class ObserverAccessImpl extends BaseAccessImpl implements ObserverAccess {
	
	/**
	 * Entity number 4 tags every existence check, listing and write in this class; its factory
	 * creates ObserverAccessImpl objects.
	 */
	private static final BaseEntity OBSERVER = new ObserverEntity(4L);
	
	// Attributes:
	private static final Attribute NAME = new Attribute(41L);		//stringValue
	
	
	ObserverAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	@Override
	protected BaseEntity getEntity() { return OBSERVER; }

	protected static ObserverAccess get(long id, DorsaVo db)
			throws IOException {
		// Returns null rather than throwing when no record has this id, so callers must check the
		// result.
		if (exists(OBSERVER, id, db)) {
			return new ObserverAccessImpl(id, db);
		} else {
			return null;
		}
	}
	
	protected static ObserverAccess[] get(DorsaVo db)
			throws IOException {
		// The cast succeeds only if the array's runtime type implements ObserverAccess; a plain
		// BaseAccess[] would throw ClassCastException.
		return  (ObserverAccess[]) getAll(OBSERVER, db);
	}
	
	protected static ObserverAccess[] get(ObserverFilter filter, DorsaVo db)
			throws IOException {
		// A null from get(db) is returned unchanged; otherwise a new array keeps the passing
		// records in their original order and may be empty. filter must not be null.
		ObserverAccess[] all = get(db);
		if (all == null) return null;
		ArrayList<ObserverAccess> list = new ArrayList<ObserverAccess>();
		for (int i=0; i < all.length; i++) {
			if (filter.passesFilter(all[i])) list.add(all[i]);
		}
		return list.toArray(new ObserverAccess[list.size()]);
	}
	
	protected static long add(ObserverData data, DorsaVo db)
			throws IOException, UpdateException {
		// The id is fixed before the name is written, so the name lands under the id that is
		// returned.
		long id = identify(OBSERVER, data, db);
		add(OBSERVER, id, NAME, data.getName(), db);
		return id;
	}
	
	//
	// Implementation of ObserverAccess:
	//
	
	public String getName() 
			throws IOException {
		return stringValue(NAME);
	}
	
}
