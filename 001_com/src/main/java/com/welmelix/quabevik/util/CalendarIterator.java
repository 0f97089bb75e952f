/*
 * Walks a private copy of a Calendar one day at a time, returning a CalendarDate for each day from
 * the start date up to the stop date. The stop date is included only when inclusive is set.
 * hasNext compares year, then month, then day against the stop date.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Iterates day by day from one date to another, optionally including the stop date.
 */
public class CalendarIterator implements Iterator {
	
	protected Calendar calendar;
	protected CalendarDate startDate;
	protected CalendarDate stopDate;
	protected boolean inclusive;
	
	public CalendarIterator(Calendar calendar, CalendarDate startDate, 
							CalendarDate stopDate, boolean inclusive) {
		// Cloned so that advancing in next() never moves the caller's calendar; time-of-day fields
		// keep the caller's values.
		this.calendar = (Calendar) calendar.clone();
		this.startDate = startDate;
		this.stopDate = stopDate;	
		this.inclusive = inclusive;
		this.calendar.set(Calendar.YEAR, startDate.getYear());
		this.calendar.set(Calendar.MONTH, startDate.getMonth());
		this.calendar.set(Calendar.DAY_OF_MONTH, startDate.getDay());
	}

	public boolean hasNext() {
		int month = calendar.get(Calendar.MONTH); // 0..11
		int day = calendar.get(Calendar.DAY_OF_MONTH); // 1..max
		int year = calendar.get(Calendar.YEAR);
		if (year > stopDate.getYear())
			return false;
		else if (year < stopDate.getYear())
			return true;
		if (month > stopDate.getMonth())
			return false;
		else if (month < stopDate.getMonth())
			return true;
		// Same year and month as the stop date: start 30 Jan and stop 1 Feb yield 30 and 31 Jan,
		// plus 1 Feb when inclusive.
		if (inclusive)
			return day <= stopDate.getDay();
		else
			return day < stopDate.getDay();
	}
	
	public Object next() {
		int month = calendar.get(Calendar.MONTH); // 0..11
		int day = calendar.get(Calendar.DAY_OF_MONTH); // 1..max
		int year = calendar.get(Calendar.YEAR);
		CalendarDate date = new CalendarDate(year, month, day);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return date;
	}

	public void remove() {
	}
	

}
