package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.SpeciesFilter;
import com.welmelix.quabevik.data.lang.SpeciesAccess;

import java.io.IOException;

/**
 * Passes the species that the user defined: those not from BWPi.
 */
public class UserDefinedSpeciesFilter implements SpeciesFilter {

    public boolean passesFilter(SpeciesAccess species) throws IOException {
        // A species without a BWPi id counts as defined by the user.
        return species.getBWPiId() == null;
    }
}
