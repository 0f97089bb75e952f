/*
 * Wraps a VisitSummaryBean with a checkbox on its west side so a visit can be picked for a
 * selection. The inner bean gets no view and an adapter that is never registered with the model,
 * so it fires no summary-selected events and ignores model changes. Checkbox toggles are reported
 * instead to the VisitSummarySelectionListener given at construction. Equality and ordering go
 * through the wrapped Visit, so beans can be compared or sorted by visit.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.SeparatorBorder;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.lang.VisitDataComparator;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class VisitSummarySelectionBean extends JPanel implements Comparable {

    protected static final Border UNSELECT_BORDER = new CompoundBorder(
                                        new SeparatorBorder(Colors.DMELON),
                                        new EmptyBorder(1, 1, 0, 1));
    VisitSummarySelectionListener listener;
    VisitSummaryBean visitSummaryBean;
    JPanel buttonPanel;
    JCheckBox selectBox;
    Visit visit;
    VisitDataComparator comparator = new VisitDataComparator();
    DataModel model;

    /**
     * model is assigned before initUI because getVisitSummaryBean passes it to the inner bean's
     * constructor.
     */
    public VisitSummarySelectionBean(DataModel model, Visit visit, VisitSummarySelectionListener listener) {
        this.listener = listener;
        this.visit = visit;
        this.model = model;
        initUI(visit);
    }

    /**
     * select and clear only restyle the inner bean; the checkbox state is not changed.
     */
    public void select() {
	visitSummaryBean.select();
    }

    public void clear() {
	visitSummaryBean.clear();
    }

    /**
     * Runs the inner bean's overridden release, which clears its components and visit but leaves
     * the model alone.
     */
    public void release() {
	visitSummaryBean.release();
    }

    public Visit getVisit() {
	return visit;
    }

    /**
     * Reflects the checkbox, not the inner bean's highlight.
     */
    public boolean isSelected() {
	    return selectBox.isSelected();
    }

    protected void initUI(Visit visit) { 
	setBorder(UNSELECT_BORDER);
	setBackground(Colors.LMELON);
	setLayout(new BorderLayout());
        visitSummaryBean = getVisitSummaryBean(visit);
	add(visitSummaryBean, BorderLayout.CENTER);
	buttonPanel = getButtonPanel();
	add(buttonPanel, BorderLayout.WEST);
    }

    protected VisitSummaryBean getVisitSummaryBean(Visit visit) {
	// Both overrides matter: initModelListener runs from the base constructor and skips
	// registration, and release skips removeModelListener, since no listener was ever added.
	VisitSummaryBean vsb = new VisitSummaryBean(model, visit, null) {
		protected void initModelListener() {
		    modelListener = new ModelAdapter();
		}
		public void release() {
		    releaseUI();
		    this.visit = null;
		}
	    };
	return vsb;
    }

    protected JPanel getButtonPanel() {
	selectBox = new JCheckBox();
	selectBox.setOpaque(false);
	// Reports selected or deselected according to the box's state after the click.
	selectBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    JCheckBox b = (JCheckBox)e.getSource(); 
		    fireVisitSelection(b.isSelected());
		}
	    });
	JPanel p = AwtUtil.wrap(selectBox, BorderLayout.NORTH);
	p.setBorder(UNSELECT_BORDER);
	return p;
    }

    /**
     * Builds a flat icon button whose tooltip comes from key + ".Text"; hovering fills and borders
     * it, leaving hides both again, and a click reports this visit as deselected.
     */
    protected JButton getButton(String key, String icon, String cmd) {
	String description = Resources.getInstance().getString(key + ".Text");
	JButton button = new JButton();
        button.setActionCommand(cmd);
        button.setToolTipText(description);
        button.setIcon(new ImageIcon(Resources.getResource(icon), description));
	button.setMargin(new Insets(0, 0, 0, 0));
	button.setContentAreaFilled(false);
	button.setBorderPainted(false);
	button.setBackground(Colors.FAINT_BLUE);
        button.addMouseListener(new MouseAdapter() {
                                public void mouseEntered(MouseEvent e) {
                                    JButton b = (JButton)e.getComponent();
                                    b.setContentAreaFilled(true);
				    b.setBorderPainted(true);
                                }
                                public void mouseExited(MouseEvent e) {
                                    JButton b = (JButton)e.getComponent();
                                    b.setContentAreaFilled(false);
				    b.setBorderPainted(false);
                                }
                        });
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    fireVisitDeselected();
		}
	    });
	return button;
    }

    protected void fireVisitSelection(boolean isSelected) {
	if (isSelected) 
	    fireVisitSelected();
	else
	    fireVisitDeselected();
    }

    protected void fireVisitSelected() {
	listener.visitSelected(this);
    }

    protected void fireVisitDeselected() {
	listener.visitDeselected(this);
    }

    /**
     * Equal when the wrapped visits are equal.
     */
    public boolean equals(Object o) {
	VisitSummarySelectionBean bean = (VisitSummarySelectionBean)o;
	return getVisit().equals(bean.getVisit());
    }

    /**
     * Order is whatever VisitDataComparator gives for the two visits.
     */
    public int compareTo(Object o) {
	VisitSummarySelectionBean bean = (VisitSummarySelectionBean)o;
	return comparator.compare(getVisit(), bean.getVisit());
    }

}
