/*
 * Reads and writes species records, each with a parent id, a description and a second string id.
 * Through ParentedAccessImpl, getParentId reads the PARENT attribute that getParentAttribute
 * supplies here. The static get methods return one record, all records, or those a SpeciesFilter
 * accepts. add writes all three attributes under the id obtained from identify.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.SpeciesFilter;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.SpeciesAccess;
import com.welmelix.quabevik.data.lang.SpeciesData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of the Specie data objects and QuabevikDB
 * access objects
 */

public class SpeciesAccessImpl extends ParentedAccessImpl
			implements SpeciesAccess {
	
	/**
	 * Entity number 7; its factory creates SpeciesAccessImpl objects for lookups and listings.
	 */
	private static final BaseEntity SPECIES = new SpeciesEntity(7L);
	
	// Attributes:
	private static final Attribute PARENT = new Attribute(71L);		//longValue
	private static final Attribute DESCRIPTION = new Attribute(72L);	//stringValue
	private static final Attribute BWPI_ID = new Attribute(73L);		//stringValue
	
	
	SpeciesAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	@Override
	protected BaseEntity getEntity() { return SPECIES; }
	/**
	 * This override makes the inherited getParentId read attribute 71 for species records.
	 */
	@Override
	protected Attribute getParentAttribute() { return PARENT; }

	protected static SpeciesAccess get(long id, DorsaVo db)
			throws IOException {
		// Returns null, not an exception, when no species record has this id.
		if (exists(SPECIES, id, db)) {
			return new SpeciesAccessImpl(id, db);
		} else {
			return null;
		}
	}
	
	protected static SpeciesAccess[] get(DorsaVo db)
			throws IOException {
		return  (SpeciesAccess[]) getAll(SPECIES, db);
	}
	
	protected static SpeciesAccess[] get(SpeciesFilter filter, DorsaVo db)
			throws IOException {
		// A null from get(db) is returned unchanged; otherwise a new array of accepted records,
		// possibly empty. filter must not be null.
		SpeciesAccess[] all = get(db);
		if (all == null) return null;
		ArrayList<SpeciesAccess> list = new ArrayList<SpeciesAccess>();
		for (int i=0; i < all.length; i++) {
			if (filter.passesFilter(all[i])) list.add(all[i]);
		}
		return list.toArray(new SpeciesAccess[list.size()]);
	}
	
	protected static long add(SpeciesData data, DorsaVo db)
			throws IOException, UpdateException {
		long id = identify(SPECIES, data, db);
		// The parent id is stored as a plain long; nothing here checks that a species with that id
		// exists.
		add(SPECIES, id, PARENT, data.getParentId(), db);
		add(SPECIES, id, DESCRIPTION, data.getDescription(), db);
		add(SPECIES, id, BWPI_ID, data.getBWPiId(), db);
		return id;
	}
	
	//
	// Implementation of SpeciesAccess:
	//
	
	public String getDescription() 
			throws IOException {
		return stringValue(DESCRIPTION);
	}
	
	public String getBWPiId() 
			throws IOException {
		return stringValue(BWPI_ID);
	}
	
}
