/*
 * Caller-supplied yes/no test on a WeatherAccess, taken by DataAccess's filtered weather lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.WeatherAccess;

import java.io.IOException;

public interface WeatherFilter {

    public boolean passesFilter (WeatherAccess weather) throws IOException;

}
