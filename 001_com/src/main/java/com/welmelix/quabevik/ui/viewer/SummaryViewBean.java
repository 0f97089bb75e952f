/*
 * Shows the visits for a date, several dates, a location or an explicit list as a vertical stack
 * of summary rows, and lets the user pick one. Every change goes through reinit, which releases
 * all current rows, builds a fresh row for each visit in order and marks the first one selected. A
 * single mouse press clears every row and selects the pressed one. A double press asks the owning
 * ViewerBean to show that visit's detail.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.PaperPanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Visit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class SummaryViewBean extends PaperPanel {
    public static final Insets NO_INSETS = new Insets(0,0,0,0);

    protected DataModel dataModel;
    protected List summaryItems = new ArrayList();
    protected JPanel visitPanel;
    protected GridBagLayout     gridBag;
    protected GridBagConstraints constraints;
    protected ViewerBean view;


    public SummaryViewBean(DataModel dataModel, ViewerBean view)
        throws IOException, AccessException {
        this.dataModel = dataModel;
        this.view = view;

        gridBag = new GridBagLayout();
        constraints = new GridBagConstraints();

        visitPanel = new JPanel();
        visitPanel.setOpaque(false);
        visitPanel.setLayout(gridBag);

        initConstraints();

        setLayout(new BorderLayout());
        add(visitPanel, BorderLayout.NORTH);

        // Starts with the rows the model returns for an empty date array.
        reinit(new CalendarDate[0]);
    }

    /**
     * Finds the first row whose visit id matches and calls select(false) on it; if no row matches,
     * nothing changes.
     */
    public void selectVisitSilently(Visit visit) {
        for (int i = 0; i < summaryItems.size(); i++) {
            VisitSummaryBean vsb = (VisitSummaryBean) summaryItems.get(i);
            if (vsb.getSummary().getId() == visit.getId()) {
                vsb.select(false);
                break;
            }
        }
    }

    /**
     * Releases every row bean and empties both the list and the panel; it does not revalidate,
     * which reinit does after adding the new rows.
     */
    public void release() {
        for (int i = 0; i < summaryItems.size(); i++) {
            VisitSummaryBean vsb = (VisitSummaryBean) summaryItems.get(i);
            vsb.release();
        }
        summaryItems.clear();
        visitPanel.removeAll();
    }

    public void setDate(CalendarDate date) throws IOException, AccessException {
        reinit(dataModel.getVisits(date));
    }

    public void setDates(CalendarDate[] dates) throws IOException, AccessException {
        reinit(dataModel.getVisits(dates));
    }

    public void setLocation(Location location) throws IOException, AccessException {
        reinit(dataModel.getVisits(location));
    }

    /**
     * Rebuilds from the visits of every row whose id differs from the given one, in their order.
     * All rows, the kept ones too, are released and recreated, and the first remaining visit
     * becomes selected.
     */
    public void removeVisit(Visit visit) {
        List l = new ArrayList();
        for (int i = 0; i < summaryItems.size(); i++) {
            VisitSummaryBean vsb = (VisitSummaryBean) summaryItems.get(i);
            if (vsb.getSummary().getId() != visit.getId()) {
                l.add(vsb.getSummary());
            }
        }

        Visit[] remaining = new Visit[l.size()];
        l.toArray(remaining);
        reinit(remaining);
    }

    public void setVisits(Visit[] visits) {
        reinit(visits);
    }

    public void setVisit(Visit visit) {
        // handle case where the same visit is already being shown
        if (!showingVisit(visit)) {
            reinit(new Visit[] {visit});
        }
    }

    /**
     * True only when exactly one row is shown and its visit has the same id, so setVisit on the
     * visit already shown alone keeps the existing row and its selection.
     */
    protected boolean showingVisit(Visit visit) {
        if (summaryItems.size() == 1) {
            VisitSummaryBean vsb = (VisitSummaryBean) summaryItems.get(0);
            return (vsb.getSummary().getId() == visit.getId());
        }
        return false;
    }

    protected void reinit(CalendarDate[] dates) throws IOException, AccessException {
        reinit(dataModel.getVisits(dates));
    }

    protected void reinit(Location location) throws IOException, AccessException {
        reinit(dataModel.getVisits(location));
    }

    protected void reinit(Visit[] visits) {
        release();

        for (int i = 0; i < visits.length; i++) {
            add(visits[i]);
        }
        revalidate();
        repaint();

        // With visits B and C, the row for B is selected after the rebuild; an empty array selects
        // nothing.
        if (visits.length > 0) {
            selectVisitSilently(visits[0]);
        }
    }

    protected void add(Visit visit) {
        VisitSummaryBean vsb = new VisitSummaryBean(dataModel, visit, this);

        vsb.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A double click delivers a press with count 1 and then one with count 2, so the
                // row is already selected when the detail is requested; counts of 3 or more do
                // nothing.
                int cc = e.getClickCount();
                VisitSummaryBean src = (VisitSummaryBean) e.getSource();

                if (cc == 1) {
                    clearAll();
                    src.select();
                }
                else if (cc == 2) {
                    try {
                        view.showDetail(src.getSummary());
                    } catch (Exception ex) {
                        Resources.logStackTrace(ex);
                    }
                }
            }
        });

        gridBag.setConstraints(vsb, constraints);

        visitPanel.add(vsb);
        summaryItems.add(vsb);
    }

    public void clearAll() {
        for (int i = 0; i < summaryItems.size(); i++) {
            VisitSummaryBean vsb = (VisitSummaryBean) summaryItems.get(i);
            vsb.clear();
        }
    }

    protected void initConstraints() {
        constraints.gridx = 0;
        constraints.gridy = GridBagConstraints.RELATIVE;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets = NO_INSETS;
    }

    public void addViewerListener(ViewerListener l) {
        listenerList.add(ViewerListener.class, l);
    }

    public void removeViewerListener(ViewerListener l) {
        listenerList.remove(ViewerListener.class, l);
    }

    protected void fireSummarySelected(VisitSummaryBean summaryBean) {
        Object[] listeners = listenerList.getListenerList();
        // listenerList holds class and listener pairs, so the loop steps by two from the end and
        // notifies the last registered listener first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == ViewerListener.class) {
                ((ViewerListener)listeners[i+1]).summarySelected(summaryBean);
            }
        }
    }
}
