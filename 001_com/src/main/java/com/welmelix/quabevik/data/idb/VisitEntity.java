/*
 * Links the visit entity to VisitAccessImpl: it wraps single ids and builds VisitAccessImpl[]
 * arrays, which can be cast to VisitAccess[].
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

public class VisitEntity extends BaseEntity {
		
	VisitEntity(long entityId) {
		super(entityId);
	}
	
	@Override
	public BaseAccess newInstance(long id, DorsaVo db) {
		return new VisitAccessImpl(id, db);
	}
	
	@Override
	public BaseAccess[] newArray(int size) {
		return new VisitAccessImpl[size];
	}
	
}
