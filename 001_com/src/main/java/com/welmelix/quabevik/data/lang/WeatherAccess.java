/*
 * Reads a weather entry's description on top of BaseAccess, possibly throwing IOException.
 */
package com.welmelix.quabevik.data.lang;

import java.io.IOException;

public interface WeatherAccess extends BaseAccess
{
	public String getDescription() throws IOException;
}
