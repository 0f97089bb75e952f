package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.BaseAccess;
import com.welmelix.quabevik.data.lang.DataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract IDB Access Implementation
 */
public abstract class BaseAccessImpl extends BaseImpl implements BaseAccess, DataObject {

	/** The object's ID. */
	protected long id = 0L;

	/** The database. */
	protected DorsaVo db = null;

	/** Constructor
	 * @param id the ID of the object
	 * @param db the database
	 */
	BaseAccessImpl (long id, DorsaVo db) {
		// An ID of 0 means no ID is assigned yet. identify replaces it with the next value from
		// nextId.
		this.id = id;
		this.db = db;
	}

	/**
	 * Returns the BaseEntity for the object.
	 * @return see above
	 */
	protected abstract BaseEntity getEntity ();



	/**
	 * Returns the ID of the object.
	 * @return the object id
	 */
	public long getId () {
		return id;
	}

	/** Sets the ID of the object.
	 * @param id see above
	 */
	public void setId (long id) {
		this.id = id;
	}


	/**
	 * Returns the next available ID.
	 * @param db the database
	 * @return see above
	 * @throws IOException on IO error
	 * @throws UpdateException on DB error 
	 */
	static long nextId (DorsaVo db) throws IOException, UpdateException {
		// The "ticket" setting holds the last ID handed out. A value of 0 means it was never
		// seeded, so no ID is issued.
		long id = SettingAccessImpl.getLongSetting("ticket", 0L, db);
		if ( id == 0L ) {
			throw new UpdateException("Error getting next ID");
		}
		// Pre-increment keeps the stored and returned values equal. For example, a stored 41
		// returns 42 and stores 42, so the next call gives 43.
		SettingAccessImpl.updateLongSetting("ticket", ++id, db);
		return id;
	}

	/**
	 * Returns true if the ID exists for the entity.
	 * @param entity the entity
	 * @param id the ID
	 * @param db the database
	 * @return see above
	 * @throws IOException on IO error
	 */
	protected static boolean exists (EntityClass entity, long id, DorsaVo db) throws IOException {
		Cu cu = null;

		try {
			// The key prefix is entity then ID. Any entry under it counts as existing, whatever
			// its attribute.
			cu = Cu.alloc().append(entity).append(id);
			int length = cu.length();
			if ( db.next(cu, length) ) {
				return true;
			}
			return false;
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Returns a Set of all the IDs for a range.
	 * @param entity the range
	 * @param db the database
	 * @return see above
	 * @throws IOException on IO error
	 */
	protected static Set getSet (EntityClass entity, DorsaVo db) throws IOException {
		// Each stored value is its own entry, so one ID shows up once per value. The TreeSet drops
		// the repeats and keeps IDs in ascending order.
		Set s = new TreeSet();
		Cu cu = null;

		try {
			cu = Cu.alloc().append(entity);
			int length = cu.length();
			while ( db.next(cu, length) ) {
				// The long right after the entity prefix is the object ID.
				s.add(new Long(cu.longAt(length)));
			}
		}
		finally {
			cu.dispose();
		}
		return s;
	}

	/**
	 * Returns an array of objects in the specified range.
	 * @param entity the range
	 * @param db the database
	 * @return see above
	 * @throws IOException on IO error
	 */
	protected static BaseAccess[] getAll (BaseEntity entity, DorsaVo db) throws IOException {
		BaseAccess[] result;
		Set s = getSet(entity, db);

		// The array holds one element per distinct ID, in ascending ID order.
		result = entity.newArray(s.size());

		Iterator it = s.iterator();
		int i=0;
		while ( it.hasNext() ) {
			long id = ((Long)it.next()).longValue();
			result[i++] = entity.newInstance(id, db);
		}
		return result;
	}

	/**
	 * Assigns an ID to an object if it does not already have one or
	 * generates an exception if the object already exists.
	 * @param entity the entity
	 * @param dob the object
	 * @param db the database
	 * @throws IOException on IO error
	 * @throws UpdateException on update error
	 */
	protected static long identify (BaseEntity entity, DataObject dob, DorsaVo db) throws IOException, UpdateException {
		long id = dob.getId();

		// A nonzero ID chosen by the caller is kept only if nothing is stored under it yet. An ID
		// of 0 always gets a fresh ID.
		if ( ( id != 0L ) && exists(entity, id, db) ) {
			throw new UpdateException("Already exists");
		}

		id = (id == 0L) ? nextId(db) : id;

		dob.setId(id);
		return id;
	}

	/**
	 * Adds a long value.
	 * @param entity the entity (range)
	 * @param id the object ID
	 * @param attribute the attribute
	 * @param value the value
	 * @param db the database
	 * @throws IOException on IO error
	 */
	protected static void add (EntityClass entity, long id, Attribute attribute, long value, DorsaVo db) throws IOException {
		// Zero is never stored, so longValue reports a missing attribute as 0.
		if ( value == 0L ) {
			return;
		}
		Cu cu = null;
		try {
			cu = Cu.alloc().append(entity).append(id).append(attribute).append(value);
			db.insert(cu);
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Adds a string value.
	 * @param entity the entity (range)
	 * @param id the object ID
	 * @param attribute the attribute
	 * @param value the value
	 * @param db the database
	 * @throws IOException on IO error
	 */
	protected static void add (EntityClass entity, long id, Attribute attribute, String value, DorsaVo db) throws IOException {
		// Null is not stored, so stringValue returns null for a missing attribute.
		if ( value == null ) {
			return;
		}
		Cu cu = null;
		try {
			cu = Cu.alloc().append(entity).append(id).append(attribute).append(value);
			db.insert(cu);
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Adds a list of values.
	 * @param entity the entity (range)
	 * @param id the object id
	 * @param attribute the attribute
	 * @param vals the values
	 * @param db the database
	 * @throws IOException on IO error
	 */
	protected static void add (EntityClass entity, long id, Attribute attribute, long[] vals, DorsaVo db) throws IOException {
		if ( (vals == null) || (vals.length == 0) ) {
			return;
		}

		Cu cu = null;
		try {
			cu = Cu.alloc().append(entity).append(id).append(attribute);
			int length = cu.length();

			for ( int i = 0; i < vals.length; i++ ) {
				long val = vals[i];
				// Zero elements are skipped, so longArray can return fewer values than were passed
				// in.
				if ( val == 0L ) {
					continue;
				}
				cu.append(vals[i]);
				db.insert(cu);
				// Cut the key back to entity, ID and attribute, so the next value follows the
				// prefix rather than the previous value.
				cu.setLength(length);
			}
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Returns a string value.
	 * @param attribute the attribute
	 * @return see above
	 * @throws IOException on IO error
	 */
	protected String stringValue (Attribute attribute) throws IOException {
		Cu cu = null;

		try {
			cu = Cu.alloc().append(getEntity()).append(id);
			cu.append(attribute);
			int length = cu.length();
			// Only the first entry under the attribute prefix is read, and any further values are
			// ignored.
			if ( !db.next(cu, length) ) {
				return null;
			}
			return cu.stringAt(length);
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Returns a long value.
	 * @param attribute the attribute
	 * @return see above
	 * @throws IOException on IO error
	 */
	protected long longValue (Attribute attribute) throws IOException {
		Cu cu = null;

		try {
			cu = Cu.alloc().append(getEntity()).append(id);
			cu.append(attribute);
			int length = cu.length();
			if ( !db.next(cu, length) ) {
				return 0L;
			}
			return cu.longAt(length);
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Returns a list of long values.
	 * @param attribute the attribute
	 * @return see above
	 * @throws IOException on IO error
	 */
	protected long[] longArray (Attribute attribute) throws IOException {
		Cu cu = null;

		ArrayList list = new ArrayList();

		try {
			cu = Cu.alloc().append(getEntity()).append(id);
			cu.append(attribute);
			int length = cu.length();

			// Every value under the attribute prefix is collected in the order the database yields
			// it. An absent attribute gives an empty array, not null.
			while ( db.next(cu, length) ) {
				list.add(new Long(cu.longAt(length)));
			}

			long[] res = new long[list.size()];

			for ( int i=0; i<list.size(); i++ ) {
				res[i] = ((Long)list.get(i)).longValue();
			}

			return res;
		}
		finally {
			cu.dispose();
		}
	}


	/**
	 * Deletes the object.
	 * @throws IOException on IO error
	 * @throws UpdateException on Update error
	 */
	protected void delete () throws UpdateException, IOException {
		delete(true);
	}

	/**
	 * Deletes the object.
	 * @param complain if true throws an exception if the object doesn't exist
	 * @throws IOException on IO error
	 * @throws UpdateException on Update error
	 */
	protected void delete (boolean complain) throws UpdateException, IOException {
		// With complain false, a missing object is not an error and the loop below removes
		// nothing.
		if ( !exists(getEntity(), id, db) && complain ) {
			throw new UpdateException("doesn't exist");
		}

		Cu cu = null;
		try {
			cu = Cu.alloc().append(getEntity()).append(id);
			int length = cu.length();
			// Removes every entry under the entity and ID prefix, which covers all attributes of
			// the object.
			while ( db.next(cu, length) ) {
				db.delete(cu);
			}
		}
		finally {
			cu.dispose();
		}
	}

	/**
	 * Returns true if two objects are the same.
	 * @param o the object to compare to
	 * @return true if the two objects are the same
	 */
	@Override
	public boolean equals (Object o) {
		// Equality is by ID alone, so objects of different entities with the same ID compare
		// equal.
		DataObject dob = (DataObject)o;
		return dob.getId() == id;
	}

	/**
	 * Release resources.
	 */
	public void dispose () {
		// Only drops the reference and does not close the database.
		db = null;
	}
}
