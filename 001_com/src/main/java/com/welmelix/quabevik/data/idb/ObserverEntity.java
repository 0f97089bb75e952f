/*
 * Links the observer entity to ObserverAccessImpl: it wraps single ids and builds
 * ObserverAccessImpl[] arrays, which can be cast to ObserverAccess[].
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

public class ObserverEntity extends BaseEntity {
		
	ObserverEntity(long entityId) {
		super(entityId);
	}
	
	@Override
	public BaseAccess newInstance(long id, DorsaVo db) {
		return new ObserverAccessImpl(id, db);
	}
	
	@Override
	public BaseAccess[] newArray(int size) {
		return new ObserverAccessImpl[size];
	}
	
}
