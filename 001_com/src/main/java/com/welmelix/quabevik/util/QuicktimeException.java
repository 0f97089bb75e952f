package com.welmelix.quabevik.util;

/**
 * Thrown when quicktime doesn't work.
 */
public class QuicktimeException extends com.welmelix.quabevik.data.access.NestedException {

	public QuicktimeException(String msg, Throwable t) {
		super(msg, t);
	}

}
