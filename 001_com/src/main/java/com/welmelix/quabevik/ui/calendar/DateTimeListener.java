/*
 * Receives the chosen date and time just before it is saved.
 */
package com.welmelix.quabevik.ui.calendar;

import java.util.Date;

public interface DateTimeListener {

    public void dateTimeSet(Date date);
}
