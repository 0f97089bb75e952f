/*
 * One clickable day cell: a white panel with the day number centred in it, in black plain text for
 * the current month and grey italic otherwise. select paints it TAN, and clear returns it to its
 * default background. When a listener is given, mouse presses reach it through a
 * CalendarMouseAdapter.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.util.EventUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CalendarDateLabel extends JPanel
{
  protected CalendarDate date;
  protected CalendarListener listener;
  protected Color bgColor = Colors.WHITE;

  public CalendarDateLabel(CalendarDate date, CalendarListener listener)
  {
    super();
    this.date = date;
    this.listener = listener;
    // init reads the listener field, so both fields must be set before this call.
    init(date);
  }

  protected void init(CalendarDate date)
  {
    setBackground(Colors.WHITE);
    setLayout(new BorderLayout());
    JLabel l = new JLabel();
    add(l, BorderLayout.CENTER);
    int style = Font.PLAIN;

    if (date.isInCurrentMonth())
    {
      l.setForeground(Colors.BLACK);
    }
    else
    {
      l.setForeground(Colors.GREY);
      style = Font.ITALIC;
    }

    l.setFont(new Font("SansSerif", style, 10));
    l.setBorder(new EmptyBorder(0,2,0,2));
    l.setText(String.valueOf(date.getDay()));
    l.setHorizontalAlignment(SwingConstants.CENTER);

    if (listener != null)
    {
      CalendarMouseAdapter mouseAdapter = new CalendarMouseAdapter(listener, getDate());
      addMouseListener(mouseAdapter);
    }
  }

  public CalendarDate getDate()
  {
    return date;
  }

  /**
   * Applies at once through clear, which also removes any current selection.
   */
  public void setDefaultBackground(Color c)
  {
    bgColor = c;
    clear();
  }

  public void select()
  {
    setBackground(Colors.TAN);
    repaint();
  }

  public void clear()
  {
    setBackground(bgColor);
    repaint();
  }

  public void release()
  {
    listener = null;
    // After release, getDate returns null.
    date = null;
    EventUtil.releaseMouseListeners(this);
  }
}
