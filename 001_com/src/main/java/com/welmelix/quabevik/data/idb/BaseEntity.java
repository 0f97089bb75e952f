package com.welmelix.quabevik.data.idb;

import com.dorsavo.EntityClass;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

/**
 * Abstract base class for IDB Entities.
 */
public abstract class BaseEntity extends EntityClass {

	/** Constructor
	 * @param entityId the id of the entity
	 */
	BaseEntity (long entityId) {
		// The entity ID goes to EntityClass, which is the first part of every key for this entity.
		// Subclasses supply the factories getAll uses.
		super(entityId);
	}

	/** 
	 * Returns a new instance of the access object for the given ID.
	 * @param id the id of the object
	 * @param db the database
	 * @return the access object
	 */
	public abstract BaseAccess newInstance (long id, DorsaVo db);

	/**
	 * Returns a new array of access objects.
	 * @param size the number of objects
	 * @return the array
	 */
	public abstract BaseAccess[] newArray (int size);
}
