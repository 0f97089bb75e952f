/*
 * Caller-supplied yes/no test on a SpeciesAccess, taken by DataAccess's filtered species lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.SpeciesAccess;

import java.io.IOException;

public interface SpeciesFilter {

    public boolean passesFilter (SpeciesAccess species) throws IOException;

}
