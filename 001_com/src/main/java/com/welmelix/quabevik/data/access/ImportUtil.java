/*
 * Loads a location tree from a text resource into the store as one transaction. importLocations
 * first adds a World root and a Home Patch child. It then turns each line into a
 * LocationInfoHolder keyed by its dotted description, creates one stored location per holder, and
 * finally links each location to its parent, falling back to World. All writes go through the
 * shared Transactor and are committed once at the end. An IOException or UpdateException triggers
 * a rollback and is rethrown.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.lang.LocationDataImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Provides support for importing data - e.g. installing a country's region list
 */

public class ImportUtil {

    /**
     * Every add and update here goes through this object, and only importLocations commits it or
     * rolls it back.
     */
    protected Transactor transactor;
    protected DataAccess dataAccess;

    // cached locations

    protected LocationDataImpl world;


    public ImportUtil(DataAccess dataAccess, Transactor transactor) {
        this.dataAccess = dataAccess;
        this.transactor = transactor;
    }

    /**
     * Drops the references; importLocations would then fail on the null transactor.
     */
    public void release() {
        this.dataAccess = null;
        this.transactor = null;

        this.world = null;
    }

    /**
     * location names a file under the resources/ prefix, e.g. "regions.txt" opens
     * "resources/regions.txt".
     */
    public void importLocations(String location) throws IOException, UpdateException {

        try {
            Resources.log("Installing locations ...");

            addDefaultLocations();

            BufferedReader in = new BufferedReader(new InputStreamReader(Resources.getResourceAsStream("resources/" + location)));
            String line = in.readLine();
            Map descriptionToHolder = new HashMap();
            while (line != null) {
                readLine(descriptionToHolder, line.trim());
                line = in.readLine();
            }

            // Every location is created before any is linked, so a parent listed later in the
            // file, or reached later in HashMap order, is already in descriptionToData.
            Map descriptionToData = create(descriptionToHolder);

            link(descriptionToHolder, descriptionToData);

            Resources.log("Installed " + descriptionToData.size() + " locations");

            // One commit covers the defaults, the created locations and all parent links.
            transactor.commit();

        } catch (IOException e) {
            // A failed rollback is only logged, so the original exception is the one rethrown.
            try {
                transactor.rollback();

            } catch (Exception ee) {
                Resources.logStackTrace(ee);
            }

            throw e;

        } catch (UpdateException e) {
            try {
                transactor.rollback();

            } catch (Exception ee) {
                Resources.logStackTrace(ee);
            }

            throw e;
        }
    }

    /**
     * Must run before link, which uses world as the fallback parent. World gets UTC and Home Patch
     * the JVM default time zone. Home Patch is re-parented under World and updated after it has
     * been added.
     */
    protected void addDefaultLocations () throws IOException, UpdateException {

        world = new LocationDataImpl(0L, 0L, "Locations.World", "UTC");
        transactor.addLocation(world);

        // create the 'Home Patch' area

        LocationDataImpl homePatch = new LocationDataImpl(0L, 0L, "Locations.HomePatch", TimeZone.getDefault().getID());
        transactor.addLocation(homePatch);
        homePatch.setParentId(world.getId());
        transactor.updateLocation(homePatch);
    }

    /**
     * Skips blank lines and lines starting with #. "Europe.France|Europe/Paris" gives key
     * "Europe.France", time zone "Europe/Paris" and parent "Europe". A line without | has no time
     * zone, and a repeated key replaces the earlier holder.
     */
    protected void readLine(Map descriptionToHolder, String line) {

        if ((line.length() > 0) && (line.startsWith("#") == false)) {
            String key = null; // description
            String tz = null; // timezone

            int i = line.indexOf("|");
            if (i == -1) {
                key = line.trim();
                
            } else {
                key = line.substring(0, i).trim();
                tz = line.substring(i + 1).trim();
            }

            String parent = getParent(key);

            descriptionToHolder.put(key, new LocationInfoHolder(key, parent, tz));
        }
    }

    /**
     * Everything before the last dot: "A.B.C" gives "A.B", and a key with no dot gives null.
     */
    protected String getParent(String key) {
        int j = key.lastIndexOf(".");
        String parent = j == -1 ? null : key.substring(0, j);

        return parent;
    }

    /**
     * A location with no time zone in the file gets UTC.
     */
    protected Map create(Map descriptionToHolder) throws IOException, UpdateException {
        Map descriptionToData =  new HashMap(descriptionToHolder.size());

        Iterator i = descriptionToHolder.keySet().iterator();
        while (i.hasNext()) {
            String description = (String) i.next();
            LocationInfoHolder holder = (LocationInfoHolder) descriptionToHolder.get(description);
            LocationDataImpl loca = new LocationDataImpl();
            loca.setDescription(holder.description);
            loca.setTimeZone(holder.timeZone == null ? "UTC" : holder.timeZone);
            transactor.addLocation(loca);

            descriptionToData.put(description, loca);
        }

        return descriptionToData;
    }

    /**
     * A location whose parent is null or not listed in the file goes under World; any other goes
     * under its parent's stored location. Only keys ending in "Christmas Island" are logged.
     */
    protected void link(Map descriptionToHolder, Map descriptionToData) throws IOException, UpdateException {
        Iterator i = descriptionToHolder.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();

            LocationInfoHolder holder = (LocationInfoHolder) descriptionToHolder.get(key);

            LocationDataImpl loca = (LocationDataImpl) descriptionToData.get(key);

            LocationDataImpl parent = holder.parent != null ? (LocationDataImpl) descriptionToData.get(holder.parent) :(LocationDataImpl) null;

            boolean printit =  false;
            if (key.endsWith("Christmas Island")) {
                printit = true;
            }

            if (loca == null || parent == null) {
                loca.setParentId(world.getId());
                transactor.updateLocation(loca);

                if (printit) {
                    Resources.log("Linked: " + loca.toShortString() + " to " + world.toShortString());
                }

            } else {
                loca.setParentId(parent.getId());
                transactor.updateLocation(loca);

                if (printit) {
                    Resources.log("Linked: " + loca.toShortString() + " to " + parent.toShortString());
                }
            }
        }
    }


    /**
     * One parsed line: the full dotted key, its prefix as parent (or null), and the text after |
     * as time zone (or null).
     */
    public class LocationInfoHolder {

        public String description;
        public String parent;
        public String timeZone;

        public LocationInfoHolder(String description, String parent, String timeZone) {
            this.description = description;
            this.parent = parent;
            this.timeZone = timeZone;
        }

        public String toString() {
            return "{" + description + "->" + parent + ", " + timeZone + "}";
        }
    }



}
