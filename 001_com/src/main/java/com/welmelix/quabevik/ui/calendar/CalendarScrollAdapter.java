/*
 * Turns presses on a scroll control into scroll calls on a CalendarListener in the fixed direction
 * dir. Ctrl jumps twelve months, Shift jumps the page size, and a plain press lets the listener
 * choose the step. Releasing the button or leaving the control stops scrolling.
 */
package com.welmelix.quabevik.ui.calendar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class CalendarScrollAdapter extends MouseAdapter {

    protected CalendarListener listener;
    protected int dir;
    /**
     * Page size for Shift presses, copied from the listener when the adapter is built; setMonths
     * changes it.
     */
    protected int months;

    public CalendarScrollAdapter(CalendarListener listener, int dir) {
        this.listener = listener;
        this.dir = dir;
        months = listener.getMonths();
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public void mousePressed(MouseEvent e) {
        if (e.isControlDown()) {
            listener.calendarScrolled(dir, 12);
        } else if (e.isShiftDown()) {
            listener.calendarScrolled(dir, months);
        } else {
            listener.calendarScrolled(dir);
        }
    }

    public void mouseReleased(MouseEvent e) {
        listener.calendarScrollStopped(dir);
    }

    public void mouseExited(MouseEvent e) {
        listener.calendarScrollStopped(dir);
    }
}
