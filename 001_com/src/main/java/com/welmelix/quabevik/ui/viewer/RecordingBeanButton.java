package com.welmelix.quabevik.ui.viewer;

import javax.swing.JButton;

/**
 * Button associated with a recording bean, so the bean button knows which recording bean it's on
 *
 */
public class RecordingBeanButton extends JButton {

    /**
     * Carries its bean so the controller shared by all buttons knows which row was pressed.
     */
    RecordingBean recordingBean;

    public RecordingBeanButton(RecordingBean recordingBean) {
        this.recordingBean = recordingBean;
    }

    public RecordingBean getRecordingBean() {
        return recordingBean;
    }
}
