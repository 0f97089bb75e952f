/*
 * Supplies the Calendar a month view is built from, tells which dates are visits, and accepts
 * change listeners.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.util.Calendar;

public interface CalendarModel
{
  public Calendar getCalendar();
  public boolean isVisit(CalendarDate d);
  public void addModelListener(CalendarModelListener modelListener);
  public void removeModelListener(CalendarModelListener modelListener);
}
