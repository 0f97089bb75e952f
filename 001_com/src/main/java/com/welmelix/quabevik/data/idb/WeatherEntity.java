/*
 * Links the weather entity to WeatherAccessImpl: it wraps single ids and builds
 * WeatherAccessImpl[] arrays, which can be cast to WeatherAccess[].
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

public class WeatherEntity extends BaseEntity {
		
	WeatherEntity(long entityId) {
		super(entityId);
	}
	
	@Override
	public BaseAccess newInstance(long id, DorsaVo db) {
		return new WeatherAccessImpl(id, db);
	}
	
	@Override
	public BaseAccess[] newArray(int size) {
		return new WeatherAccessImpl[size];
	}
	
}
