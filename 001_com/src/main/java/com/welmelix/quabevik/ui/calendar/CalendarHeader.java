/*
 * Draws a calendar's title bar, with the month name and year from a Calendar in the centre. When
 * scrolling is on and a listener is given, it adds arrow labels on the left (dir -1) and right
 * (dir 1), whose presses go to a CalendarScrollAdapter. The Calendar is kept by reference, so a
 * caller that moves it calls reinit to refresh the text. release removes the arrows' mouse
 * listeners.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.util.EventUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CalendarHeader extends JPanel
{
  /**
   * Static and reloaded by each constructor; it is indexed by Calendar.MONTH, so it needs an entry
   * for every month value the calendar returns.
   */
  protected static String[] MONTHS;

  protected JComponent[] scrollButtons;
  protected JLabel month;

  protected Calendar calendar;

  public CalendarHeader(Calendar calendar, CalendarListener listener, boolean showScroll)
  {
    super();
    this.calendar = calendar;
    MONTHS = StringUtil.toArray(Resources.getInstance().getString("Calendar.MonthsShort"));
    init(calendar, listener, showScroll);
  }

  protected void init(Calendar calendar, CalendarListener listener, boolean showScroll)
  {
    setLayout(new BorderLayout(1, 1));
    setBackground(Colors.GREY_BLUE);

    month = new JLabel(getMonthYearString(calendar), SwingConstants.CENTER);
    month.setBorder(new EmptyBorder(0,0,0,0));
    month.setFont(new Font("SansSerif", 0, 10));
    add(month, BorderLayout.CENTER);

    if (showScroll && listener != null)
    {
      int m = calendar.get(Calendar.MONTH);
      
      scrollButtons = new JComponent[2];
      scrollButtons[0] = getScrollButton(listener, -1);
      scrollButtons[1] = getScrollButton(listener, 1);
      add(scrollButtons[0], BorderLayout.WEST);
      add(scrollButtons[1], BorderLayout.EAST);
    }
  }

  public void reinit()
  {
    month.setText(getMonthYearString(calendar));
  }

  /**
   * With MONTH 2 this gives MONTHS[2], a space, then the year.
   */
  protected String getMonthYearString(Calendar calendar)
  {
    int m = calendar.get(Calendar.MONTH);
    int y = calendar.get(Calendar.YEAR);
    return MONTHS[m] + " " + String.valueOf(y);
  }

  protected JLabel getScrollButton(CalendarListener listener, int dir)
  {
    JLabel l = new JLabel(new ArrowIcon(dir));
    l.setBackground(Colors.GREY_BLUE);
    l.setHorizontalAlignment(SwingConstants.CENTER);
    l.setBorder(new EmptyBorder(0,5,1,5));
    l.addMouseListener(new CalendarScrollAdapter(listener, dir));

    // The tooltip is picked by the sign of dir, matching the arrow's direction.
    l.setToolTipText(dir < 0
                     ? Resources.getInstance().getString("Calendar.ScrollPrev.TooltipText")
                     : Resources.getInstance().getString("Calendar.ScrollNext.TooltipText"));

    return l;
  }

  public void release()
  {
    // Null when the arrows were never built, and set to null afterwards, so a second call does
    // nothing.
    if (scrollButtons != null)
    {
      EventUtil.releaseMouseListeners(scrollButtons[0]);
      EventUtil.releaseMouseListeners(scrollButtons[1]);
      scrollButtons = null;
    }
  }
}
