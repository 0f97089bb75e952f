/*
 * Builds one button that shows either a play or a stop icon and tooltip, both loaded once in the
 * constructor. Its action command tells listeners which action a click means.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.QuabevikUI;

import javax.swing.ImageIcon;

/**
 * Toggle button switching between play and stop.
 */
public class PlayPauseButton extends RecordingBeanButton {

    String playDescription;
    String stopDescription;
    ImageIcon playIcon;
    ImageIcon stopIcon;

    public PlayPauseButton() {
        super(null);
        playDescription = QuabevikUI.getButtonDescription("Action.Play");
        stopDescription = QuabevikUI.getButtonDescription("Action.Stop");
        playIcon = new ImageIcon(Resources.getResource("images/play.gif"), playDescription);
        stopIcon = new ImageIcon(Resources.getResource("images/stop.gif"), stopDescription);
    }

    /**
     * Any command other than STOP, including PLAY, shows the play state; the action command is set
     * to match the state shown.
     */
    public void set(String cmd) {
        if (cmd.equals("STOP")) {
            setIcon(stopIcon);
            setToolTipText(stopDescription);
            setActionCommand("STOP");
        } else {
            setIcon(playIcon);
            setToolTipText(playDescription);
            setActionCommand("PLAY");
        }
    }
}
