/*
 * Returns max consecutive days as CalendarDates, starting from the first day of the week that
 * holds the given date. Each date is tagged with its month's offset from that date's month. A
 * clone is advanced, so the caller's calendar stays put.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.util.Calendar;
import java.util.Iterator;

public class CalendarWeekIterator implements Iterator {

	protected int i = 0;
	protected int max;
	protected Calendar calendar;
	protected int primaryMonth;
	
	public CalendarWeekIterator(Calendar calendar, int max) {
		this.max = max;
		this.calendar = (Calendar) calendar.clone();
		this.calendar.setLenient(true);
		this.primaryMonth = calendar.get(Calendar.MONTH);
		int dow = calendar.get(Calendar.DAY_OF_WEEK);
		int fdow = calendar.getFirstDayOfWeek();
		// Days to go back wrap around the week: with Monday first, a Sunday date goes back 7 + 1 -
		// 2 = 6 days.
		int daysInWeek = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);
		// move back to the first day of the week
		if (dow > fdow)
			this.calendar.add(Calendar.DAY_OF_MONTH, -1 * (dow - fdow));
		else if (dow < fdow)
			this.calendar.add(Calendar.DAY_OF_MONTH, -1 * (daysInWeek + dow - fdow));
	}

	public boolean hasNext() {
		return i < max;
	}
	
	public Object next() {
		int month = calendar.get(Calendar.MONTH); // 0..11
		int day = calendar.get(Calendar.DAY_OF_MONTH); // 1..max
		int year = calendar.get(Calendar.YEAR);
		int offset = getOffset(month, primaryMonth);
		CalendarDate date = new CalendarDate(year, month, day, offset);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		i++;
		return date;
	}

	public void remove() {
	}

	protected int getOffset(int currentMonth, int primaryMonth) {
		// December beside a January view gives -1 and January beside December gives 1, instead of
		// 11 and -11.
		if (currentMonth == 11 && primaryMonth == 0)
			return -1;
		else if (currentMonth == 0 && primaryMonth == 11)
			return 1;
		return currentMonth-primaryMonth;
	}
}
