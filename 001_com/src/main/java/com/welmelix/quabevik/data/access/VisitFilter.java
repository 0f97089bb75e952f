/*
 * Caller-supplied yes/no test on a VisitAccess, taken by DataAccess's filtered visit lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.VisitAccess;

import java.io.IOException;

public interface VisitFilter {

    public boolean passesFilter (VisitAccess visit) throws IOException;

}
