package com.welmelix.quabevik.util;

/**
 * Thrown when the library (disk) is not found.
 */
public class LibraryNotFoundException extends Exception {

	/**
	 * Carries only a message, with no cause.
	 */
	public LibraryNotFoundException(String msg) {
		super(msg);
	}

}
