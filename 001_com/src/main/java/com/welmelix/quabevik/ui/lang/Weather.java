/*
 * A weather record keyed by id with an optional description. It is built from an id alone, from an
 * id and a description, or from an existing WeatherData.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.data.lang.WeatherData;
import com.welmelix.quabevik.data.lang.WeatherDataImpl;

/**
 * Representation of the weather when observations were taken.
 */
public class Weather extends WeatherDataImpl {

//----------------------------------------------------------------------------------------------------
public Weather (long id) {
	// A weather built from an id alone gets a null description.
	super (id, null);
	} // Weather


//----------------------------------------------------------------------------------------------------
public Weather (long id, String description) {
	super (id, description);
	} // Weather


//----------------------------------------------------------------------------------------------------
public Weather (WeatherData weather) {
	super (weather);
	} // Weather

	} // class Weather
