/*
 * Holds the Calendar shared by the calendar views and the set of dates that have visits, and
 * answers isVisit from that set. reinit reloads the visit dates from the data model when one is
 * given; without one the set stays empty. When built on a data model, it reloads and then tells
 * its own listeners after visits are added, deleted, split, merged or retimed, after general model
 * changes, and after a location change that alters the time zone.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.ModelChanges;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Visit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class DefaultCalendarModel implements CalendarModel {

    protected List listeners = new ArrayList();
    /**
     * Visit dates mapped to themselves and ordered by CalendarDate's natural ordering; isVisit
     * uses only the keys.
     */
    protected SortedMap visits;
    protected Calendar calendar;
    protected DataModel dataModel;

    public DefaultCalendarModel() {
        calendar = new GregorianCalendar(Resources.getInstance().getTimeZone(),
                Resources.getInstance().getLocale());
        reinit();
    }

    public DefaultCalendarModel(long time, String timeZone) {
        Resources.log(new Date(time) + " " +  timeZone);
        calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone),
                Resources.getInstance().getLocale());
        calendar.setTime(new Date(time));
        reinit();
    }

    public DefaultCalendarModel(DataModel dataModel) throws IOException,
                AccessException {
        this.dataModel = dataModel;
        if (dataModel != null) {
            dataModel.addModelListener(new ModelAdapter() {
                public void modelChanged(ModelChanges changes) {
                    reinit();
                    fireModelChanged();
                }

                public void visitDeleted(Visit visit) {
                    reinit();
                    fireModelChanged();
                }

                public void visitAdded(Visit visit) {
                    reinit();
                    fireModelChanged();
                }

                public void locationRefined(VisitData visit, LocationData newLocation,
                                LocationData oldLocation) {
                    String newZone = newLocation.getTimeZone();
                    String oldZone = oldLocation.getTimeZone();
                    // A null zone on either side counts as a change; equal zones skip the reload.
                    if ((newZone == null) || (oldZone == null) || !oldZone.equals(newZone)) {
                        reinit();
                        fireModelChanged();
                    }
                }

                public void recordingTimesReset(Visit visit) {
                    reinit();
                    fireModelChanged();
                }

                public void visitSplit(Visit visit, Visit newVisit) {
                    reinit();
                    fireModelChanged();
                }

                public void visitMerged(Visit merged, Visit deleted) {
                    reinit();
                    fireModelChanged();
                }

            });
        }
        // Uses the application's default zone and locale, not a zone from the data.
        calendar = new GregorianCalendar(Resources.getInstance().getTimeZone(),
                Resources.getInstance().getLocale());
        reinit();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isVisit(CalendarDate date) {
        return visits.get(date) != null;
    }

    /**
     * Builds a fresh map each time; if loading fails the error is only logged, and isVisit answers
     * from whatever dates were loaded before the failure.
     */
    protected void reinit() {
        try {
            visits = new TreeMap();
            if (dataModel != null) {
                CalendarDate[] visitDates = dataModel.getVisitDates();
                for (int i = 0; i < visitDates.length; i++) {
                    visits.put(visitDates[i], visitDates[i]);
                }
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

    /**
     * Calls listeners on the caller's thread while holding the list's lock, so a listener must not
     * add or remove model listeners from inside calendarModelChanged while the iterator is walking
     * the list.
     */
    public void fireModelChanged() {
        synchronized(listeners) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                CalendarModelListener listener = (CalendarModelListener)i.next();
                listener.calendarModelChanged();
            }
        }
    }

    public void addModelListener(CalendarModelListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeModelListener(CalendarModelListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
}
