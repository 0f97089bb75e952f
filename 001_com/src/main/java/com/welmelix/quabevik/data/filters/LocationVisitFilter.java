/*
 * Accepts a visit whose location id matches the id taken from a location when the filter is built.
 * The match is by id, not by the location object.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.VisitAccess;

import java.io.IOException;

/**
 * Passes the visits to a location.
 */
public class LocationVisitFilter implements VisitFilter {

    private long locationId;

    public LocationVisitFilter(LocationData location) {
        locationId = location.getId();
    }

    public boolean passesFilter(VisitAccess visit) throws IOException {
        return visit.getLocationId() == locationId;
    }
}
