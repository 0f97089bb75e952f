package com.welmelix.quabevik.util;

/**
 * Thrown when the library (disk) is of an old style.
 */
public class LibraryOldStyleException extends Exception {

	/**
	 * Carries only a message, with no cause.
	 */
	public LibraryOldStyleException(String msg) {
		super(msg);
	}

}
