package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.DataUtil;
import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.lang.VisitAccess;
import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Passes the visits on one of some dates, each visit's date taken in its
 * own time zone.
 */
public class DateVisitFilter implements VisitFilter {

    private List<CalendarDate> dates;

    public DateVisitFilter(CalendarDate date) {
        this(new CalendarDate[] {date});
    }

    public DateVisitFilter(CalendarDate[] dates) {
        // Arrays.asList is backed by the array, so later changes to it are seen. Matching uses
        // CalendarDate.equals.
        this.dates = Arrays.asList(dates);
    }

    public boolean passesFilter(VisitAccess visit) throws IOException {
        return dates.contains(DataUtil.toCalendarDate(visit.getDate(), visit.getTimeZone()));
    }
}
