/*
 * Reads and writes recording records with five attributes: start time, duration, annotation ids,
 * type and audio id. The static get methods return one record, all records, or those a
 * RecordingFilter accepts. add writes all five attributes under one id. That id comes from
 * identify, or from findId, which moves a taken id up a few steps. Two update methods overwrite
 * the audio id, and optionally the duration, of a record that already exists. Each getter reads
 * its attribute from the database when called.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.access.RecordingFilter;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.RecordingAccess;
import com.welmelix.quabevik.data.lang.RecordingData;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementation of the Recording data objects and QuabevikDB
 * access objects
 */

public class RecordingAccessImpl extends BaseAccessImpl
		implements RecordingAccess {
	
	/**
	 * Number of ids above a taken one that findId tries before it gives up.
	 */
	private static int ID_RETRIES = 5;
	/**
	 * Entity number 5; its factory creates RecordingAccessImpl objects for lookups and listings.
	 */
	private static final BaseEntity RECORDING = new RecordingEntity(5L);
	
	// Attributes:
	private static final Attribute STARTTIME = new Attribute(51L);		//longValue
	private static final Attribute DURATION = new Attribute(52L);		//longValue
	private static final Attribute ANNOTATIONID = new Attribute(53L);	//longArray
	private static final Attribute TYPE = new Attribute(54L);			//longValue
	private static final Attribute AUDIOID = new Attribute(55L);		//longValue
	
	
	RecordingAccessImpl(long id, DorsaVo db) {
		super(id, db);
	}
	
	@Override
	protected BaseEntity getEntity() { return RECORDING; }

	protected static RecordingAccess get(long id, DorsaVo db)
			throws IOException {
		if (exists(RECORDING, id, db)) {
			return new RecordingAccessImpl(id, db);
		} else {
			return null;
		}
	}
	
	protected static RecordingAccess[] get(DorsaVo db)
			throws IOException {
		return  (RecordingAccess[]) getAll(RECORDING, db);
	}
	
	protected static RecordingAccess[] get(RecordingFilter filter, DorsaVo db)
			throws IOException {
		// A null from get(db) is returned unchanged; otherwise the result is a new array of the
		// accepted records, possibly empty.
		RecordingAccess[] all = get(db);
		if (all == null) return null;
		ArrayList<RecordingAccess> list = new ArrayList<RecordingAccess>();
		for (int i=0; i < all.length; i++) {
			if (filter.passesFilter(all[i])) list.add(all[i]);
		}
		return list.toArray(new RecordingAccess[list.size()]);
	}
	
	protected static long add(RecordingData data, boolean throwAlreadyExists, DorsaVo db)
			throws IOException, UpdateException {
		// If throwAlreadyExists is true, the id comes from identify. If false, data.getId() goes
		// through findId, so a used id is shifted rather than rejected. Example: id 20 is taken
		// and 21 is free, so the record is stored as 21 and 21 is returned.
		long id = (throwAlreadyExists) ? identify(RECORDING, data, db) : findId(data.getId(), db);
		add(RECORDING, id, STARTTIME, data.getStartTime(), db);
		add(RECORDING, id, DURATION, data.getDuration(), db);
		add(RECORDING, id, ANNOTATIONID, data.getAnnotationIds(), db);
		add(RECORDING, id, TYPE, data.getType(), db);
		add(RECORDING, id, AUDIOID, data.getAudioId(), db);
		return id;
	}
	
	protected static long findId (long id, DorsaVo db) 
			throws IOException, UpdateException {
		// A free id is returned unchanged. If it is taken, id+1 through id+5 are tried in order
		// and the first free one is returned. Example: id 7 with 8 through 12 all taken throws
		// UpdateException.
		if (exists(RECORDING, id, db)) {
			for (int i=1; i<=ID_RETRIES; i++) {
				long newId = id + i;
				if (!exists(RECORDING, newId, db)) {
					return newId;
				}
			}
			throw new UpdateException("Id could not be created");
		}
		return id;
	}
	
	//
	// Implementation of RecordingAccess:
	//
	
	public long getStartTime() 
			throws IOException {
		return longValue(STARTTIME);
	}
	
	public long getDuration() 
			throws IOException {
		return longValue(DURATION);
	}
	
	public long[] getAnnotationIds() 
			throws IOException {
		return longArray(ANNOTATIONID);
	}
	
	public long getType() 
			throws IOException {
		return longValue(TYPE);
	}
	
	public long getAudioId() 
			throws IOException {
		return longValue(AUDIOID);
	}
	
	/* Functions to update audio file ids of an existing recording. */
	protected static void updateAudioId(long id, long audioid, DorsaVo db)
			throws IOException {
		Cu b = null;
		try {
			// The buffer is built as entity, id, attribute. len is taken before the value is
			// appended, and db.update receives it to tell the key part from the value.
			b = Cu.alloc().append(RECORDING).append(id).append(AUDIOID);
			int len = b.length();
			b.append(audioid);
			db.update(b, len);
		} finally {
			b.dispose();
		}
	}
	
	
	protected static void updateAudioIdAndDuration(long id, long audioid, long millis, DorsaVo db)
			throws IOException {
		Cu b = null;
		try {
			b = Cu.alloc().append(RECORDING).append(id).append(AUDIOID);
			int len = b.length();
			b.append(audioid);
			db.update(b, len);
			// clear() lets the same buffer build the duration key. If the audio id update throws,
			// the duration is never written.
			b.clear().append(RECORDING).append(id).append(DURATION);
			len = b.length();
			b.append(millis);
			db.update(b, len);
		} finally {
			b.dispose();
		}
	}

}
