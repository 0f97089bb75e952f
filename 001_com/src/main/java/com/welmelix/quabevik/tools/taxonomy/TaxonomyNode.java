/*
 * An Announcement subtype whose constructors pass straight to the superclass.
 */
package com.welmelix.quabevik.tools.taxonomy;

import com.welmelix.quabevik.tools.library.Announcement;

public class TaxonomyNode extends Announcement {

	public TaxonomyNode() {
		super();
	}
	
	public TaxonomyNode(String id, String name, String src) {
		super(id, name, src);
	}

}
