/*
 * Callback pair through which a selection bean reports its checkbox being checked or unchecked.
 */
package com.welmelix.quabevik.ui.viewer;

public interface VisitSummarySelectionListener {

    public void visitSelected(VisitSummarySelectionBean bean);
    public void visitDeselected(VisitSummarySelectionBean bean);

}
