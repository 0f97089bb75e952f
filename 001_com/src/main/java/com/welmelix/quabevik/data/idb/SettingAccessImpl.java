/*
 * Stores application settings keyed by a name string instead of a numeric id. Each setting has one
 * VALUE attribute that holds either a long or a string. All methods are static. Each one builds a
 * buffer of SETTING, name and VALUE and notes its length. It then reads with db.next or writes
 * with db.update, and disposes the buffer in finally.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.DorsaVo;

import java.io.IOException;

/**
 * Access to the application settings stored in the QuabevikDB
 */

public class SettingAccessImpl extends BaseImpl 
		 {
	
	/**
	 * Marks a long setting as absent. A stored value equal to Long.MIN_VALUE is therefore also
	 * treated as absent, and the default replaces it.
	 */
	public static final long NULL_LONG = Long.MIN_VALUE;
	
	private static final EntityClass 
			SETTING 	= new EntityClass(1L);
	/**
	 * Long and string settings share this attribute, so a value must be read with the getter that
	 * matches how it was written.
	 */
	private static final Attribute
			VALUE 		= new Attribute(11L);	// longValue or stringValue
	
	/* Getters for setting variables */
	public static String getStringSetting(String name, String def, DorsaVo db)
			throws IOException {
		String s = getStringSetting(name, db);
		if (s == null) s = def;
		return s;
	}
	
	public static String getStringSetting(String name, DorsaVo db)
			throws IOException {
		String s = null;
		Cu b = null;
		try {
			b = Cu.alloc().append(SETTING).append(name);
			b.append(VALUE);
			int len = b.length();
			// db.next is given the key length. On true the value is read from the buffer starting
			// at that offset; on false the result stays null.
			if (db.next(b, len)) {
				s = b.stringAt(len);
			}
		} finally {
			b.dispose();
		}
		return s;
	}
	public static long getLongSetting(String name, long def, DorsaVo db)
			throws IOException {
		long l = getLongSetting(name, db);
		if (l == NULL_LONG) l = def;
		return l;
	}
	
	public static long getLongSetting(String name, DorsaVo db)
			throws IOException {
		long l = NULL_LONG;
		Cu b = null;
		try {
			b = Cu.alloc().append(SETTING).append(name);
			b.append(VALUE);
			int len = b.length();
			if (db.next(b, len)) {
				l = b.longAt(len);
			}
		} finally {
			b.dispose();
		}
		return l;
	}
	
	/* Setters for setting variables */
	public static void updateStringSetting(String name, String val, DorsaVo db)
			throws IOException {
		Cu b = null;
		try {
			b = Cu.alloc().append(SETTING).append(name).append(VALUE);
			int len = b.length();
			b.append(val);
			db.update(b, len);
		} finally {
			b.dispose();
		}
	}
	
	public static void updateLongSetting(String name, long val, DorsaVo db)
			throws IOException {
		Cu b = null;
		try {
			b = Cu.alloc().append(SETTING).append(name).append(VALUE);
			int len = b.length();
			b.append(val);
			db.update(b, len);
		} finally {
			b.dispose();
		}
	}

}
