/*
 * Accepts a location that has the same parent id as a reference location, both ids captured when
 * the filter is built.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.LocationFilter;
import com.welmelix.quabevik.data.lang.LocationAccess;
import com.welmelix.quabevik.data.lang.LocationData;

import java.io.IOException;

/**
 * Passes the other locations with the same parent as a location.
 */
public class SiblingLocationFilter implements LocationFilter {

    private long id;
    private long parentId;

    public SiblingLocationFilter(LocationData location) {
        id = location.getId();
        parentId = location.getParentId();
    }

    public boolean passesFilter(LocationAccess location) throws IOException {
        // The id test drops the reference location itself, which would otherwise pass because it
        // shares its own parent id.
        return location.getParentId() == parentId && location.getId() != id;
    }
}
