/*
 * Receives selection events from the calendar navigator: a single date, an extra date, or an
 * ordered date range.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.util.EventListener;

public interface CalendarSelectionListener extends EventListener {

    public void dateSelected(CalendarDate date);

    public void additionalDateSelected(CalendarDate date);

    public void dateRangeSelected(CalendarDate startDate, CalendarDate endDate);

}
