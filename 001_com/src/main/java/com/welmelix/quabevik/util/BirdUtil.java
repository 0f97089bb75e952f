package com.welmelix.quabevik.util;

import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.lang.LocationData;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides birdhouse specific utilities such as generating simple ids from strings.
 *
 */
public class BirdUtil {

	/**
	 * Get a short path for a location item.
	 * This first discards the root parent.
	 */
	public static String getShortPath(DataModel model, LocationData loc) {
		if (loc == null)
			return "";
		// Any failure while looking up the parent falls back to the bare description.
		try {
			LocationData parent = model.getLocation(loc.getParentId());
			// Only one parent level is shown, and a parent with id 2 is left out. For example, a
			// pond under a park gives "Park > Pond", but under id 2 it gives just "Pond".
			if (parent != null && parent.getId() != 2)
				return parent.getDescription() + " > " + loc.getDescription();
		} catch (Exception e) {
		}
		return loc.getDescription();
	}

	/**
	 * Get a full path for a location item.
	 */
	public static String getLongPath(DataModel model, LocationData loc) {
		StringBuffer b = new StringBuffer();
		String[] path = getPath(model, loc);
		// An empty path gives an empty string. For example, {"A","B","C"} becomes "A > B > C".
		if (path.length > 0) {
			b.append(path[0]);
			for (int i=1; i<path.length; i++)
				b.append(" > ").append(path[i]);
		}
		return b.toString();
	}

	/**
	 * Get path to a location.  Returned in root -> leaf order.
	 */
	public static String[] getPath(DataModel model, LocationData loc) {
		if (loc == null)
			return new String[0];
		// Names are collected leaf first and reversed below into root-first order.
		List names = new ArrayList();
		names.add(loc.getDescription());
		
		try {
			LocationData parent = model.getLocation(loc.getParentId());
			// The walk ends at a missing parent or at id 2, which is never included. An exception
			// also ends it but keeps the names gathered so far.
			while (parent != null && parent.getId() != 2) {
				names.add(parent.getDescription());
				parent = model.getLocation(parent.getParentId());
			}
		} catch (Exception e) {
		}
		
		int len = names.size();
		String[] path = new String[len];
		for (int i=0; i<len; i++)
			path[i] = (String) names.get(len-1-i);
		return path;
	}

	/**
	 * Makes an id from parts.
	 */
	public static String makeId(String parent, String family) {
		String id = parent;
		// A family of "X" in any case, or one equal to the parent, adds no suffix. For example,
		// ("Hawk","Owl") gives "hawk-owl".
		if (!family.equalsIgnoreCase("X") && !parent.equals(family))
			id += "-" + family;
		return makeId(id);
	}

	/**
	 * Makes a simple id from string.
	 */
	public static String makeId(String str) {
		String id = str.toLowerCase();
		id = id.replace(' ', '_');
		id = id.replaceAll("\\(", "");
		id = id.replaceAll("\\)", "");
		id = id.replaceAll("'", "");
		id = id.replaceAll("’", "");
		id = id.replaceAll("&", "");
		id = replaceAll(id, "àèìòùáéíóúâêîôûñëœ", "aeiouaeiouaeiouneo");
		// Only one trailing hyphen is removed.
		id = id.endsWith("-")?id.substring(0, id.length()-1):id;
		return id;
	}
	
	/**
	 * Replaces the specified chars with the specified replacement.
	 */
	protected static String replaceAll(String str, String chars, String replacements) {
		String replaced = str;
		for (int i=0; i<chars.length(); i++) {
			// Characters and replacements pair by position. Each character is used as a regex
			// pattern.
			replaced = replaced.replaceAll(chars.substring(i, i+1), replacements.substring(i, i+1));
		}
		return replaced;		
	}
	
}
