/*
 * Caller-supplied yes/no test on an ObserverAccess, taken by DataAccess's filtered observer
 * lookups.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.ObserverAccess;

import java.io.IOException;

public interface ObserverFilter {

    public boolean passesFilter (ObserverAccess observer) throws IOException;

}
