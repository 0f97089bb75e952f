/*
 * In-memory weather entry that adds its description text to DataObject.
 */
package com.welmelix.quabevik.data.lang;

public interface WeatherData extends DataObject
{
	public String getDescription();
}
