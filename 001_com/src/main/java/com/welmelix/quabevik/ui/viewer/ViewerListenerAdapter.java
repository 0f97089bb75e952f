/*
 * Supplies empty bodies for every ViewerListener method, so a listener can extend this class and
 * override only the callbacks it needs.
 */
package com.welmelix.quabevik.ui.viewer;

public class ViewerListenerAdapter implements ViewerListener {

    public void viewChanged(int viewType, Object selectedBean) {}

    /**
     *
     * @param visitBean VisitDetailBean
     */
    public void detailSelected(VisitDetailBean visitBean) {}

    /**
     *
     * @param visitBean VisitSummaryBean
     */
    public void summarySelected(VisitSummaryBean visitBean) {}


    /**
     *
     * @param recordingBean RecordingBean
     */
    public void recordingSelected(RecordingBean recordingBean) {}

    public void clearSelections() {}

}
