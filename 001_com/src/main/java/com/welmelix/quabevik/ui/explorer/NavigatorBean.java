/*
 * Builds the navigation side panel: a gradient title strip on top and a tabbed pane below holding
 * the calendar, the location explorer and the library navigator, added in that order as tabs 0, 1
 * and 2. The constructor stores the three models and then runs init, which creates each child bean
 * inside the tab-building helpers and keeps it in a field. Other code reaches the children through
 * the getters and registers listeners through this class, which passes them straight to the
 * explorer bean or the calendar bean. Other code depends on the tab indices: LibraryNavigator
 * selects index 2 to show the library tab.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.AntiAliasedLabel;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.calendar.CalendarModel;
import com.welmelix.quabevik.ui.calendar.CalendarNavigatorBean;
import com.welmelix.quabevik.ui.calendar.CalendarSelectionListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * The Navigator Bean implements the user interface components necessary for
 * users to navigate the calendar, the locations and the loaded libraries.
 */
public class NavigatorBean extends JPanel {
    protected ExplorerModel explorerModel;
    protected CalendarModel calendarModel;
    protected LibraryModel libraryModel;
    protected JTabbedPane tabbedPane;
    /**
     * calendarBean, explorerBean and libraryNavigator are created by getCalendarPanel and
     * getTabbedPane during init, and they are null until it runs.
     */
    protected CalendarNavigatorBean calendarBean;
    protected ExplorerBean explorerBean;
    protected LibraryNavigator libraryNavigator;

    /**
     * Constructs a new Navigator Bean
     */
    public NavigatorBean(CalendarModel calendarModel, ExplorerModel explorerModel, LibraryModel libraryModel) {
        this.calendarModel = calendarModel;
        this.explorerModel = explorerModel;
        this.libraryModel = libraryModel;
        // init builds every child, so the getters and listener methods below work once the
        // constructor returns.
        init(calendarModel, explorerModel, libraryModel);
    }

    /**
     * The Explorer Bean
     */
    public ExplorerBean getExplorerBean() {
        return explorerBean;
    }

    /**
     * The Library Navigator
     */
    public LibraryNavigator getLibraryNavigator() {
        return libraryNavigator;
    }

    /**
     * The tabbed pane
     */
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Adds a listener for navigation events from the Explorer Bean.
     */
    public void addNavigationListener(NavigationListener listener) {
        // Registers the listener with the explorer bean only.
        explorerBean.addNavigationListener(listener);
    }

    /**
     * Adds a listener for selections in the calendar.
     */
    public void addCalendarSelectionListener(CalendarSelectionListener listener) {
        calendarBean.addCalendarSelectionListener(listener);
    }

    /**
     * Refreshes the calendar display.
     */
    
    public void refresh() {
      // Only the calendar tab is refreshed.
      calendarBean.refresh();
    }

    protected void init(CalendarModel cm, ExplorerModel em, LibraryModel lm) {
        setBackground(Colors.LIGHT_GREY);
        setLayout(new BorderLayout(0, 0));

        // The helper already assigns tabbedPane itself, so this line stores the same object again.
        tabbedPane = getTabbedPane(cm, em, lm);
        add(tabbedPane, BorderLayout.CENTER);

        JPanel titlePanel = getTitlePanel();
        add(titlePanel, BorderLayout.NORTH);
    }

    protected JTabbedPane getTabbedPane(CalendarModel cm, ExplorerModel em, LibraryModel lm) {
        tabbedPane = new JTabbedPane();

        // The order of the addTab calls fixes the indices used below and by LibraryNavigator:
        // calendar is 0, location is 1, library is 2.
        JPanel calendarPanel = getCalendarPanel(cm);

        tabbedPane.addTab(Resources.getInstance().getString("Navigator.CalendarTab.Title"), new ImageIcon(Resources
                .getResource("images/calendar.gif")), calendarPanel, Resources.getInstance().getString(
                "Navigator.CalendarTab.TooltipText"));

        explorerBean = new ExplorerBean(em);
        tabbedPane.addTab(Resources.getInstance().getString("Navigator.LocationTab.Title"), new ImageIcon(Resources
                .getResource("images/location.gif")), explorerBean, Resources.getInstance().getString(
                "Navigator.LocationTab.TooltipText"));

        libraryNavigator = new LibraryNavigator(lm);

        tabbedPane.addTab(Resources.getInstance().getString("Navigator.LibraryTab.Title"), new ImageIcon(Resources
              .getResource("images/bird.gif")), libraryNavigator, Resources.getInstance().getString(
              "Navigator.LibraryTab.TooltipText"));
        tabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 10));
        // Backgrounds are set by index, so these three calls must match the three addTab calls
        // above; an index of 3 or more would throw IndexOutOfBoundsException.
        tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(2, Colors.LIGHT_GREY);

        return tabbedPane;
    }

    protected JPanel getTitlePanel() {
        JPanel p = new GradientPanel(Colors.LIGHT_BLUE_GREY, Colors.BLUE_GREY);
        p.setLayout(new BorderLayout());

        JLabel l = new AntiAliasedLabel(Resources.getInstance().getString("Navigator.Title"));
        l.setFont(new Font("SansSerif", Font.BOLD, 14));
        l.setForeground(Colors.WHITE);
        // The border leaves one pixel above and below the title and five pixels at each side.
        l.setBorder(new EmptyBorder(1, 5, 1, 5));
        p.add(l, BorderLayout.WEST);

        return p;
    }

    protected JPanel getCalendarPanel(CalendarModel cm) {
        JPanel p = new JPanel();
        // A centred FlowLayout keeps the calendar at its preferred size instead of stretching it
        // to fill the tab.
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        p.setBackground(Colors.WHITE);

        calendarBean = new CalendarNavigatorBean(cm, 4);
        p.add(calendarBean);

        return p;
    }
}
