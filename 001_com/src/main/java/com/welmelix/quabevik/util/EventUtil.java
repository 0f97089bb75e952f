package com.welmelix.quabevik.util;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Event helpers.
 */
public class EventUtil {

    /**
     * Removes all mouse, mouse motion and mouse wheel listeners from the
     * component, so that a released component keeps no references to them.
     */
    public static void releaseMouseListeners(Component c) {
        // Each kind is read into an array before removal starts. All listeners go, including ones
        // the look and feel added.
        MouseListener[] ml = c.getMouseListeners();
        for (int i = 0; i < ml.length; i++) {
            c.removeMouseListener(ml[i]);
        }
        MouseMotionListener[] mml = c.getMouseMotionListeners();
        for (int i = 0; i < mml.length; i++) {
            c.removeMouseMotionListener(mml[i]);
        }
        MouseWheelListener[] mwl = c.getMouseWheelListeners();
        for (int i = 0; i < mwl.length; i++) {
            c.removeMouseWheelListener(mwl[i]);
        }
    }
}
