package com.welmelix.quabevik.util;

/**
 * Thrown when the registry isn't accessible for an operation.
 */
public class RegistryNotAccessibleException extends com.welmelix.quabevik.data.access.NestedException {

	public RegistryNotAccessibleException(String msg, Throwable t) {
		super(msg, t);
	}

}
