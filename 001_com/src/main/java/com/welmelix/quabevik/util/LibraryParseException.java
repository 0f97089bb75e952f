package com.welmelix.quabevik.util;

/**
 * Thrown when the library (disk) cannot be parsed.
 */
public class LibraryParseException extends Exception {

	/**
	 * Carries only a message, with no cause.
	 */
	public LibraryParseException(String msg) {
		super(msg);
	}

}
