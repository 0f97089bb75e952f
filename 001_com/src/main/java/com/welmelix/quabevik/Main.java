/*
 * Launches the full application or, depending on the first command-line argument, one panel alone
 * in its own frame for manual viewing. main picks a launcher by exact match on that argument. Each
 * launcher builds a panel, adds it to a new JFrame, packs the frame to the panel's preferred size
 * and shows it. Launchers that need data construct a DataAccessBridge as the DataModel, and the
 * calendar-based ones get their CalendarModel from fakeCalendarModel. An exception thrown while a
 * window is being built propagates to main, which logs it and ends the process.
 */
package com.welmelix.quabevik;

import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.awt.PaperPanel;
import com.welmelix.quabevik.awt.PaperScheme;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.viewer.AlertsPanel;
import com.welmelix.quabevik.ui.viewer.VisitImportBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Main {

    protected static String version = null;
    
    /**
     * Obtained once when the class loads, before main runs.
     */
    protected static Resources resources = Resources.getInstance();
    
    public static final void main(String [] args) {
        try {
            // Only the first argument is examined and any others are ignored. With no arguments
            // the empty string matches no option, so the full UI starts through showUI(true).
            String arg = args.length > 0 ? args[0] : "";
            if (arg.equals("-gp")) {
                showGradientPanel();
            }
            else if (arg.equals("-pp")) {
                showPaperPanel();
            }
            else if (arg.equals("-vb")) {
                showViewerBean();
            }
            else if (arg.equals("-nb")) {
                showNavigatorBean();
            }
            else if (arg.equals("-dt")) {
                showDateTimeBean();
            }
            else if (arg.equals("-ex")) {
                showExportBean();
            }
            else if (arg.equals("-al")) {
                showAlertBean();
            }
            else if (arg.equals("-im")) {
                showVisitImportBean();
            }
            else if (arg.equals("-can")) {
                // "-can" is the only option that passes false to showUI.
                showUI(false);
            }
            else {
                showUI(true);
            }
        }
        catch (Exception e) {
            // The declared I/O and access exceptions from the launchers end up here and give exit
            // status 1. Exceptions raised later by Swing event handling occur on the event thread
            // and do not reach this block.
            Resources.logStackTrace(e);
            System.exit(1);
        }
    }

    protected static final void showPaperPanel() {
        // The preferred size is set before pack so that pack sizes the frame to 400 by 400.
        JPanel p = new PaperPanel(PaperScheme.MELON_COMPOSITION);
        p.setPreferredSize(new Dimension(400,400));
        javax.swing.JFrame f = new javax.swing.JFrame("QuabeVik");
        f.getContentPane().add(p);
        f.pack();
        f.show();
    }
    
    protected static final void showGradientPanel() {
        // Same 400 by 400 test frame as the paper panel, painted with a gradient between black and
        // white.
        JPanel p = new GradientPanel(new Color(0, 0, 0), new Color(255, 255, 255));
        p.setPreferredSize(new Dimension(400,400));
        javax.swing.JFrame f = new javax.swing.JFrame("QuabeVik");
        f.getContentPane().add(p);
        f.pack();
        f.show();
    }

    protected static final void showUI(boolean usedb) throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        // This one DataAccessBridge is the data model for the whole UI.
        DataModel dm = new DataAccessBridge();
        QuabevikUI ui = new QuabevikUI(dm);
        javax.swing.JFrame f = new javax.swing.JFrame("QuabeVik Song and Notes Organizer");
        // The frame does not close itself. windowClosing hands the request to the controller's
        // exitUI, which decides whether and how the application ends. Without the listener below,
        // the close button would do nothing.
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.getContentPane().add(ui);
        f.pack();
        // The frame icon is loaded through Resources.getResource, so that image path must resolve.
        f.setIconImage(new javax.swing.ImageIcon(com.welmelix.quabevik.Resources.getResource("images/frameLogo.gif")).getImage());
        f.addWindowListener(new java.awt.event.WindowAdapter(){
            public void windowClosing(WindowEvent e) { QuabevikUI.getController().exitUI(); }
            // The view is notified when the frame first becomes visible, so this listener has to
            // be registered before show is called.
            public void windowOpened(WindowEvent e) { QuabevikUI.getView().uiWindowOpened(); }
        });
        f.show();
    }

    protected static final void showViewerBean() throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        JPanel viewerPanel = new com.welmelix.quabevik.ui.viewer.ViewerBean(new DataAccessBridge());
        javax.swing.JFrame f = new javax.swing.JFrame("QuabeVik");
        f.getContentPane().add(viewerPanel);
        f.pack();
        f.show();
    }

    protected static final void showNavigatorBean() throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        // A null data model is passed here, so the calendar model gets no DataModel, while the
        // explorer model below is built on a real DataAccessBridge and its world.
        com.welmelix.quabevik.ui.calendar.CalendarModel cm = fakeCalendarModel(null);
        DataModel dm = new DataAccessBridge();
        com.welmelix.quabevik.ui.explorer.ExplorerModel em = new com.welmelix.quabevik.ui.explorer.DefaultExplorerModel(dm, dm.getWorld(), false);
        JPanel navigatorPanel = new com.welmelix.quabevik.ui.explorer.NavigatorBean(cm, em, null);
        javax.swing.JFrame f = new javax.swing.JFrame("QuabeVik");
        f.getContentPane().add(navigatorPanel);
        f.pack();
        f.show();
    }

    protected static final void showDateTimeBean() throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        // Built with fixed arguments that include the current time and the US/Eastern zone name,
        // so each launch reflects the moment it runs.
        JPanel p = new com.welmelix.quabevik.ui.calendar.DateTimeBean(0L, System.currentTimeMillis(), "US/Eastern", null);
        javax.swing.JFrame f = new javax.swing.JFrame("QuabeVik");
        f.getContentPane().add(p);
        f.pack();
        f.show();
    }

    protected static final void showExportBean() throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        JPanel p = new com.welmelix.quabevik.ui.viewer.ExportBean();
        javax.swing.JFrame f = new javax.swing.JFrame("Export Options");
        f.getContentPane().add(p);
        f.pack();
        f.show();
    }

    protected static final void showAlertBean() throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        JPanel p = new AlertsPanel(true, 1, 1);
        // A fixed preferred size of 463 by 400 is set before pack so the frame takes that size.
        p.setPreferredSize(new java.awt.Dimension(463,400));
        javax.swing.JFrame f = new javax.swing.JFrame("Alerts");
        f.getContentPane().add(p);
        f.pack();
        f.show();
    }

    protected static final void showVisitImportBean() throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        // One DataModel instance feeds both the calendar model and the import panel.
        DataModel dm = new DataAccessBridge();
        com.welmelix.quabevik.ui.calendar.CalendarModel cm = fakeCalendarModel(dm);
        JPanel p = new VisitImportBean(
            cm, 
            dm, 
            "C:\\Documents and Settings\\jdoe\\UserData\\java\\rb\\src\\com\\welmelix\\remembird\\tools\\library"
        );
        p.setPreferredSize(new java.awt.Dimension(600,420));
        javax.swing.JFrame f = new javax.swing.JFrame("Visit Import");
        f.getContentPane().add(p);
        f.pack();
        f.show();
    }

    /**
     * Returns a DefaultCalendarModel constructed from dm. Callers may pass null, as
     * showNavigatorBean does.
     */
    protected static final com.welmelix.quabevik.ui.calendar.CalendarModel fakeCalendarModel(DataModel dm) throws java.io.IOException, com.welmelix.quabevik.data.access.AccessException {
        com.welmelix.quabevik.ui.lang.CalendarDate[] visits = null;
        if (dm != null) {
            // With a model present, the visit dates come from it, and this call is where the
            // declared I/O or access exception can arise.
            visits = dm.getVisitDates();
        }
        else {
            visits = new CalendarDate[4];
            visits[0] = new com.welmelix.quabevik.ui.lang.CalendarDate(2008, 0, 5, 0);
            visits[1] = new com.welmelix.quabevik.ui.lang.CalendarDate(2008, 2, 7, 0);
            visits[2] = new com.welmelix.quabevik.ui.lang.CalendarDate(2008, 2, 15, 0);
            visits[3] = new com.welmelix.quabevik.ui.lang.CalendarDate(2008, 2, 16, 0);
        }
        return new com.welmelix.quabevik.ui.calendar.DefaultCalendarModel(dm);
    }
}
