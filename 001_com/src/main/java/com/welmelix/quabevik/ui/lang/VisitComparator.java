/*
 * Orders visits by date or by location, with each key breaking ties in the other. The mode given
 * at construction picks the primary key: DATE puts date first, and any other value, LOCATION
 * included, puts location first. Both keys are read through VisitData, so any VisitData can be
 * compared.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.data.lang.VisitData;

import java.util.Comparator;

public class VisitComparator implements Comparator {

	public static final int DATE = 0;
	public static final int LOCATION = 1;

	protected int mode;

//-----------------------------------------------------------------------------------------------
public VisitComparator (int mode) {
	this.mode = mode;
	} // VisitComparator


//-----------------------------------------------------------------------------------------------
public int compare (Object o1, Object o2) {
	VisitData v1 = (VisitData)o1;
	VisitData v2 = (VisitData)o2;
	int c = 0;
	// When two dates are equal, the location id decides.
	if (mode == DATE) {
		c = compareByDate (v1, v2);
		if (c == 0) {
			c = compareByLocation (v1, v2);
			}
		}
	else {
		c = compareByLocation (v1, v2);
		if (c == 0) {
			c = compareByDate (v1, v2);
			}
		}
	return c;
	} // compare


//-----------------------------------------------------------------------------------------------
public int compareByDate (VisitData v1, VisitData v2) {
	return Long.compare (v1.getDate(), v2.getDate());
	} // compareByDate


//-----------------------------------------------------------------------------------------------
public int compareByLocation (VisitData v1, VisitData v2) {
	// The sign follows the difference of the location ids: ids 3 and 7 give -4, so location 3
	// sorts first.
	return (int)(v1.getLocationId() - v2.getLocationId());
	} // compareByLocation

	} // class VisitComparator
