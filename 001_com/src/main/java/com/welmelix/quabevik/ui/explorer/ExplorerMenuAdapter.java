package com.welmelix.quabevik.ui.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Hands the popup trigger of the location tree and the commands of its
 * popup menu on to an ExplorerListener.
 */
public class ExplorerMenuAdapter extends MouseAdapter implements ActionListener {
    protected ExplorerListener listener;

    public ExplorerMenuAdapter(ExplorerListener listener) {
        this.listener = listener;
    }

    /**
     * Both press and release are checked, since platforms differ on which one is the popup
     * trigger.
     */
    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    protected void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            listener.showPopup(e.getComponent(), e.getX(), e.getY());
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Only the command string is passed on.
        listener.actionPerformed(e.getActionCommand());
    }
}
