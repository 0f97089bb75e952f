/*
 * Links the species entity to SpeciesAccessImpl: it wraps single ids and builds
 * SpeciesAccessImpl[] arrays, which can be cast to SpeciesAccess[].
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

public class SpeciesEntity extends BaseEntity {
		
	SpeciesEntity(long entityId) {
		super(entityId);
	}
	
	@Override
	public BaseAccess newInstance(long id, DorsaVo db) {
		return new SpeciesAccessImpl(id, db);
	}
	
	@Override
	public BaseAccess[] newArray(int size) {
		return new SpeciesAccessImpl[size];
	}
	
}
