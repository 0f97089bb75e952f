package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.BaseAccess;

/**
 * Access to {@link LocationAccessImpl LocationAccessImpl} information in
 * DorsaVo instance.
 */
public class LocationEntity extends BaseEntity {
    LocationEntity(long entityId) {
        super(entityId);
    }
    /**
     * Factory method, for completeness.
     * 
     * @return new LocationAccessImpl instance
     */
    @Override
    public BaseAccess newInstance(long id, DorsaVo db) {
        return new LocationAccessImpl(id, db);
    }

    /**
     * Factory method, to reduce administrivia.
     *
     * @param size array argument
     * @return new LocationAccessImpl[] of given size
     */
    @Override
    public BaseAccess[] newArray(int size) {
        // Returns LocationAccessImpl[], not BaseAccess[], so callers can cast the result to
        // LocationAccess[].
        return new LocationAccessImpl[size];
    }
}
