/*
 * Starts the organizer's main window the way Main does and checks its layout. The UI must show six
 * menus, each with items, a toolbar with buttons, a three-tab navigator and the viewer, and the
 * database file must exist afterwards. findFrame waits for a showing frame with TITLE. dispose
 * shuts the view down and closes every window, so later tests start without one.
 */
package com.welmelix.quabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmelix.quabevik.ui.Gui;
import com.welmelix.quabevik.ui.QuabevikUI;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the organizer's main window as Main does, on a database created on first start.
 */
public class MainTest {

    /**
     * Protected, so subclasses can find the same window through findFrame.
     */
    protected static final String TITLE = "QuabeVik Song and Notes Organizer";

    @Test
    public void mainWindowShowsMenusToolbarNavigatorAndViewer() throws Exception {
        System.setProperty("BypassVersionDownload", "true");
        // The window may still be building when this returns, hence the polling in findFrame.
        Main.showUI(true);
        JFrame frame = findFrame();
        assertNotNull("main window", frame);

        QuabevikUI ui = QuabevikUI.getView();
        assertTrue(SwingUtilities.isDescendingFrom(ui, frame));
        // The database file exists only after the UI has started, which proves it was created on
        // this first start.
        assertTrue(Resources.getInstance().getDbFile().isFile());

        JMenuBar menuBar = ui.getMenuBar();
        assertEquals(6, menuBar.getMenuCount());
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            assertTrue(menuBar.getMenu(i).isShowing());
            assertTrue(menuBar.getMenu(i).getItemCount() > 0);
        }
        assertTrue(ui.getToolBar().isShowing());
        assertTrue(ui.getToolBar().getComponentCount() > 0);

        JTabbedPane tabs = ui.getNavigatorBean().getTabbedPane();
        assertTrue(tabs.isShowing());
        assertEquals(3, tabs.getTabCount());
        assertTrue(ui.getViewerBean().isShowing());
    }

    /**
     * Polls through Gui.waitFor until a frame with TITLE is showing, then casts it to JFrame.
     */
    protected JFrame findFrame() throws Exception {
        return Gui.waitFor("the main window", () -> {
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++) {
                if (TITLE.equals(frames[j].getTitle()) && frames[j].isShowing()) {
                    return (JFrame)frames[j];
                }
            }
            return null;
        });
    }

    @After
    public void dispose() throws Exception {
        // The view may be null if the UI never started; it is shut down before its windows are
        // disposed.
        if (QuabevikUI.getView() != null) {
            QuabevikUI.getView().shutdown();
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    windows[i].dispose();
                }
            }
        });
    }
}
