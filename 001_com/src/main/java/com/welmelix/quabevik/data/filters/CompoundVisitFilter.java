/*
 * Combines two visit filters with a logical and. The second filter runs only when the first
 * accepts, so its cost and any IOException it throws are skipped for rejected visits.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.lang.VisitAccess;

import java.io.IOException;

/**
 * Passes the visits that pass both of two filters.
 */
public class CompoundVisitFilter implements VisitFilter {

    private VisitFilter first;
    private VisitFilter second;

    public CompoundVisitFilter(VisitFilter first, VisitFilter second) {
        this.first = first;
        this.second = second;
    }

    public boolean passesFilter(VisitAccess visit) throws IOException {
        return first.passesFilter(visit) && second.passesFilter(visit);
    }
}
