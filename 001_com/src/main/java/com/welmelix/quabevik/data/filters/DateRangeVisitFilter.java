package com.welmelix.quabevik.data.filters;

import com.welmelix.quabevik.data.DataUtil;
import com.welmelix.quabevik.data.access.VisitFilter;
import com.welmelix.quabevik.data.lang.VisitAccess;
import com.welmelix.quabevik.ui.lang.DateRange;

import java.io.IOException;

/**
 * Passes the visits whose date, in the visit's own time zone, lies in a
 * date range.
 */
public class DateRangeVisitFilter implements VisitFilter {

    private DateRange range;

    public DateRangeVisitFilter(DateRange range) {
        this.range = range;
    }

    public boolean passesFilter(VisitAccess visit) throws IOException {
        // The date is taken in the visit's own zone, so a visit near midnight counts on its local
        // date.
        return range.contains(DataUtil.toCalendarDate(visit.getDate(), visit.getTimeZone()));
    }
}
