/*
 * Accepts a location whose parent id equals the id taken from a given location when the filter is
 * built.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.LocationFilter;
import com.welmelix.quabevik.data.lang.LocationAccess;
import com.welmelix.quabevik.data.lang.LocationData;

import java.io.IOException;

/**
 * Passes the children of a location.
 */
public class ChildLocationFilter implements LocationFilter {

    private long parentId;

    public ChildLocationFilter(LocationData location) {
        // The id is read once here, so the filter keeps matching that value even if the location
        // object changes later.
        parentId = location.getId();
    }

    public boolean passesFilter(LocationAccess location) throws IOException {
        return location.getParentId() == parentId;
    }
}
