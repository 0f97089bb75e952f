/*
 * Stores and reads annotation records in a DorsaVo database. Each annotation is an ANNOTATION
 * entity id that holds four attributes: species id, quantity, comment and stars. The static get
 * and add methods find or create records through the BaseAccessImpl helpers. The instance getters
 * each read one attribute of the record whose id was given at construction.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.AnnotationFilter;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.AnnotationAccess;
import com.welmelix.quabevik.data.lang.AnnotationData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of the Annotation data objects and QuabevikDB
 * access objects
 */

public class AnnotationAccessImpl extends BaseAccessImpl implements AnnotationAccess {
	
	private static final BaseEntity ANNOTATION = new AnnotationEntity(2L);
	
	// Attributes:
	private static final Attribute SPECIESID = new Attribute(21L);	//longValue
	private static final Attribute QUANTITY = new Attribute(22L);	//stringValue
	private static final Attribute COMMENT = new Attribute(23L);	//stringValue
	private static final Attribute STARS = new Attribute(24L);		//longValue
	
	
	AnnotationAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	@Override
	protected BaseEntity getEntity() { return ANNOTATION; }

	/**
	 * Returns null rather than throwing when no annotation with that id exists, so callers must
	 * check the result.
	 */
	protected static AnnotationAccess get(long id, DorsaVo db)
			throws IOException {
		if (exists(ANNOTATION, id, db)) {
			return new AnnotationAccessImpl(id, db);
		} else {
			return null;
		}
	}
	
	protected static AnnotationAccess[] get(DorsaVo db)
			throws IOException {
		return  (AnnotationAccess[]) getAll(ANNOTATION, db);
	}
	
	protected static AnnotationAccess[] get(AnnotationFilter filter, DorsaVo db)
			throws IOException {
		AnnotationAccess[] all = get(db);
		// A null from the unfiltered lookup is passed on as null, not as an empty array. Otherwise
		// the result keeps only the annotations that pass, in their original order.
		if (all == null) return null;
		ArrayList<AnnotationAccess> list = new ArrayList<AnnotationAccess>();
		for (int i=0; i < all.length; i++) {
			if (filter.passesFilter(all[i])) list.add(all[i]);
		}
		return list.toArray(new AnnotationAccess[list.size()]);
	}
	
	protected static long add(AnnotationData data, DorsaVo db)
			throws IOException, UpdateException {
		// The id from identify is used for all four attribute writes and is also the value
		// returned.
		long id = identify(ANNOTATION, data, db);
		add(ANNOTATION, id, SPECIESID, data.getSpeciesId(), db);
		add(ANNOTATION, id, QUANTITY, data.getQuantity(), db);
		add(ANNOTATION, id, COMMENT, data.getComment(), db);
		add(ANNOTATION, id, STARS, data.getStars(), db);
		return id;
	}
	
	//
	// Implementation of AnnotationAccess:
	//
	
	public long getSpeciesId() 
			throws IOException {
		return longValue(SPECIESID);
	}
	
	public String getQuantity() 
			throws IOException {
		return stringValue(QUANTITY);
	}
	
	public String getComment() 
			throws IOException {
		return stringValue(COMMENT);
	}
	
	public int getStars() 
			throws IOException {
		// Stars are stored as a long and narrowed to int here.
		return (int) longValue(STARS);
	}
	
}
