/*
 * Turns a press on one date cell into a selection callback for that cell's fixed date.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.ui.lang.CalendarDate;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class CalendarMouseAdapter extends MouseAdapter
{
  protected CalendarListener listener;
  protected CalendarDate date;

  public CalendarMouseAdapter(CalendarListener listener, CalendarDate date)
  {
    super();
    this.listener = listener;
    this.date = date;
  }

  public void mousePressed(MouseEvent e)
  {
    // Ctrl alone means multi-select; any press with Shift, with or without Ctrl, means range; a
    // plain press selects one date.
    if (e.isControlDown() && !e.isShiftDown())
    {
      listener.multiSelected(date);
    }
    else if (e.isShiftDown())
    {
      listener.rangeSelected(date);
    }
    else
    {
      listener.dateSelected(date);
    }
  }
}
