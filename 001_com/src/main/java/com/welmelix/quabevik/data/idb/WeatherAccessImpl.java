/*
 * Reads and writes weather records, each with a single description string. The static get methods
 * return one record, all records, or those a WeatherFilter accepts, filtering in memory. add
 * stores the description under the id from identify, and getDescription reads it back on each
 * call.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.access.WeatherFilter;
import com.welmelix.quabevik.data.lang.WeatherAccess;
import com.welmelix.quabevik.data.lang.WeatherData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Access implementation for Weather data objects.
 */

public class WeatherAccessImpl extends BaseAccessImpl
		implements WeatherAccess {
	
	/**
	 * Entity number 9; its factory creates WeatherAccessImpl objects for lookups and listings.
	 */
	private static final BaseEntity WEATHER = new WeatherEntity(9L);

	// Attributes:
	private static final Attribute DESCRIPTION = new Attribute(91L); //stringValue
	
	
	WeatherAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	@Override
	protected BaseEntity getEntity() { return WEATHER; }
	
	protected static WeatherAccess get(long id, DorsaVo db)
			throws IOException {
		// Returns null rather than throwing when no weather record has this id.
		if (exists(WEATHER, id, db)) {
			return new WeatherAccessImpl(id, db);
		} else {
			return null;
		}
	}
	
	protected static WeatherAccess[] get(DorsaVo db)
			throws IOException {
		return  (WeatherAccess[]) getAll(WEATHER, db);
	}
	
	protected static WeatherAccess[] get(WeatherFilter filter, DorsaVo db)
			throws IOException {
		// A null from get(db) is returned unchanged; otherwise a new array of accepted records,
		// possibly empty.
		WeatherAccess[] all = get(db);
		if (all == null) return null;
		ArrayList<WeatherAccess> list = new ArrayList<WeatherAccess>();
		for (int i=0; i < all.length; i++) {
			if (filter.passesFilter(all[i])) list.add(all[i]);
		}
		return list.toArray(new WeatherAccess[list.size()]);
	}
	
	protected static long add(WeatherData data, DorsaVo db)
			throws IOException, UpdateException {
		// The id is fixed before the description is written, so the returned id is the one the
		// description is stored under.
		long id = identify(WEATHER, data, db);
		add(WEATHER, id, DESCRIPTION, data.getDescription(), db);
		return id;
	}
	
	//
	// Implementation of WeatherAccess:
	//
	
	public String getDescription() 
			throws IOException {
		return stringValue(DESCRIPTION);
	}

}
