package com.welmelix.quabevik.ui.viewer;

import java.util.EventListener;

/**
 * Callbacks from ViewerBean and its summary and detail views.
 */
public interface ViewerListener extends EventListener {

    /**
     * viewType values for viewChanged. They equal the tab indexes in ViewerBean.
     */
    public static final int SUMMARY_VIEW = 0;

    public static final int DETAIL_VIEW = 1;

    /**
     *
     * @param viewType int
     * @param selectedBean Object
     */
    public void viewChanged(int viewType, Object selectedBean);


    /**
     *
     * @param visitBean VisitDetailBean
     */
    public void detailSelected(VisitDetailBean visitBean);

    /**
     *
     * @param visitBean VisitSummaryBean
     */
    public void summarySelected(VisitSummaryBean visitBean);

    /**
     *
     * @param recordingBean RecordingBean
     */
    public void recordingSelected(RecordingBean recordingBean);

    public void clearSelections();
}
