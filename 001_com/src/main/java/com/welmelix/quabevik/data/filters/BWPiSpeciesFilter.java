/*
 * Accepts a species only when it carries a BWPi id, treating a null id as absent.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.SpeciesFilter;
import com.welmelix.quabevik.data.lang.SpeciesAccess;

import java.io.IOException;

/**
 * Passes the species imported from BWPi.
 */
public class BWPiSpeciesFilter implements SpeciesFilter {

    public boolean passesFilter(SpeciesAccess species) throws IOException {
        return species.getBWPiId() != null;
    }
}
