package com.welmelix.quabevik.ui.lang;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Month is zero-based, matching Calendar.MONTH and the indexes into MONTHS and SHORT_MONTHS.
 * Equality, ordering and hashCode all ignore offset.
 */
public class CalendarDate implements Comparable {
  protected static final String[] MONTHS = new String[] {"January", "February", "March", "April", "May", "June", "July",
                                                "August", "September", "October", "November", "December"};

  protected static final String[] SHORT_MONTHS = new String[] {"Jan", "Feb", "Mar", "Apr", "May",
      "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

  /**
   * Shared mutable calendar. Every use must hold its lock, because toDate changes its time zone
   * and fields.
   */
  protected static final Calendar calendar = new GregorianCalendar();

  int year;
  int month;
  int day;

  /**
   * Determines where this date lies with respect to a current calendar month.
   * A 0 indicates the current month, a negative value means the prior (previous) month,
   * and a positive value means the next (following) month.
   */
  int offset;

  public CalendarDate(int year, int month, int day) {
    this(year, month, day, 0);
  }

  public CalendarDate(int year, int month, int day, int offset) {
    this.year = year;
    this.month = month;
    this.day = day;
    this.offset = offset;
  }

  public int getDay() {
    return day;
  }

  public int getMonth() {
    return month;
  }

  public int getYear() {
    return year;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isInCurrentMonth() {
    return offset == 0;
  }

  public boolean isInPriorMonth() {
    return offset < 0;
  }

  public boolean isInNextMonth() {
    return offset > 0;
  }

  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  public boolean greaterThan(Object o) {
    return compareTo(o) > 0;
  }

  public boolean lessThan(Object o) {
    return compareTo(o) < 0;
  }

  public static final CalendarDate min(CalendarDate d1, CalendarDate d2) {
    // On equal dates min returns d2 and max returns d1.
    return d1.lessThan(d2) ? d1 : d2;
  }

  public static final CalendarDate max(CalendarDate d1, CalendarDate d2) {
    return !d1.lessThan(d2) ? d1 : d2;
  }

  private static final Date toDate(CalendarDate d) {
    return toDate(d, "UTC");
  }

  /**
   * Returns an instance of a java.util.Date.  The instance is based on the given time zone.
   */
  public static final Date toDate(CalendarDate d, String timeZone) {
    // The time zone is set on each call, because the shared calendar keeps whatever zone the
    // previous caller left.
    synchronized (calendar) {
      calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
      calendar.set(Calendar.YEAR, d.getYear());
      calendar.set(Calendar.MONTH, d.getMonth());
      calendar.set(Calendar.DATE, d.getDay());
      return calendar.getTime();
    }
  }

  public static final CalendarDate fromCalendar(Calendar c) {
    return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
  }

  public static final long distance(CalendarDate cd1, CalendarDate cd2) {
    // Both conversions run under one lock, in UTC. The result is in milliseconds and is never
    // negative.
    synchronized (calendar) {
      Date d1 = toDate(cd1);
      Date d2 = toDate(cd2);
      return Math.abs(d1.getTime() - d2.getTime());
    }
  }

  public int hashCode() {
    // Example: month 3, day 14 adds 314 to year * 100000. Offset is left out, so this agrees with
    // equals.
    return year * 100000 + month * 100 + day;
  }

  public int compareTo(Object o) {

    /**
     * This compareTo method returns a negative integer, zero, or a positive
     * integer as this object is before, logically equal to, or after the
     * specified object, ignoring the offsets.
     */

    CalendarDate cd = (CalendarDate)o;
    int comp;

    comp = getYear() - cd.getYear();
    if (comp != 0) {
      return comp;
    }

    comp = getMonth() - cd.getMonth();
    if (comp != 0) {
      return comp;
    }

    comp = getDay() - cd.getDay();
    return comp;
  }

  public CalendarDate successor() {
    // The day is not normalized here. A day past the month's end only rolls over when the date is
    // converted through the lenient calendar in toDate.
    return new CalendarDate(year, month, day + 1, offset);
  }

  public String toDisplayString() {
    return getYear() + " " + SHORT_MONTHS[getMonth()] + " " + pad(getDay());
  }


  public String toString() {
    return pad(getDay()) + " " + SHORT_MONTHS[getMonth()] + " " + trunc(getYear());
  }

  protected String pad(int d) {
    // Single-digit days get a leading space so the field is always two characters wide, e.g. 5
    // becomes " 5".
    if (d < 10) {
      return " " + d;
    }
    return String.valueOf(d);
  }

  protected String trunc(int year) {
    // Years since 2000, prefixed with a zero.
    int y = year - 2000;
    return "0" + y;
  }
}
