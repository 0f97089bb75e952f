/*
 * Callback for being told a calendar model has changed.
 */
package com.welmelix.quabevik.ui.calendar;

public interface CalendarModelListener
{
  public void calendarModelChanged();
}
