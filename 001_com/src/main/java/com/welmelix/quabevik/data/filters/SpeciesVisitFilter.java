/*
 * Decides whether a visit has any recording that carries an annotation of one species. Each
 * recording and annotation is looked up through the DataAccess given at construction. The scan
 * stops at the first match, so its cost grows with the recordings and annotations checked before
 * one is found.
 */
package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.lang.AnnotationAccess;
import com.welmelix.quabevik.data.lang.RecordingAccess;
import com.welmelix.quabevik.data.lang.VisitAccess;

import java.io.IOException;

/**
 * Passes the visits with a recording annotated with a species.
 */
public class SpeciesVisitFilter implements VisitFilter {

    private long speciesId;
    private DataAccess dataAccess;

    public SpeciesVisitFilter(long speciesId, DataAccess dataAccess) {
        this.speciesId = speciesId;
        this.dataAccess = dataAccess;
    }

    public boolean passesFilter(VisitAccess visit) throws IOException {
        try {
            long[] recordingIds = visit.getRecordingIds();
            for (int i = 0; i < recordingIds.length; ++i) {
                RecordingAccess recording = dataAccess.getRecordingAccess(recordingIds[i]);
                // A recording id with no recording behind it counts as having no annotations,
                // rather than failing the visit.
                long[] annotationIds = (recording == null) ? new long[0] : recording.getAnnotationIds();
                for (int j = 0; j < annotationIds.length; ++j) {
                    AnnotationAccess annotation = dataAccess.getAnnotationAccess(annotationIds[j]);
                    if (annotation != null && annotation.getSpeciesId() == speciesId) {
                        return true;
                    }
                }
            }
            return false;
        } catch (AccessException e) {
            // The lookups throw AccessException, which is rethrown as IOException with its message
            // and cause kept, to fit the filter's signature.
            throw new IOException(e.getMessage(), e);
        }
    }
}
