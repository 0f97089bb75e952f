/*
 * Factory for the annotation entity: newInstance wraps a record id and database in an
 * AnnotationAccessImpl, and newArray makes arrays of that type.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

public class AnnotationEntity extends BaseEntity {
		
	AnnotationEntity(long entityId) {
		super(entityId);
	}
	
	@Override
	public BaseAccess newInstance(long id, DorsaVo db) {
		return new AnnotationAccessImpl(id, db);
	}
	
	@Override
	public BaseAccess[] newArray(int size) {
		return new AnnotationAccessImpl[size];
	}
	
}
