/*
 * Shows a vertical list of selectable visit rows and keeps the selected ones across loads. Each
 * addVisits call drops and releases the unselected rows, rebuilds the grid panel from the kept
 * rows, then appends a row for each new visit not already held. getSelectedVisits reads the
 * selection back. The constructor must build the panel first, because that is where the shared
 * GridBagLayout and constraints used by every add are created.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.PaperPanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.ui.lang.Visit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;

public class SummarySelectorBean extends PaperPanel implements VisitSummarySelectionListener {
    public static final Insets NO_INSETS = new Insets(0,0,0,0);

    /**
     * A TreeSet orders and compares its members by their natural ordering, so a row counts as
     * already present when compareTo finds an equal bean, not by identity.
     */
    protected Set summaryItems = new TreeSet();
    protected JPanel visitPanel;
    
    protected GridBagLayout     gridBag;
    protected GridBagConstraints constraints;

    protected DataModel model;


    /** Creates a new instance of SummarySelectorBean */
    public SummarySelectorBean(DataModel model) {
        this.model = model;
        visitPanel = getVisitPanel();

        setLayout(new BorderLayout());
        add(visitPanel, BorderLayout.NORTH);
    }

    /**
     * Selection changes are only logged here; getSelectedVisits reads each bean's isSelected
     * instead.
     */
    public void visitSelected(VisitSummarySelectionBean bean) {
        Resources.log("VisitImport - visit selected " + bean.getVisit());
    }

    public void visitDeselected(VisitSummarySelectionBean bean) {
        Resources.log("VisitImport - visit deselected " + bean.getVisit());
    }

    public void addVisits(Visit[] visits) {
        add(visits);
    }

    /**
     * Returns the selected visits in set order, or an empty array when none is selected.
     */
    public Visit[] getSelectedVisits() {
        List l = new ArrayList();
        for (Iterator i = summaryItems.iterator(); i.hasNext(); ) {
            VisitSummarySelectionBean vsb = (VisitSummarySelectionBean) i.next();
            if (vsb.isSelected()) {
                l.add(vsb.getVisit());
            }
        }
        Visit[] selected = new Visit[l.size()];
        l.toArray(selected);
        return selected;
    }

    protected JPanel getVisitPanel() {
        gridBag = new GridBagLayout();
        constraints = new GridBagConstraints();

        initConstraints();

        JPanel vp = new JPanel();
        vp.setOpaque(false);
        vp.setLayout(gridBag);

        return vp;
    }

    protected void releaseUnselected() {
        for (Iterator i = summaryItems.iterator(); i.hasNext(); ) {
            VisitSummarySelectionBean vsb = (VisitSummarySelectionBean) i.next();
            if (!vsb.isSelected()) {
                // Removing through the iterator is what allows deleting while walking the set, and
                // the bean leaves the set before it is released.
                i.remove();
                vsb.release();
            }
        }
    }

    protected void add(Visit[] visits) {
        releaseUnselected();

        // The panel is emptied and the constraints reset, so the kept rows are laid out again from
        // the top and the new rows follow them.
        visitPanel.removeAll();
        initConstraints();

        for (Iterator i = summaryItems.iterator(); i.hasNext(); ) {
            VisitSummarySelectionBean vsb = (VisitSummarySelectionBean) i.next();
            add(vsb);
        }

        for (int j = 0; j < visits.length; j++) {
            add(visits[j]);
        }
        revalidate();
        repaint();
    }

    protected void add(Visit visit) {
        VisitSummarySelectionBean vsb = new VisitSummarySelectionBean(model, visit, this);
        // A bean equal to one already held is not added, so the same visit given twice yields one
        // row.
        if (!summaryItems.contains(vsb)) {
            add(vsb);
        }
    }

    // adds a single item to the panel and the item set without rebuilding the panel
    protected void add(VisitSummarySelectionBean vsb) {
        gridBag.setConstraints(vsb, constraints);
        visitPanel.add(vsb);
        summaryItems.add(vsb);
    }

    protected void initConstraints() {
        // One column with gridy RELATIVE stacks each row under the previous one; weightx 1 with
        // horizontal fill stretches rows to full width, and weighty 0 keeps their preferred
        // height.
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

}
