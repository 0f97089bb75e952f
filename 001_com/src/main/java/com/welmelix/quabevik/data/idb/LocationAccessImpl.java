package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.LocationFilter;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.LocationAccess;
import com.welmelix.quabevik.data.lang.LocationData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Location Access implementation backed by DorsaVo instance.
 */
public class LocationAccessImpl extends ParentedAccessImpl implements LocationAccess {
    /**
     * These ids address stored data, so changing them stops existing locations from being read.
     */
    private static final BaseEntity LOCATION = new LocationEntity(3);
    private static final Attribute PARENT = new Attribute(31);
    private static final Attribute DESCRIPTION = new Attribute(32);
    private static final Attribute TIMEZONE = new Attribute(33);

    LocationAccessImpl(long id, DorsaVo db) {
        super(id, db);
    }

    /**
     * Entity of the data being manipulated.
     *
     * @return entity that corresponds to data being manipulated.
     */
    @Override
    protected BaseEntity getEntity() {
        return LOCATION;
    }

    /**
     * Indicate attribute that represents parentage
     *
     * @return attribute that represents parentage
     */
    @Override
    protected Attribute getParentAttribute() {
        return PARENT;
    }

    /**
     * Static pseudo-constructor, for completeness.
     *
     * @param id Id of this location instance
     * @param db The DorsaVo instance
     * @throws IOException problem reading the database
     * @return location or null
     */
    protected static LocationAccess get(long id, DorsaVo db) throws IOException {
        // Returns null rather than an object for an id that does not exist.
        if (exists(LOCATION, id, db)) {
            return new LocationAccessImpl(id, db);
        } else {
            return null;
        }
    }

    /**
     * Get all top level objects as an array.
     *
     * @param db The DorsaVo instance
     * @throws IOException problem reading the database
     * @return Array of top-level location objects, possibly size 0.
     */
    protected static LocationAccess[] get(DorsaVo db) throws IOException {
        return (LocationAccess[]) getAll(LOCATION, db);
    }

    /**
     * Get filtered list of top level objects as an array.
     *
     * @param f Filter to match
     * @param db The DorsaVo instance
     * @return Array of top-level location objects (possibly size 0) that match
     * the given filter, or null
     * @throws IOException problem reading the database
     */
    protected static LocationAccess[] get(LocationFilter f, DorsaVo db) throws IOException {
        // Keeps the order of get(db) and returns an empty array when nothing matches.
        LocationAccess[] in = get(db);
        if (in == null) {
            return null;
        }
        ArrayList l = new ArrayList();
        for (int i = 0; i < in.length; i++) {
            if (f.passesFilter(in[i])) {
                l.add(in[i]);
            }
        }
        return (LocationAccess[]) l.toArray(new LocationAccess[l.size()]);
    }

    /**
     * Add new Location.
     *
     * @param l LocationData containing state to add.
     * @param db The DorsaVo instance
     * @return The new id
     * @throws UpdateException physical length of data to be added exceeded
     * configured max
     * @throws IOException problem writing the database
     */
    protected static long add(LocationData l, DorsaVo db) throws IOException, UpdateException {
        // The id comes from identify. The parent, description and time zone are then stored under
        // it in turn.
        long id = identify(LOCATION, l, db);
        add(LOCATION, id, PARENT, l.getParentId(), db);
        add(LOCATION, id, DESCRIPTION, l.getDescription(), db);
        add(LOCATION, id, TIMEZONE, l.getTimeZone(), db);
        return id;
    }

    /**{@inheritDoc}.
     */
    public String getDescription() throws IOException {
        return stringValue(DESCRIPTION);
    }

    /**{@inheritDoc}.
     */
    public String getTimeZone() throws IOException {
        return stringValue(TIMEZONE);
    }
}
