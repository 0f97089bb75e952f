package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.access.UpdateException;

/**
 * Exception to use when a element exists and is a problem, e.g. when importing data
 */
public class ElementExistsException extends UpdateException
{
	/**
	 * Constructor
	 * @param msg description of the exception
	 */
	public ElementExistsException(String msg)
	{
		// Being an UpdateException, this is also caught by handlers written for UpdateException.
		super(msg);
	}
}
