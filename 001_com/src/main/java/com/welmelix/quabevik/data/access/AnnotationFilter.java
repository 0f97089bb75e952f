/*
 * Caller-supplied yes/no test on an AnnotationAccess, taken by DataAccess's filtered annotation
 * lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.AnnotationAccess;

import java.io.IOException;

public interface AnnotationFilter {

    public boolean passesFilter (AnnotationAccess annotation) throws IOException;

}
