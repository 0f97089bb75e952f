/*
 * Keeps an annotation only when its species id equals the id given at construction. The
 * SpeciesData constructor just takes that object's id, so both constructors filter the same way.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.AnnotationFilter;
import com.welmelix.quabevik.data.lang.AnnotationAccess;
import com.welmelix.quabevik.data.lang.SpeciesData;

import java.io.IOException;

/**
 * Passes the annotations of a species.
 */
public class SpeciesAnnotationFilter implements AnnotationFilter {

    private long speciesId;

    public SpeciesAnnotationFilter(long speciesId) {
        this.speciesId = speciesId;
    }

    public SpeciesAnnotationFilter(SpeciesData species) {
        this(species.getId());
    }

    public boolean passesFilter(AnnotationAccess annotation) throws IOException {
        return annotation.getSpeciesId() == speciesId;
    }
}
