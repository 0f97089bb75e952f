/*
 * Displays visits in a panel made of a title strip above a two-tab pane: tab 0 holds a summary
 * bean and tab 1 a detail bean, each inside a scroll pane. Most public setters send the same date,
 * dates, location or visit array to both beans, and some also rewrite the dates label in the title
 * strip. Visit deletions and merges reported by the data model are passed to AwtUtil.invokeLater
 * with the method name "removeVisit", which removes the visit from both beans. ViewerListeners are
 * registered on both beans and on this panel; the panel itself only sends viewChanged, and only
 * when the tab changes. The constructor stores the model and loads MONTHS before init builds the
 * components, and the setters need those components.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.AntiAliasedLabel;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewerBean extends JPanel {

    /**
     * Month names that getDateString looks up by date.getMonth(). The field is static, so each new
     * ViewerBean reloads the one array that every instance shares.
     */
    public static String[] MONTHS;

    protected JTabbedPane tabbedPane;

    protected DataModel dataModel;

    protected JLabel datesLabel;

    protected SummaryViewBean summaryViewBean;

    protected DetailViewBean detailViewBean;

    protected JScrollPane detailScrollPane;

    protected JScrollPane summaryScrollPane;

    /**
     * Shadows the selected tab index, 0 for summary and 1 for detail. The tab listener flips it on
     * every change event, so it stays correct only while each event is a switch between the two
     * tabs.
     */
    protected int selectedTab = 0;

    /**
     *
     * @param dataModel DataModel
     * @throws IOException
     * @throws AccessException
     */
    public ViewerBean(DataModel dataModel) throws IOException, AccessException {
        super();
        this.dataModel = dataModel;
        // Loaded from the resource string before init runs; getDateString indexes this array.
        MONTHS = StringUtil.toArray(Resources.getInstance().getString("Calendar.Months"));
        init(dataModel);
    }


    /**
     *
     * @return ViewerBean
     */
    public ViewerBean getThis() {
        // Lets the anonymous listeners in init refer to this panel, because inside them "this"
        // means the listener object.
        return this;
    }


    /**
     *
     * @return VisitDetailBean
     */
    public VisitDetailBean getSelectedDetailBean() {
        return detailViewBean.getSelectedItem();
    }


    /**
     *
     * @return DetailViewBean
     */
    public DetailViewBean getDetailViewBean() {
        return detailViewBean;
    }


    /**
     *
     * @return SummaryViewBean
     */
    public SummaryViewBean getSummaryViewBean() {
        return summaryViewBean;
    }


    /**
     *
     * @return JScrollPane
     */
    public JScrollPane getSummaryScrollPane() {
        return summaryScrollPane;
    }


    /**
     *
     * @return JScrollPane
     */
    public JScrollPane getDetailScrollPane() {
        return detailScrollPane;
    }


    /**
     *
     * @param recordingBean RecordingBean
     */
    public void selectRecording(RecordingBean recordingBean) {
        detailViewBean.selectRecording(recordingBean);
    }


    /**
     *
     * @throws IOException
     * @throws AccessException
     */
    public void clearView() throws IOException, AccessException {
        // Clearing means passing an empty array through setVisits, so both beans receive the same
        // empty set; the dates label keeps its old text.
        Visit[] nothing = new Visit[0];
        setVisits(nothing);
    }


    /**
     *
     * @param visit Visit
     */
    public void removeVisit(Visit visit) {
        // Errors are logged, not thrown. If the summary bean throws, the detail bean is not
        // updated and the two views can differ.
        try {
            summaryViewBean.removeVisit(visit);
            detailViewBean.removeVisit(visit);
        }
        catch(Exception e) {
            Resources.logStackTrace(e);
        }
    }


    /**
     *
     * @param visit Visit
     */
    public void addVisit(Visit visit) {
        // Uses setVisit on both beans, with the same logging and the same skip-on-failure
        // behaviour as removeVisit.
        try {
            summaryViewBean.setVisit(visit);
            detailViewBean.setVisit(visit);
        }
        catch(Exception e) {
            Resources.logStackTrace(e);
        }
    }


    /**
     *
     * @param visit Visit
     */
    public void selectVisitSilently(Visit visit) {
        // Each bean is cleared before the visit is selected in it, so the earlier selection does
        // not remain alongside the new one.
        summaryViewBean.clearAll();
        summaryViewBean.selectVisitSilently(visit);
        detailViewBean.clear();
        detailViewBean.selectVisitSilently(visit);
    }


    /**
     *
     * @param date CalendarDate
     * @throws IOException
     * @throws AccessException
     */
    public void setDate(CalendarDate date) throws IOException, AccessException {
        // The label reads day, month name from MONTHS, and year, separated by spaces; see
        // getDateString.
        datesLabel.setText(getDateString(date));
        summaryViewBean.setDate(date);
        detailViewBean.setDate(date);
    }


    /**
     *
     * @param dates CalendarDate[]
     * @throws IOException
     * @throws AccessException
     */
    public void setDates(CalendarDate[] dates) throws IOException, AccessException {
        datesLabel.setText(getDateString(dates));
        // Visits are fetched once from the model, and the same array goes to both beans, so the
        // two tabs show the same set.
        Visit[] visits = dataModel.getVisits(dates);
        summaryViewBean.setVisits(visits);
        detailViewBean.setVisits(visits);
    }


    /**
     *
     * @param locationDate LocationDateNode
     * @throws IOException
     * @throws AccessException
     */
    public void setLocationDate(LocationDateNode locationDate) throws IOException, AccessException {
        // The node is passed on as a Location, so the label shows its description just as
        // setLocation would.
        setLocation(locationDate);
    }


    /**
     *
     * @param location Location
     * @throws IOException
     * @throws AccessException
     */
    public void setLocation(Location location) throws IOException, AccessException {
        datesLabel.setText(location.getDescription());
        summaryViewBean.setLocation(location);
        detailViewBean.setLocation(location);
    }


    /**
     *
     * @param oldVisit Visit
     * @param newVisit Visit
     * @throws IOException
     * @throws AccessException
     */
    public void setVisitsAfterSplit(Visit oldVisit, Visit newVisit) throws IOException, AccessException {
        // Rebuilds the visit list after a split: the entry whose id matches oldVisit is replaced
        // by oldVisit, and newVisit is inserted right after it. For ids [10, 20, 30] with oldVisit
        // id 20, the result is [20, new, 30]. If no id matches, the list is unchanged but is still
        // sent to both beans.
        List l = detailViewBean.getVisits();
        for(int i = 0; i < l.size(); i++) {
            long vid = ((Visit)l.get(i)).getId();
            if (vid == oldVisit.getId()) {
                l.set(i, oldVisit);
                // Both branches put newVisit directly after index i; the else branch covers a
                // match at the last index. For example, a match at index 2 of 3 appends, giving
                // size 4.
                if (i + 1 < l.size()) {
                    l.add(i + 1, newVisit);
                } else {
                    l.add(newVisit);
                }
                // Stops after the first match, so the loop never reaches the newVisit just
                // inserted at i + 1.
                break;
            }
        }
        Visit[] visits = new Visit[l.size()];
        l.toArray(visits);
        setVisits(visits);
    }


    /**
     *
     * @param visits Visit[]
     * @throws IOException
     * @throws AccessException
     */
    public void setVisits(Visit[] visits) throws IOException, AccessException {
        // Summary first, then detail; an exception from the summary bean leaves the detail bean
        // unchanged.
        summaryViewBean.setVisits(visits);
        detailViewBean.setVisits(visits);
    }


    /**
     *
     * @param visit Visit
     * @param recording Recording
     * @throws IOException
     * @throws AccessException
     */
    public void setVisitAndSelectRecording(Visit visit, Recording recording) throws IOException, AccessException {
        // The detail bean receives the visit before the recording is selected in it; the summary
        // bean only gets the visit.
        summaryViewBean.setVisit(visit);
        detailViewBean.setVisit(visit);
        detailViewBean.selectRecording(recording);
    }


    /**
     *
     * @param date CalendarDate
     * @throws IOException
     * @throws AccessException
     */
    public void showDetail(CalendarDate date) throws IOException, AccessException {
        // Only the detail bean is updated; the summary bean and the dates label keep their
        // content. Selecting index 1 fires the tab listener if the tab actually changes.
        detailViewBean.setDate(date);
        tabbedPane.setSelectedIndex(1);
    }


    /**
     *
     * @param visit Visit
     * @throws IOException
     * @throws AccessException
     */
    public void showDetail(Visit visit) throws IOException, AccessException {
        detailViewBean.setVisit(visit);
        tabbedPane.setSelectedIndex(1);
    }


    public void showDetail() {
        // Requests the switch only when another tab is showing.
        if (tabbedPane.getSelectedIndex() != 1) {
            tabbedPane.setSelectedIndex(1);
        }
    }


    /**
     *
     * @param dataModel DataModel
     * @throws IOException
     * @throws AccessException
     */
    protected void init(DataModel dataModel) throws IOException, AccessException {

        // Additions are ignored. A deletion removes the visit from both views. A merge removes
        // only the deleted visit and leaves the merged one as displayed. These calls go through
        // AwtUtil.invokeLater by method name, so renaming removeVisit or changing its parameters
        // affects them.
        dataModel.addModelListener(new ModelAdapter() {
            public void visitAdded(Visit visit) {
                // nothing
            }
            public void visitDeleted(Visit visit) {
                AwtUtil.invokeLater(getThis(), "removeVisit", visit);
            }
            public void visitMerged(Visit merged, Visit deleted) {
                AwtUtil.invokeLater(getThis(), "removeVisit", deleted);
            }
        });
        setBackground(Colors.LIGHT_GREY);
        setLayout(new BorderLayout(0, 0));
        setPreferredSize(new Dimension(650, 500));
        // initTabbedPane assigns tabbedPane itself and also returns it; the assignment here stores
        // the same object.
        tabbedPane = initTabbedPane(dataModel);
        add(tabbedPane, BorderLayout.CENTER);
        // The title panel is built after the tabs, and datesLabel exists only from this point on,
        // so the date and location setters depend on init having finished.
        JPanel titlePanel = initTitlePanel();
        add(titlePanel, BorderLayout.NORTH);
    }


    /**
     *
     * @param dataModel DataModel
     * @return JTabbedPane
     * @throws IOException
     * @throws AccessException
     */
    protected JTabbedPane initTabbedPane(DataModel dataModel) throws IOException, AccessException {
        InputMap im;
        // Tabs are added summary first and detail second; showDetail, setBackgroundAt and
        // selectedTab all depend on the detail tab being index 1.
        tabbedPane = new JTabbedPane();
        // Built through protected factory methods, so a subclass can supply its own summary or
        // detail bean.
        summaryViewBean = initSummaryViewBean(dataModel);
        summaryScrollPane = new JScrollPane(summaryViewBean);
        // Each scroll-arrow step moves 20 pixels and each track click moves 200 pixels; the detail
        // pane uses the same values.
        summaryScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        summaryScrollPane.getVerticalScrollBar().setBlockIncrement(200);
        tabbedPane.addTab(Resources.getInstance().getString("ViewerBean.SummaryTabTitle"),
                            new ImageIcon(Resources.getResource("images/summary.gif")),
                            summaryScrollPane,
                            Resources.getInstance().getString("ViewerBean.SummaryTabTooltip"));

        detailViewBean = initDetailViewBean(dataModel);
        detailScrollPane = new JScrollPane(detailViewBean);
        detailScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        detailScrollPane.getVerticalScrollBar().setBlockIncrement(200);

        // Remove the arrow, Home and Space bindings from the parent of the
        // scroll pane's InputMap (shared by all scroll panes).
        im = detailScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();
        // The parent map can be null, so the removals are guarded. Once removed, these keys no
        // longer trigger scroll-pane actions through the shared map.
        if (im != null) {
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        }

        tabbedPane.addTab(Resources.getInstance().getString("ViewerBean.DetailTabTitle"),
                new ImageIcon(Resources.getResource("images/details.gif")),
                detailScrollPane,
                Resources.getInstance().getString("ViewerBean.DetailTabTooltip"));
        tabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 10));
        tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // 1 - selectedTab toggles the value, 0 to 1 and 1 to 0, before listeners are told
                // the new view.
                selectedTab = 1-selectedTab;
                fireViewChanged();
            }
        });
        return tabbedPane;
    }


    /**
     *
     * @param dataModel DataModel
     * @return SummaryViewBean
     * @throws IOException
     * @throws AccessException
     */
    protected SummaryViewBean initSummaryViewBean(DataModel dataModel) throws IOException, AccessException {
        // The summary bean receives this panel as well as the model; the detail bean receives only
        // the model.
        return new SummaryViewBean(dataModel, this);
    }


    /**
     *
     * @param dataModel DataModel
     * @return DetailViewBean
     * @throws IOException
     * @throws AccessException
     */
    protected DetailViewBean initDetailViewBean(DataModel dataModel) throws IOException, AccessException {
        return new DetailViewBean(dataModel);
    }


    /**
     *
     * @return JPanel
     */
    protected JPanel initTitlePanel() {
        // A gradient strip with the title on the left and datesLabel on the right; datesLabel
        // starts empty until a setter fills it.
        JPanel p = new GradientPanel(Colors.LIGHT_BLUE_GREY, Colors.BLUE_GREY);
        p.setLayout(new BorderLayout());
        JLabel l = new AntiAliasedLabel(Resources.getInstance().getString("ViewerBean.Title"));
        l.setFont(new Font("SansSerif", Font.BOLD, 14));
        l.setForeground(Colors.WHITE);
        l.setBorder(new EmptyBorder(1, 5, 1, 5));
        p.add(l, BorderLayout.WEST);
        datesLabel = new JLabel("");
        datesLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        datesLabel.setForeground(Colors.WHITE);
        datesLabel.setBorder(new EmptyBorder(1, 5, 1, 5));
        p.add(datesLabel, BorderLayout.EAST);
        return p;
    }


    /**
     *
     * @param date CalendarDate
     * @return String
     */
    protected String getDateString(CalendarDate date) {
        // Concatenates day, month name and year with single spaces; the month name comes from the
        // shared MONTHS array.
        return date.getDay() + " " + MONTHS[date.getMonth()] + " " + date.getYear();
    }


    /**
     *
     * @param dates CalendarDate[]
     * @return String
     */
    protected String getDateString(CalendarDate[] dates) {
        // One date gives that date; two or more give "first - last", using only the two ends, so
        // dates in between never appear and the order of the array decides the range shown; an
        // empty array gives "".
        if (dates.length == 1) return getDateString(dates[0]);
        else if (dates.length > 1) return getDateString(dates[0]) + " - " + getDateString(dates[dates.length - 1]);
        else return "";

    }


    /**
     *
     * @param listener ViewerListener
     */
    public void addViewerListener(ViewerListener listener) {
        // The listener is registered in three places: on both beans, and in this panel's
        // listenerList, which only fireViewChanged reads.
        summaryViewBean.addViewerListener(listener);
        detailViewBean.addViewerListener(listener);
        listenerList.add(ViewerListener.class, listener);
    }


    /**
     *
     * @param listener ViewerListener
     */
    public void removeViewerListener(ViewerListener listener) {
        summaryViewBean.removeViewerListener(listener);
        detailViewBean.removeViewerListener(listener);
        // Mirrors addViewerListener and removes the listener from all three places.
        listenerList.remove(ViewerListener.class, listener);
    }


    protected void fireViewChanged() {
        Object[] listeners = listenerList.getListenerList();
        // listenerList stores class/listener pairs, so the loop steps by 2 from the end and the
        // most recently added listener is told first. Each listener receives the tab index and the
        // detail bean for tab 1 or the summary bean otherwise.
        for (int i = listeners.length - 2; i>=0; i-=2) {
            if (listeners[i] == ViewerListener.class) {
                ((ViewerListener)listeners[i+1]).viewChanged(selectedTab, selectedTab == 1 ? (Object)detailViewBean : (Object)summaryViewBean);
            }
        }
    }

}
