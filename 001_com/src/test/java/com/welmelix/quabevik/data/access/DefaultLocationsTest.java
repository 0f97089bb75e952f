/*
 * Feeds the bundled default location set through ImportUtil into a proxy Transactor that keeps
 * each added location in a map by id. It then checks the ids, resource keys, time zones and parent
 * links that the import produced.
 */
package com.welmelix.quabevik.data.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.lang.LocationDataImpl;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class DefaultLocationsTest {

    /**
     * A new database installs World, Home Patch and the default set, numbered by one counter that
     * starts at 1; the pre-installed locations must end at DataModel.MAX_INSTALLED_LOCATION_ID (423).
     */
    @Test
    public void theDefaultSetFillsTheIdsUpToTheLastPreinstalledOne() throws Exception {
        // Resources needs its directory property, so a fresh temporary folder is supplied only
        // when the build has not set one.
        if (System.getProperty(Resources.JVM_PROPERTY_DIRECTORY) == null) {
            System.setProperty(Resources.JVM_PROPERTY_DIRECTORY, Files.createTempDirectory("quabevik").toString());
        }
        // A one-element array lets the lambda advance the counter, and pre-incrementing from 1
        // makes the first imported id 2.
        final long[] ticket = {1};
        final Map<Long, LocationDataImpl> byId = new HashMap<Long, LocationDataImpl>();
        // Every call except addLocation answers null, which a proxy may only do for void or
        // object-returning methods; a primitive return type would throw NullPointerException on
        // unboxing.
        Transactor t = (Transactor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Transactor.class},
            (proxy, method, args) -> {
                if (method.getName().equals("addLocation")) {
                    LocationDataImpl l = (LocationDataImpl) args[0];
                    if (l.getId() == 0) {
                        l.setId(++ticket[0]);
                    }
                    byId.put(l.getId(), l);
                    return l.getId();
                }
                return null;
            });
        new ImportUtil(null, t).importLocations(Resources.getInstance().getString("Resource.Locations.DefaultSet"));

        assertEquals("Locations.World", byId.get(2L).getDescription());
        assertEquals("Locations.HomePatch", byId.get(3L).getDescription());
        // The counter ends at the last id handed out, so ids 2 to 423 mean 422 imported locations.
        assertEquals(423, ticket[0]);
        for (LocationDataImpl l : byId.values()) {
            String key = l.getDescription();
            // Each description is a resource key whose lookup must give something other than the
            // key itself.
            assertNotEquals(key, Resources.getInstance().getString(key));
            // TimeZone.getTimeZone maps an unknown id to GMT, whose id differs, so a misspelled
            // zone fails here.
            assertEquals(key, l.getTimeZone(), TimeZone.getTimeZone(l.getTimeZone()).getID());
            if (l.getId() > 3) {
                // A key Locations.X.Y expects the parent Locations.X, and a key one level below
                // Locations expects World.
                String parent = key.substring(0, key.lastIndexOf('.'));
                assertEquals(key, parent.equals("Locations") ? "Locations.World" : parent, byId.get(l.getParentId()).getDescription());
            }
        }
    }
}
