package com.welmelix.quabevik.tools.library;

import java.util.Map;

public class SilentNode extends Announcement {
	/**
	 * Creates a new SilentNode object.
	 */
	public SilentNode() {
	}

	/**
	 * Creates a new SilentNode object.
	 *
	 * @param an
	 */
	public SilentNode(SilentNode an) {
		super( an);
	}

	/**
	 * Creates a new SilentNode object.
	 *
	 * @param s
	 */
	public SilentNode(String s) {
		// The string serves as both id and title, with no source.
		super( s, s, null);
	}

	/**
	 * Silent nodes add nothing to the template.
	 *
	 * @param b
	 * @param m
	 */
	protected void appendThisTemplate(StringBuffer b, Map m) {
	}
}
