/*
 * Callbacks a calendar view sends: scroll start, steps and stop with an amount; single, multi and
 * range date selection; the month count; and a refresh request.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.ui.lang.CalendarDate;

public interface CalendarListener
{
  public void calendarScrollStarted(int amount);
  public void calendarScrolled(int amount);
  public void calendarScrollStopped(int amount);
  public void calendarScrolled(int amount, int direction);
  public void dateSelected(CalendarDate date);
  public void multiSelected(CalendarDate date);
  public void rangeSelected(CalendarDate date);
  public int getMonths(); // number of months shown
  public void refresh(); // refresh data shown
}
