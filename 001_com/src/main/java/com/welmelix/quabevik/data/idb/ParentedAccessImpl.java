package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.ParentedAccess;

import java.io.IOException;

/**
 * Implementation methods for DB objects who have
 * parents as defined by the ParentedAccess interface.
 */

public abstract class ParentedAccessImpl extends BaseAccessImpl
		implements ParentedAccess {
	
	ParentedAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	//Should be implemented by derived classes:
	protected abstract Attribute getParentAttribute();
	
	//
	// Implementation of ParentedAccess:
	//

	public long getParentId() 
			throws IOException {
		// Reads the parent id as a long from whichever attribute the subclass returns, so that
		// attribute must hold a long value.
		return longValue(getParentAttribute());
	}
	
}
