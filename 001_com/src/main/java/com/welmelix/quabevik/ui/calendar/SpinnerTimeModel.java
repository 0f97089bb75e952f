/*
 * Spinner model over a Calendar in a fixed time zone whose value is the formatted time of day.
 * Each step moves the calendar itself by 15 minutes and wraps within the same day. The first step
 * snaps the time to a quarter hour, and setDate changes only the date part, so getTime returns the
 * chosen day at the chosen time.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.AbstractSpinnerModel;

public class SpinnerTimeModel extends AbstractSpinnerModel {

    private Calendar calendar;
    private String timeZone;
    /**
     * Set by the first round and never cleared, so only the first step snaps.
     */
    private boolean rounded = false;


    public SpinnerTimeModel(long time, String timeZone) {
        calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone),
                Resources.getInstance().getLocale());
        calendar.setTime(new Date(time));
        this.timeZone = timeZone;
    }

    public long getTime() {
        return calendar.getTime().getTime();
    }

    public CalendarDate getCalendarDate() {
        return CalendarDate.fromCalendar(calendar);
    }

    public Object getNextValue() {
        if (!rounded) {
            round(calendar);
        }
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.MINUTE, 15);
        // Past midnight wraps to the start of the same day: from 23:45 the add reaches 00:00 of
        // the next day, is undone, and becomes 00:00 of the original date.
        if (calendar.get(Calendar.DAY_OF_YEAR) != day) {
            calendar.add(Calendar.MINUTE, -15);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        return format(calendar);
    }

    public Object getPreviousValue() {
        if (!rounded) {
            round(calendar);
        }
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.MINUTE, -15);
        // The same wrap backwards: from 00:00 the step lands on the previous day, so the time
        // becomes 23:45 of the original date.
        if (calendar.get(Calendar.DAY_OF_YEAR) != day) {
            calendar.add(Calendar.MINUTE, 15);
            calendar.set(Calendar.MINUTE, 45);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
        }
        return format(calendar);
    }

    public Object getValue() {
        return format(calendar);
    }

    public void setValue(Object value) {
        // The argument is not read; only stepping and setDate change the calendar, and this just
        // tells the spinner to fetch getValue again.
        fireStateChanged();
    }

    public void setDate(int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        this.setValue(format(calendar));
    }

    protected String format(Calendar calendar) {
        return Resources.getInstance().getDisplayTime(calendar.getTime().getTime(), timeZone);
    }

    // Rounds to the nearest quarter hour
    protected void round(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 8)  {
            calendar.set(Calendar.MINUTE, 0);
        } else if (minute < 23) {
            calendar.set(Calendar.MINUTE, 15);
        } else if (minute < 38) {
            calendar.set(Calendar.MINUTE, 30);
        } else if (minute < 53) {
            calendar.set(Calendar.MINUTE, 45);
        } else {
            calendar.set(Calendar.MINUTE, 0);
            // For example, 10:52 becomes 10:45 and 10:53 becomes 11:00, while 23:55 rolls into
            // 00:00 of the next day.
            calendar.add(Calendar.HOUR, 1);
        }
        rounded = true;
    }
}
