/*
 * Builds one month as a Swing panel: a header on top, built here or supplied by the caller, blank
 * white margins at the sides, and in the centre a row of weekday names, a separator and a grid of
 * date cells. Dates in the model's month, plus prior or next month dates when showPrior or
 * showNext is set, become CalendarDateLabel cells kept in dateLabels; every other cell is a blank
 * panel. clear, select and selectRange act only through that map. release detaches the labels,
 * empties the map, and releases the header only when this bean built it.
 */
package com.welmelix.quabevik.ui.calendar;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.util.CalendarWeekIterator;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class CalendarBean extends JPanel
{
  /**
   * Static, so every bean shares one array, reloaded from the resource string by each constructor;
   * index 0 is the label for Calendar day value 1.
   */
  protected static String[] DAY_IN_WEEK;

  protected boolean showPrior;
  protected boolean showNext;
  protected boolean showScroll;
  /**
   * True when init builds the header; release calls header.release only then, leaving a supplied
   * header to whoever made it.
   */
  protected boolean ownsHeader;

  protected CalendarHeader header;
  /**
   * Keyed by CalendarDate in the keys' natural order, which selectRange needs for subMap; it holds
   * only dates that got a label.
   */
  protected TreeMap dateLabels = new TreeMap();

  public CalendarBean(CalendarModel model)
  {
    this(model, null, false, false, false);
  }

  public CalendarBean(CalendarModel model, 
                      CalendarListener listener, 
                      boolean showPrior, 
                      boolean showNext)
  {
    this(model, listener, showPrior, showNext, false);
  }

  public CalendarBean(CalendarModel model, 
                      CalendarListener listener, 
                      boolean showPrior, 
                      boolean showNext, 
                      boolean showScroll)
  {
    super();
    this.showPrior = showPrior;
    this.showNext = showNext;
    this.showScroll = showScroll;
    this.ownsHeader = true;
    DAY_IN_WEEK = StringUtil.toArray(Resources.getInstance().getString("Calendar.DaysOfWeekAbbreviated"));
    init(model, listener, null);
  }

  /**
   * Shows a header made elsewhere; showScroll stays false because no header is built here.
   */
  public CalendarBean(CalendarModel model, 
                      CalendarListener listener, 
                      boolean showPrior, 
                      boolean showNext, 
                      CalendarHeader header)
  {
    super();
    this.showPrior = showPrior;
    this.showNext = showNext;
    this.header = header;
    this.ownsHeader = false;
    DAY_IN_WEEK = StringUtil.toArray(Resources.getInstance().getString("Calendar.DaysOfWeekAbbreviated"));
    init(model, listener, header);
  }

  protected void init(CalendarModel model, CalendarListener listener, CalendarHeader header)
  {
    setLayout(new BorderLayout(1, 1));
    setBackground(Colors.WHITE);

    if (header == null)
    {
      // getHeader also stores the new header in the field, which release relies on.
      add(getHeader(model.getCalendar(), listener), BorderLayout.NORTH);
    }
    else
    {
      add(header, BorderLayout.NORTH);
    }
    add(getBlankPanel(), BorderLayout.WEST);
    add(getBlankPanel(), BorderLayout.EAST);
    add(getCalendar(model, listener), BorderLayout.CENTER);
  }

  public CalendarHeader getHeader(Calendar calendar, CalendarListener listener)
  {
    header = new CalendarHeader(calendar, listener, showScroll);
    return header;
  }

  protected JPanel getCalendar(CalendarModel model, CalendarListener listener)
  {
    JPanel p = new JPanel();
    p.setBackground(Colors.WHITE);
    p.setLayout(new BorderLayout(0, 0));
    p.add(getCalendarHeadingPanel(model.getCalendar()), BorderLayout.NORTH);
    p.add(getCalendarDaysPanel(model, listener), BorderLayout.CENTER);
    return p;
  }

  /**
   *
   *  Gets JPanel with label for each day of the week
   *
   */
  protected JPanel getCalendarHeadingPanel(Calendar calendar)
  {
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout(0, 0));
    p.setBackground(Colors.WHITE);
    p.add(getCalendarHeadingDaysPanel(calendar), BorderLayout.NORTH);
    p.add(new JSeparator(), BorderLayout.SOUTH);
    return p;
  }

  protected JPanel getCalendarHeadingDaysPanel(Calendar calendar)
  {
    JPanel p = new JPanel();
    int daysInWeek = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);

    p.setLayout(new GridLayout(1, daysInWeek));
    p.setBackground(Colors.WHITE);

    int fdow = calendar.getFirstDayOfWeek();

    // (i-1) % daysInWeek wraps past the end: with Monday first (fdow 2) and 7 days, i runs 2 to 8
    // and the indices are 1 to 6, then 0.
    for (int i = fdow; i < fdow + daysInWeek; i++)
    {
      // Calendar day-of-week values run from 1 (Sunday) to 7,
      // the DAY_IN_WEEK array is indexed from 0,
      // so move down an offset of 1
      p.add(getDayInWeekLabel((i-1) % daysInWeek));
    }

    return p;
  }

  /**
   *
   *  Gets JPanel with label for each day-of-month.
   *
   */
  protected JPanel getCalendarDaysPanel(CalendarModel model, CalendarListener listener)
  {
    Calendar calendar = model.getCalendar();
    JPanel p = new JPanel();
    p.setBackground(Colors.WHITE);
    int rows = countRows(calendar);

    int daysInWeek = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);

    // GridLayout fills cells left to right and top to bottom, so the iterator's order becomes the
    // on-screen order; the iterator is given rows*daysInWeek as the cell count.
    p.setLayout(new GridLayout(rows, daysInWeek));

    Iterator i = new CalendarWeekIterator(calendar, rows * daysInWeek);
    while (i.hasNext())
    {
      CalendarDate date = (CalendarDate)i.next();
      JPanel dp = getDatePanel(date, model.isVisit(date), listener);
      p.add(dp);
    }

    return p;
  }

  /**
   * Example: a month whose getActualMaximum(WEEK_OF_MONTH) is 5 gets 6 rows, so 6*7 = 42 cells.
   */
  protected int countRows(Calendar c)
  {
    int r = c.getActualMaximum(Calendar.WEEK_OF_MONTH);

    // always one row more than the weeks of the month
    r++;

    return r;
  }

  /**
   * Only dates that pass this test get a label and a map entry; the rest become blank panels, so
   * select and selectRange ignore them.
   */
  protected JPanel getDatePanel(CalendarDate date, boolean isVisit, CalendarListener listener)
  {
    if (date.isInCurrentMonth() ||
        (date.isInPriorMonth() && showPrior) ||
        (date.isInNextMonth() && showNext))
    {
      CalendarDateLabel cdl = new CalendarDateLabel(date, listener);

      // Visit dates get LIGHT_BLUE_GREY as their default background, which clear restores after a
      // selection.
      if (isVisit) cdl.setDefaultBackground(Colors.LIGHT_BLUE_GREY);
          
      dateLabels.put(date, cdl);
      return cdl;
    }

    return getBlankPanel();
  }

  protected JLabel getDayInWeekLabel(int day)
  {
    Font f = new Font("SansSerif", 0, 10);
    // day must be a valid index into DAY_IN_WEEK; otherwise this throws
    // ArrayIndexOutOfBoundsException.
    JLabel l = new JLabel(DAY_IN_WEEK[day], SwingConstants.CENTER);
    l.setFont(f);
    return l;
  }

  protected JPanel getBlankPanel()
  {
    JPanel p = new JPanel();
    p.setBackground(Colors.WHITE);
    return p;
  }

  /**
   * Puts every label back to its own default background, white or the visit colour.
   */
  public void clear()
  {
    Iterator i = dateLabels.values().iterator();
    while (i.hasNext())
    {
      CalendarDateLabel cdl = (CalendarDateLabel)i.next();
      cdl.clear();
    }
  }

  public void select(CalendarDate d)
  {
    // Dates with no label, such as blank cells, are skipped.
    CalendarDateLabel cdl = (CalendarDateLabel)dateLabels.get(d);
    if (cdl != null) cdl.select();
  }

  public void selectRange(CalendarDate startDate, CalendarDate endDate)
  {
    // The upper bound is exclusive, so endDate.successor() keeps endDate itself: start on day 3
    // and end on day 5 selects 3, 4 and 5. TreeMap.subMap throws IllegalArgumentException if
    // startDate sorts after that bound. Earlier selections are not cleared first.
    Map subMap = dateLabels.subMap(startDate, endDate.successor());
    Iterator i = subMap.values().iterator();
    while (i.hasNext())
    {
      CalendarDateLabel cdl = (CalendarDateLabel)i.next();
      cdl.select();
    } 
  }

  public void release()
  {
    Iterator i = dateLabels.values().iterator();
    while (i.hasNext())
    {
      CalendarDateLabel cdl = (CalendarDateLabel)i.next();
      cdl.release();
    }
    // After this, select, selectRange and clear find no labels and do nothing.
    dateLabels.clear();
    if (header != null)
    {
      if (ownsHeader)
      {
        header.release();
      }
      // The reference is dropped either way, but only an owned header is released.
      header = null;
    }
  }

  protected String toDebugMonthString(int m)
  {
    try
    {
      String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                       "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
      // m is 0-based like Calendar.MONTH; a value outside 0 to 11 throws and falls back to the
      // number as text.
      return months[m];
    }
    catch (Exception e)
    {
      return String.valueOf(m);
    }
  }
}
