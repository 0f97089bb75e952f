/*
 * Builds a side panel that stacks a gradient title bar above a three-tab pane showing a calendar,
 * a location explorer and a library navigator, each built from the model passed to the
 * constructor. The constructor stores the models and then calls init, which creates all child
 * components at once. The getters and the two listener registration methods hand back or forward
 * to those children, so they only work once construction has finished. Listeners are not held here
 * but passed straight to the explorer and calendar beans.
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
 * Navigator panel with calendar, location and library tabs under a title bar.
 */
public class NavigatorBean extends JPanel {
    
    /**
     * Set before init runs, so an overriding init could read these fields as well as its
     * parameters.
     */
    protected ExplorerModel explorerModel;
    protected CalendarModel calendarModel;
    protected LibraryModel libraryModel;
    
    /**
     * Child components, all null until init has run from the constructor.
     */
    protected JTabbedPane tabbedPane;
    protected CalendarNavigatorBean calendarBean;
    protected ExplorerBean explorerBean;
    protected LibraryNavigator libraryNavigator;

    public NavigatorBean(CalendarModel calendarModel, ExplorerModel explorerModel, LibraryModel libraryModel) {
        this.calendarModel = calendarModel;
        this.explorerModel = explorerModel;
        this.libraryModel = libraryModel;
        // Runs from the constructor, so a subclass that overrides init executes it before that
        // subclass's own field initializers.
        init(calendarModel, explorerModel, libraryModel);
    }

    public ExplorerBean getExplorerBean() {
        return explorerBean;
    }

    public LibraryNavigator getLibraryNavigator() {
        return libraryNavigator;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Forwards to the location tab's bean, which init has already created.
     */
    public void addNavigationListener(NavigationListener navigationListener) {
        explorerBean.addNavigationListener(navigationListener);
    }

    public void addCalendarSelectionListener(CalendarSelectionListener calendarSelectionListener) {
        calendarBean.addCalendarSelectionListener(calendarSelectionListener);
    }

    protected void init(CalendarModel calendarModel, ExplorerModel explorerModel, LibraryModel libraryModel) {
        setBackground(Colors.LIGHT_GREY);
        setLayout(new BorderLayout(0, 0));

        // BorderLayout places by constraint, so the title bar ends up NORTH even though it is
        // added second.
        tabbedPane = getTabbedPane(calendarModel, explorerModel, libraryModel);
        add(tabbedPane, BorderLayout.CENTER);
        
        JPanel titlePanel = getTitlePanel();
        add(titlePanel, BorderLayout.NORTH);
    }

    protected JTabbedPane getTabbedPane(CalendarModel calendarModel, ExplorerModel explorerModel,
            LibraryModel libraryModel) {
        // Assigns the field directly as well as returning it, so the tab helpers and the
        // index-based styling below all act on the same pane.
        tabbedPane = new JTabbedPane();

        JPanel panel = getCalendarPanel(calendarModel);
        tabbedPane.addTab(Resources.getInstance().getString("Navigator.CalendarTab.Title"), new ImageIcon(
                Resources.getResource("images/calendar.gif")), panel,
                Resources.getInstance().getString("Navigator.CalendarTab.TooltipText"));
        
        explorerBean = new ExplorerBean(explorerModel);
        tabbedPane.addTab(Resources.getInstance().getString("Navigator.LocationTab.Title"), 
                new ImageIcon(Resources.getResource("images/location.gif")), explorerBean,
                Resources.getInstance().getString("Navigator.LocationTab.TooltipText"));

        libraryNavigator = new LibraryNavigator(libraryModel);
        tabbedPane.addTab(Resources.getInstance().getString("Navigator.LibraryTab.Title"), new ImageIcon(
                Resources.getResource("images/bird.gif")), libraryNavigator,
                Resources.getInstance().getString("Navigator.LibraryTab.TooltipText"));
        // Tab indices follow the addTab order: 0 calendar, 1 location, 2 library. Adding or
        // reordering tabs means updating these setBackgroundAt calls, which throw for an index
        // that has no tab.
        tabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 10));
        tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(2, Colors.LIGHT_GREY);
        return tabbedPane;
    }

    protected JPanel getTitlePanel() {
        JPanel titlePanel = new GradientPanel(Colors.LIGHT_BLUE_GREY, Colors.BLUE_GREY);
        titlePanel.setLayout(new BorderLayout());

        JLabel label = new AntiAliasedLabel(Resources.getInstance().getString("Navigator.Title"));
        label.setFont(new Font("SansSerif", Font.BOLD, 14));
        label.setForeground(Colors.WHITE);
        // Leaves 5 pixels left and right and 1 above and below, so the text sits off the gradient
        // edge.
        label.setBorder(new EmptyBorder(1, 5, 1, 5));
        titlePanel.add(label, BorderLayout.WEST);        
        return titlePanel;
    }

    protected JPanel getCalendarPanel(CalendarModel calendarModel) {
        JPanel panel = new JPanel();
        // FlowLayout keeps the calendar bean at its preferred size, centered, instead of
        // stretching it across the tab.
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.setBackground(Colors.WHITE);
        
        // Kept in a field so addCalendarSelectionListener can reach it.
        calendarBean = new CalendarNavigatorBean(calendarModel, 4);
        panel.add(calendarBean);
        return panel;
    }    
}
