/*
 * Caller-supplied yes/no test on a RecordingAccess, taken by DataAccess's filtered recording
 * lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.RecordingAccess;

import java.io.IOException;

public interface RecordingFilter {

    public boolean passesFilter (RecordingAccess recording) throws IOException;

}
