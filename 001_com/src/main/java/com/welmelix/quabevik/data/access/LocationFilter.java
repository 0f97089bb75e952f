/*
 * Caller-supplied yes/no test on a LocationAccess, taken by DataAccess's filtered location
 * lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.LocationAccess;

import java.io.IOException;

public interface LocationFilter {

    public boolean passesFilter (LocationAccess location) throws IOException;

}
