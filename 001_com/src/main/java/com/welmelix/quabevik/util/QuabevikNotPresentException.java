package com.welmelix.quabevik.util;

/**
 * Thrown when quabevik is not present.
 */
public class QuabevikNotPresentException extends Exception {

	public QuabevikNotPresentException(String msg) {
		super(msg);
	}

}
