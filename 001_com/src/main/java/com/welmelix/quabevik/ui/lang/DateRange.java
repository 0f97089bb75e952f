package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.util.CalendarIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DateRange implements Comparable {

  protected static final Calendar calendar = new GregorianCalendar();

  protected CalendarDate startDate;
  protected CalendarDate stopDate;


  public DateRange() {
  }

  public DateRange(CalendarDate startDate, CalendarDate stopDate) {
    this.startDate = startDate;
    this.stopDate = stopDate;
  }

  public CalendarDate getStartDate() {
    return startDate;
  }

  public void setStartDate(CalendarDate startDate) {
    this.startDate = startDate;
  }

  public CalendarDate getStopDate() {
    return stopDate;
  }

  public void setStopDate(CalendarDate stopDate) {
    this.stopDate = stopDate;
  }

 /**
  * This method simply checks if a calendar date falls between the 2 ends of this DateRange.
  */
  public boolean contains(CalendarDate date) {
    if (startDate == null && stopDate == null)
      return true;

    if (startDate == null) {
      // Ensure that the date stopDate is known but not the start date.  This
      // corresponds to an open-ended range.
      return date.compareTo(stopDate) <= 0;
    }

    if (stopDate == null) {
      // Ensure that the date startDate is known but not the stop date.  This
      // corresponds to an open-ended range.
      return date.compareTo(startDate) >= 0;
    }
    return date.compareTo(startDate) >= 0 && date.compareTo(stopDate) <= 0;
  }

  /**
   * Indicates whether a date range overlaps this date range.
   */
  public boolean overlaps(DateRange dateRange) {
    CalendarDate startDate = dateRange.getStartDate();
    CalendarDate stopDate = dateRange.getStopDate();
    return dateRange.contains(this.startDate) ||
           dateRange.contains(this.stopDate) ||
           (startDate != null && this.contains(startDate));
  }


  public static final List toCalendarDates(DateRange r) {
    synchronized(calendar) {
      CalendarDate startDate = r.getStartDate();
      CalendarDate stopDate = r.getStopDate();
      List l = new ArrayList();
      if (startDate != null && stopDate != null) {
        Iterator i = new CalendarIterator(calendar, startDate, stopDate, true);
        for (;i.hasNext();) {
          l.add((CalendarDate)i.next());
        }
      }
      return l;
    }
  }


  public String toString() {
    if (startDate != null && stopDate != null) {
      if (startDate.equals(stopDate)) {
        return startDate.toString();
      }
      return startDate.toString() + " - " + stopDate.toString();
    }
    return super.toString();
  }

  public int compareTo(Object o) {
    CalendarDate d1 = getStartDate();
    CalendarDate d2 = ((DateRange)o).getStartDate();
    if (d1 == null) {
      return d2 == null ? 0 : -1;
    }
    if (d2 == null) {
      return 1;
    }
    return d1.compareTo(d2);
  }

  public boolean equals(Object o) {
    return compareTo(o) == 0 && Objects.equals(stopDate, ((DateRange)o).getStopDate());
  }

  public int hashCode() {
    return Objects.hash(startDate, stopDate);
  }


}
