/*
 * Shows a column of month calendars that all share the model's Calendar, keeps the current single
 * selection, and passes selection events from the month beans on to registered
 * CalendarSelectionListener objects. A scroll request moves that Calendar by whole months. It then
 * rebuilds every month bean on the event thread through reinit, which drops the selection unless a
 * date is passed in. Holding a scroll button starts a Swing timer whose ticks repeat the scroll,
 * and the step grows once the tick count passes the number of months shown. Model changes arrive
 * through calendarModelChanged and also lead to a rebuild.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

public class CalendarNavigatorBean extends JPanel implements
        CalendarListener, CalendarModelListener {

    /**
     * Month beans in grid order, first to last; each rebuild releases them and empties the list.
     */
    protected List calendarBeans = new ArrayList();
    /**
     * Anchor for range selection and the date that refresh reselects; clear and every rebuild set
     * it back to null.
     */
    protected CalendarDate selectedDate = null;
    protected CalendarModel model;
    protected CalendarHeader scrollingHeader;
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * Number of stacked months; it fixes the grid rows and the preferred and maximum heights (115
     * and 135 pixels per month).
     */
    protected int months;

    protected int autoScrollDirection = 0;
    /**
     * Timer ticks counted since the current auto-scroll began; set back to zero when scrolling
     * stops.
     */
    protected int scrolls = 0;
    protected boolean autoScrolling = false;
    protected Timer timer;

    public CalendarNavigatorBean(CalendarModel model) {
        this(model, 3);
    }

    public CalendarNavigatorBean(CalendarModel model, int months) {
        this.model = model;
        this.months = months;
        init(model);
    }

    protected void init(CalendarModel model) {
        model.addModelListener(this);
        setBorder(new EmptyBorder(5,5,5,5));
        setLayout(new GridLayout(months, 1));
        setBackground(Colors.WHITE);
        // Pins the shared calendar to the first of its month, so later month additions never clamp
        // the day, as going from the 31st into a shorter month would.
        model.getCalendar().set(Calendar.DAY_OF_MONTH, 1);
        addComponents();
        setPreferredSize(new Dimension(175, months*115));
        setMaximumSize(new Dimension(175, months*135));
        ActionListener autoScroller = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                calendarAutoScrolled();
            }
        };
        // Repeats every 333 ms after a 500 ms initial delay while scrolling is on; each tick goes
        // through calendarAutoScrolled.
        timer = new Timer(333, autoScroller);
        timer.setInitialDelay(500);
    }

    protected void addComponents() {
        // Moves the shared calendar back by months, then forward one month before building each
        // bean, so it ends on the month it started from; with months 3 and a March start it passes
        // December, then January, February and March for beans 0, 1 and 2.
        Calendar calendar = model.getCalendar();
        calendar.add(Calendar.MONTH, -months);
        for (int i = 0; i < months; i++) {
            calendar.add(Calendar.MONTH, 1);
            if (i == 0) {
                // Only the first bean gets the header that carries the scroll controls; the second
                // boolean argument is true only for the last bean, or for the first when months is
                // 1.
                scrollingHeader = new CalendarHeader(model.getCalendar(), this, true);
                addBean(new CalendarBean(model, this, true, months == 1, scrollingHeader));
            } else if (i == (months - 1)) {
                addBean(new CalendarBean(model, this, false, true));
            } else {
                addBean(new CalendarBean(model, this, false, false));
            }
        }
    }

    protected void addBean(CalendarBean cb) {
        calendarBeans.add(cb);
        add(cb);
    }

    protected void reinit(final CalendarDate date) {
        // Deferred so the rebuild always runs on the event dispatch thread, whichever thread asks
        // for it; the steps run in order: release old beans, empty the panel, refresh the header,
        // build new beans for the calendar's current month, lay out, then reselect.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                releaseCalendarBeans();
                removeAll();
                updateHeader();
                addComponents();
                validate();
                // The release step has just cleared selectedDate, so only a date passed in here
                // survives the rebuild.
                if (date != null) {
                    select(date);
                }
            }
        });
    }

    protected void reinit() {
        reinit(null);
    }

    protected void releaseCalendarBeans() {
        for (int i = 0; i < calendarBeans.size(); i++) {
            CalendarBean cb = (CalendarBean)calendarBeans.get(i);
            cb.release();
        }
        calendarBeans.clear();
        selectedDate = null;
    }

    public int getMonths() {
        return months;
    }

    public void refresh() {
        // Reapplies the current selection through dateSelected, which also notifies the listeners
        // again; does nothing when nothing is selected.
        if (selectedDate != null) {
            dateSelected(selectedDate);
        }
    }

    public void calendarScrollStarted(int direction) {
        autoScrollDirection = direction;
        autoScrolling = true;
        startTimer();
    }

    public void calendarScrollStopped(int direction) {
        autoScrolling = false;
        scrolls = 0;
        stopTimer();
    }

    public void calendarScrolled(int direction) {
        // Moves one month at a time unless auto-scroll has run more ticks than the months shown;
        // with months 3, ticks 1 to 3 move one month each and every later tick moves three.
        int scrollAmount = (autoScrolling && scrolls > months) ? months : 1;
        calendarScrolled(direction, scrollAmount);
    }

    public void calendarScrolled(int direction, int amt) {
        if(direction < 0){
            model.getCalendar().add(Calendar.MONTH, -1*amt);
        } else {
            model.getCalendar().add(Calendar.MONTH, 1*amt);
        }
        // The calendar is moved first so the rebuild builds the beans around the new month.
        reinit();
    }

    protected void updateHeader() {
        scrollingHeader.reinit();
    }

    /**
     * Clears earlier highlights in every bean before selecting, which multiSelected does not do,
     * then notifies listeners.
     */
    public void dateSelected(CalendarDate date) {
        clear();
        select(date);
        fireDateSelected(date);
    }

    public void multiSelected(CalendarDate date) {
        select(date);
        fireAdditionalDateSelected(date);
    }

    public void rangeSelected(CalendarDate date) {
        // Needs an earlier single selection as anchor; with none the call does nothing. The anchor
        // stays in selectedDate afterwards, so further range clicks extend from the same day.
        if (selectedDate != null) {
            selectRange(date, selectedDate);
            CalendarDate startDate = CalendarDate.min(date, selectedDate);
            CalendarDate endDate =  CalendarDate.max(date, selectedDate);
            fireDateRangeSelected(startDate, endDate);
        }
    }

    public void calendarModelChanged() {
        reinit();
    }

    public void clear() {
        selectedDate = null;
        for (int i = 0; i < calendarBeans.size(); i++) {
            CalendarBean cb = (CalendarBean) calendarBeans.get(i);
            cb.clear();
        }
    }

    /**
     * Rebuilds around the calendar's current month and selects the date; the calendar itself is
     * not moved to that date.
     */
    public void show(CalendarDate date) {
        reinit(date);
    }

    public void select(CalendarDate date) {
        selectedDate = date;
        for (int i = 0; i < calendarBeans.size(); i++) {
            CalendarBean cb = (CalendarBean) calendarBeans.get(i);
            cb.select(date);
        }
    }

    public void selectRange(CalendarDate d1, CalendarDate d2) {
        CalendarDate startDate = CalendarDate.min(d1, d2);
        CalendarDate endDate =  CalendarDate.max(d1, d2);
        for (int i = 0; i < calendarBeans.size(); i++) {
            CalendarBean cb = (CalendarBean) calendarBeans.get(i);
            cb.selectRange(startDate, endDate);
        }
    }

    public void addCalendarSelectionListener(CalendarSelectionListener l) {
        listenerList.add(CalendarSelectionListener.class, l);
    }

    public void removeCalendarSelectionListener(CalendarSelectionListener l) {
        listenerList.remove(CalendarSelectionListener.class, l);
    }

    protected void fireDateSelected(CalendarDate date) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class and listener in alternating slots, so the loop steps by
        // two from the end and notifies the most recently added listener first.
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == CalendarSelectionListener.class) {
                ((CalendarSelectionListener)listeners[i+1]).dateSelected(date);
            }
        }
    }

    protected void fireAdditionalDateSelected(CalendarDate date) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == CalendarSelectionListener.class) {
                ((CalendarSelectionListener)listeners[i+1]).additionalDateSelected(date);
            }
        }
    }

    protected void fireDateRangeSelected(CalendarDate startDate, CalendarDate endDate) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == CalendarSelectionListener.class) {
                ((CalendarSelectionListener)listeners[i+1]).dateRangeSelected(startDate, endDate);
            }
        }
    }

    protected void startTimer() {
        timer.restart();
    }

    protected void stopTimer() {
        timer.stop();
    }

    protected void calendarAutoScrolled() {
        // This flag makes a tick that arrives after calendarScrollStopped do nothing.
        if (autoScrolling) {
            scrolls++;
            calendarScrolled(autoScrollDirection);
        }
    }
}
