/*
 * Builds the application's main Swing window and opens all of its pop-up dialogs. The window is a
 * panel with a menu bar, toolbar and logo across the top and a split pane below, holding a
 * navigator on the left and a viewer on the right. The constructor stores the data model,
 * resources and itself in static fields, so other code reaches them through getModel, getView and
 * getController. The first initUI then creates the calendar, explorer and library models and a
 * controller, and the second initUI builds every component; each menu item and toolbar button
 * built here sends its action command to that controller. Most show methods first call closeDialog
 * and then keep their new dialog in the shared dialog field, while a few nested modal dialogs park
 * the current one in saveDialog and put it back on close. Version notices that arrive before the
 * window opens wait under versionLock until uiWindowOpened runs.
 */
package com.welmelix.quabevik.ui;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.DownloadListener;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.export.ExportUtil;
import com.welmelix.quabevik.tools.library.LibraryWizard;
import com.welmelix.quabevik.ui.calendar.CalendarModel;
import com.welmelix.quabevik.ui.calendar.DateTimeBean;
import com.welmelix.quabevik.ui.calendar.DateTimeListener;
import com.welmelix.quabevik.ui.calendar.DefaultCalendarModel;
import com.welmelix.quabevik.ui.explorer.BWPiMediaPanel;
import com.welmelix.quabevik.ui.explorer.BWPiTree;
import com.welmelix.quabevik.ui.explorer.DefaultExplorerModel;
import com.welmelix.quabevik.ui.explorer.DefaultLibraryModel;
import com.welmelix.quabevik.ui.explorer.ExplorerModel;
import com.welmelix.quabevik.ui.explorer.LibraryModel;
import com.welmelix.quabevik.ui.explorer.NavigatorBean;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.viewer.AboutPanel;
import com.welmelix.quabevik.ui.viewer.AlertsPanel;
import com.welmelix.quabevik.ui.viewer.BWPiImportWizard;
import com.welmelix.quabevik.ui.viewer.ExportBean;
import com.welmelix.quabevik.ui.viewer.ImportBWPiSpeciesBean;
import com.welmelix.quabevik.ui.viewer.KeyHandler;
import com.welmelix.quabevik.ui.viewer.LocationBean;
import com.welmelix.quabevik.ui.viewer.LocationListener;
import com.welmelix.quabevik.ui.viewer.PlayPauseButton;
import com.welmelix.quabevik.ui.viewer.PluginPropertiesBean;
import com.welmelix.quabevik.ui.viewer.PrintPanel;
import com.welmelix.quabevik.ui.viewer.PropertiesBean;
import com.welmelix.quabevik.ui.viewer.RecordingAnnotatorBean;
import com.welmelix.quabevik.ui.viewer.RecordingBean;
import com.welmelix.quabevik.ui.viewer.RecordingBeanButton;
import com.welmelix.quabevik.ui.viewer.SpeciesChooserBean;
import com.welmelix.quabevik.ui.viewer.SpeciesDeleteBean;
import com.welmelix.quabevik.ui.viewer.SpeciesEditorBean;
import com.welmelix.quabevik.ui.viewer.SpeciesSearchBean;
import com.welmelix.quabevik.ui.viewer.UploadBean;
import com.welmelix.quabevik.ui.viewer.ViewerBean;
import com.welmelix.quabevik.ui.viewer.VisitDetailBean;
import com.welmelix.quabevik.ui.viewer.VisitImportBean;
import com.welmelix.quabevik.ui.viewer.VisitInfoEditorBean;
import com.welmelix.quabevik.ui.viewer.WebDownloadBean;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.BLWrapper;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Being a JPanel, the whole interface can be placed in a frame's content pane; the last instance
 * constructed is also published through the static ui field.
 */
public class QuabevikUI extends JPanel {

    /**
     * In initUploadEditor this value plus one, 3, is the default text for the LastUploadedLocation
     * property when nothing has been stored yet.
     */
    public static final long WORLD          = 2L;

    /**
     * Assigned in initUI before any component is built, because the builders register it as their
     * action, navigation and component listener.
     */
    protected static QuabevikController    controller;

    /**
     * Set by the constructor before initUI runs, so getView returns this instance even while the
     * components are still being built.
     */
    protected static QuabevikUI            ui;

    /**
     * Static so the static helpers and other classes can reach it through getModel; reinitUI
     * replaces it before rebuilding.
     */
    protected static DataModel              dataModel;

    /**
     * Loaded in initUI and passed to every showError dialog.
     */
    protected static Icon                   errorIcon;

    /**
     * Loaded in initUI and used by showMessage, showOptions and the plain version and alert
     * messages.
     */
    protected static Icon                   optionIcon;

    /**
     * Filled with Resources.getInstance in the constructor; almost every label, title, tooltip and
     * stored UI property is read through it.
     */
    protected static Resources              resources;

    /**
     * Built over the data model's visited world and shown in the navigator; the editor dialogs
     * each get a separate explorer model of their own.
     */
    protected ExplorerModel                 explorerModel;

    protected CalendarModel                 calendarModel;

    protected LibraryModel                  libraryModel;

    protected NavigatorBean                 navigatorBean;

    protected ViewerBean                    viewerBean;

    protected JSplitPane                    splitPane;

    protected JMenuBar                      menuBar;

    protected JToolBar                      toolBar;

    protected JLabel                        logo;

    protected Icon                          logoIcon;

    protected Icon                          smallLogoIcon;

    protected JPanel                        toolBarPanel;

    /**
     * Gradient filler that initToolBarGradientPanel places at the centre of toolBarPanel, to the
     * right of the toolbar.
     */
    protected GradientPanel		            toolBarGradientPanel;

    /**
     * Holds the panel returned by initActionPanel, which is the wrapper carrying the menu bar,
     * toolbar panel and logo.
     */
    protected JPanel                        actionPanel;

    protected boolean                       showingToolBar                  = false;

    /**
     * One annotator component is reused for every recording-editor dialog; only its dialog window
     * is created anew each time.
     */
    protected RecordingAnnotatorBean        recordingEditor;

    protected VisitInfoEditorBean           visitEditor;

    /**
     * The location component for a visit, reused by showLocationBean; locationEditor and
     * uploadEditor are separate instances built with different constructor flags.
     */
    protected LocationBean                  locationBean;

    protected LocationBean                  locationEditor;

    protected LocationBean                  uploadEditor;

    protected AboutPanel                    aboutPanel;

    protected SpeciesEditorBean             speciesEditor;

    protected SpeciesSearchBean             speciesSearch;

    protected PropertiesBean                prefs;

    /**
     * Stays null until the second initUI calls initPluginPropertiesBean, so showPluginPrefs needs
     * that call to have run.
     */
    protected PluginPropertiesBean          pluginPrefs      = null;

    protected UploadBean                    uploadBean;

    protected WebDownloadBean               webdownloadBean;

    /**
     * The one tracked dialog currently open; closeDialog and most window-closing handlers dispose
     * it and clear or restore this field.
     */
    protected JDialog                       dialog                      = null;

    /**
     * Holds the outer dialog while a nested modal dialog (upload editor, time editor, species
     * import) sits in dialog; only one level fits in this slot.
     */
    protected JDialog                       saveDialog                  = null;

    /**
     * Set by showRecordingEditor and cleared by its closing handler; showingRecordingEditor also
     * requires dialog to be non-null.
     */
    protected boolean                       showingRecordingEditor      = false;

    protected boolean                       showingVisitEditor          = false;

    protected boolean                       showingLocationBean         = false;

    /**
     * Read and written only inside blocks synchronized on versionLock, so a version check on
     * another thread cannot race with the window opening.
     */
    protected static boolean                uiShowing                   = false;

    /**
     * The version text held back by showVersionDialogWhenUIWindowOpens until uiWindowOpened can
     * show it.
     */
    protected String                        newVersion                  = null;

    protected boolean                       needsVersionDialog          = false;

    /**
     * Guards uiShowing, newVersion and needsVersionDialog, so that a version notice is either
     * shown at once or queued for uiWindowOpened, never lost in between.
     */
    protected final Object                  versionLock                 = new Object ();

    /**
     * Maps an action command such as "PLAY" to its toolbar button. It is filled only by the
     * protected addButton, addRecordingButton and addPlayPauseButton, and read by click,
     * getPlayPauseButton and setPlayPauseButton. A repeated command replaces the earlier entry.
     */
    protected Map                           buttonMap                   = new HashMap ();

    /**
     * Location preselected in the upload editor; initUploadEditor loads it from the stored id and
     * setLastUpdateLocation replaces it in memory.
     */
    protected Location                      lastUploadLocation;

    /**
     * Divider position in pixels: 250 unless initProps reads a stored value. The split pane's
     * listener then keeps it, and the DividerLocation property, in step with the divider.
     */
    protected int                           dividerLocation             = 250;

    /**
     * Created on first use by showLibraryWizard and reused afterwards.
     */
    protected LibraryWizard                 wizard;

    /**
     * The View menu's toolbar checkbox; restoreDefaultView ticks it again after the toolbar is
     * shown.
     */
    protected JCheckBoxMenuItem             toggleViewMenuItem;

    /**
     * Created on the first recording export and reused, so the chooser keeps its state between
     * exports.
     */
    protected JFileChooser                  exportRecordingChooser;

    protected JFileChooser                  exportVisitChooser;

    /**
     * Plugin menu items that enableBWPiMenuItems switches on or off together; initPluginsMenu also
     * adds enableBwpiItem to it.
     */
    protected List<JMenuItem>               bwpiMenuItems               = new ArrayList<JMenuItem> ();

    protected JMenuItem                     enableBwpiItem;

    /**
     * The single non-modal plugin browser window; its closing handler sets this back to null, so
     * the next showBWPiBrowser builds a new one.
     */
    protected JDialog                       bwpiBrowserDialog;

    protected BWPiTree                      bwpiTree;

    /**
     * The static fields are assigned before initUI because component construction reads resources
     * and may call getView or getModel. An IOException or AccessException from building the models
     * or components passes straight to the caller.
     */
    public QuabevikUI (DataModel dataModel) throws IOException, AccessException {
        QuabevikUI.dataModel = dataModel;
        resources = Resources.getInstance ();
        ui = this;
        initUI (dataModel);
    }

    /**
     * Marks the window as showing while holding versionLock, then shows any version notice queued
     * before this point, offering the more-information button.
     */
    public void uiWindowOpened () {
        synchronized (versionLock) {
            Resources.log ("UI window opened.  Needs version dialog=" + needsVersionDialog);
            uiShowing = true;
            if (needsVersionDialog) {
                showVersionDialog (newVersion, true);
            }
        }
    }

    /**
     * The UIManager background defaults are set first, so that option panes and panels created
     * afterwards pick them up. The controller is created before the second initUI because the
     * menu, toolbar and bean builders register the static controller field as their listener. The
     * two icons are loaded last. The KeyHandler added at the end is the listener that reinitUI
     * later removes.
     */
    protected void initUI (DataModel dataModel) throws IOException, AccessException {
        UIManager.put ("OptionPane.background", Colors.FAINT_GREY);
        UIManager.put ("Panel.background",      Colors.FAINT_GREY);
        initProps ();
        calendarModel = new DefaultCalendarModel (dataModel);
        explorerModel = new DefaultExplorerModel (dataModel, dataModel.getVisitedWorld (), true);
        libraryModel = new DefaultLibraryModel (resources.getLibrariesDir ());
        controller = new QuabevikController (this, dataModel, libraryModel);
        initUI (calendarModel, explorerModel, libraryModel, dataModel, controller);
        errorIcon  = new ImageIcon (Resources.getResource ("images/error.gif"),  "Error Icon");
        optionIcon = new ImageIcon (Resources.getResource ("images/option.gif"),  "Error Icon");
        setFocusable (true);
        addKeyListener (new KeyHandler (1));
    }

    /**
     * Any failure while reading or parsing the stored DividerLocation, for example text that is
     * not a whole number, is swallowed, and the field keeps its current value (250 on first
     * start).
     */
    protected void initProps () {
        try {
            dividerLocation = Integer.parseInt (resources.getUIProperty ("DividerLocation"));
        } catch (Exception x) {
        }
    }

    /**
     * Clears all child components and removes the first key listener, which is the KeyHandler that
     * initUI added, so rebuilding does not stack a second handler. Indexing element 0 requires at
     * least one key listener to be registered. The models, controller and every component are then
     * built again over the new data model.
     */
    public void reinitUI (DataModel dataModel) throws IOException, AccessException {
        this.removeAll ();
        removeKeyListener (getKeyListeners () [0]);
        QuabevikUI.dataModel = dataModel;
        initUI (dataModel);
    }

    /**
     * A failure in the data model's shutdown is logged with its stack trace and not rethrown, so
     * callers carry on with their own exit steps.
     */
    public void shutdown () {
        try {
            dataModel.shutdown ();
        } catch (Exception x) {
            Resources.log ("Error shutting down");
            Resources.logStackTrace (x);
        }
    }

    public static QuabevikController getController () {
        return controller;
    }

    public static QuabevikUI getView () {
        return ui;
    }

    public static DataModel getModel () {
        return dataModel;
    }

    /**
     * Looks up the resource text for the key and turns it into an AWT key code through AwtUtil.
     */
    public static int getKeyCode (String key) {
        return AwtUtil.getKeyCode (resources.getString (key));
    }

    public static Icon getErrorIcon () {
        return errorIcon;
    }

    public static Icon getOptionIcon () {
        return optionIcon;
    }

    public JSplitPane getSplitPane () {
        return splitPane;
    }

    public JPanel getActionPanel () {
        return actionPanel;
    }

    public JToolBar getToolBar () {
        return toolBar;
    }

    public JPanel getToolBarPanel () {
        return toolBarPanel;
    }

    public GradientPanel getToolBarGradientPanel () {
        return toolBarGradientPanel;
    }

    public JMenuBar getMenuBar () {
        return menuBar;
    }

    /**
     * Returns the button that addPlayPauseButton registered under "PLAY", or null before
     * initToolBar has run.
     */
    public JButton getPlayPauseButton () {
        return (JButton) buttonMap.get ("PLAY");
    }

    public CalendarModel getCalendarModel () {
        return calendarModel;
    }

    public ExplorerModel getExplorerModel () {
        return explorerModel;
    }

    public NavigatorBean getNavigatorBean () {
        return navigatorBean;
    }

    public ViewerBean getViewerBean () {
        return viewerBean;
    }

    /**
     * Walks from the viewer to its detail view and returns the first detail bean there.
     */
    public VisitDetailBean getFirstDetailBean () {
        return getViewerBean ().getDetailViewBean ().getFirst ();
    }

    public void showDetail () {
        viewerBean.showDetail ();
    }

    /**
     * Shows the toolbar again, sets the split divider to the remembered dividerLocation, brings
     * back the large logo and ticks the View menu's toolbar item.
     */
    public void restoreDefaultView () {
        toolBarPanel.setVisible (true);
        splitPane.setDividerLocation (dividerLocation);
        logo.setIcon (logoIcon);
        toggleViewMenuItem.setSelected (true);
    }

    public void selectRecording (RecordingBean recordingBean) {
        viewerBean.selectRecording (recordingBean);
    }

    /**
     * Flips the toolbar panel's visibility and swaps in the logo size that goes with it: small
     * when hidden, large when shown.
     */
    public void toggleToolbar () {
        if (toolBarPanel.isVisible ()) {
            toolBarPanel.setVisible (false);
            logo.setIcon (smallLogoIcon);
        } else {
            toolBarPanel.setVisible (true);
            logo.setIcon (logoIcon);
        }
    }

    public void setWaitCursor () {
        setWaitCursor (this);
    }

    /**
     * Creates a fresh wait cursor on each call and puts it on the given component; resetCursor
     * sets the default cursor back.
     */
    public void setWaitCursor (JComponent c) {
        Cursor hourglassCursor = new Cursor (Cursor.WAIT_CURSOR);
        c.setCursor (hourglassCursor);
    }

    public void resetCursor () {
        resetCursor (this);
    }

    public void resetCursor (JComponent c) {
        Cursor normalCursor = new Cursor (Cursor.DEFAULT_CURSOR);
        c.setCursor (normalCursor);
    }

    /**
     * The chooser opens at a fixed absolute directory. Only an approved choice reaches the
     * controller, as the file's absolute path; cancelling does nothing.
     */
    public void showFileChooser () {
        File root = new File ("/quabevik");
        JFileChooser chooser = new JFileChooser (root);
        int ret = chooser.showOpenDialog (this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            controller.doImport (chooser.getSelectedFile ().getAbsolutePath ());
        }
    }

    /**
     * Lets the user pick a directory to export a visit into. The chooser is created once, but the
     * suggested directory is worked out on every call from the current export root and the visit
     * through ExportUtil. On approval the parent of the chosen directory is stored as the next
     * root, and the directory is returned; cancelling returns null.
     */
    public File showExportVisitFileChooser (Visit visit) {
        File dir = getExportRoot ("ExportVisitRoot");
        if (exportVisitChooser == null) {
            exportVisitChooser = new JFileChooser (dir);
            exportVisitChooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
            exportVisitChooser.setDialogType (JFileChooser.SAVE_DIALOG);
            exportVisitChooser.setDialogTitle (resources.getString ("ExportFileChooser.ExportVisit.Title"));
            exportVisitChooser.setApproveButtonText (resources.getString ("ExportFileChooser.OK.Text"));
            exportVisitChooser.setApproveButtonToolTipText (resources.getString ("ExportFileChooser.OK.ExportVisit.TooltipText"));
        }
        File suggestedDir = ExportUtil.getExportDirectory (dir, visit);
        exportVisitChooser.setSelectedFile (suggestedDir);
        int ret = exportVisitChooser.showDialog (this, null);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File chosenDir = exportVisitChooser.getSelectedFile ();
            resetExportRoot ("ExportVisitRoot", chosenDir);
            return chosenDir;
        }
        return null;
    }

    /**
     * Uses the stored UI property when present; otherwise falls back to the resources' default
     * export directory.
     */
    protected File getExportRoot (String key) {
        String exportRoot = resources.getUIProperty (key);
        return (exportRoot == null ? resources.getExportDir () : new File (exportRoot));
    }

    /**
     * Stores the parent of the chosen file as the next starting point. For example, choosing
     * /home/u/exports/visit1 stores /home/u/exports. A file with no parent leaves the property
     * unchanged.
     */
    protected void resetExportRoot (String key, File exportFile) {
        File parent = exportFile.getParentFile ();
        if (parent != null) {
            resources.setUIProperty (key, parent.getPath ());
        }
    }

    /**
     * Works like the visit export but selects single files. The suggested file name comes from
     * ExportUtil using the visit, the recording and the given extension, and the parent of the
     * approved file becomes the next ExportRecordingRoot.
     */
    public File showExportRecordingFileChooser (Visit visit, Recording rec, String ext) {
        File dir = getExportRoot ("ExportRecordingRoot");
        if (exportRecordingChooser == null) {
            exportRecordingChooser = new JFileChooser (dir);
            exportRecordingChooser.setDialogType (JFileChooser.SAVE_DIALOG);
            exportRecordingChooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
            exportRecordingChooser.setDialogTitle (resources.getString ("ExportFileChooser.ExportRecording.Title"));
            exportRecordingChooser.setApproveButtonText (resources.getString ("ExportFileChooser.OK.Text"));
            exportRecordingChooser.setApproveButtonToolTipText (resources.getString ("ExportFileChooser.OK.ExportRecording.TooltipText"));
        }
        File suggestedFile = ExportUtil.getRecordingFile (dir, visit, rec, ext);
        exportRecordingChooser.setSelectedFile (suggestedFile);
        int ret = exportRecordingChooser.showDialog (this, null);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File chosenFile = exportRecordingChooser.getSelectedFile ();
            resetExportRoot ("ExportRecordingRoot", chosenFile);
            return chosenFile;
        }
        return null;
    }

    /**
     * Starts in the stored DB.Backup.Dir if that directory exists; otherwise it starts in the
     * suggested backup directory, which is created if needed. The suggested file name is the
     * current time, formatted with the BackupFile.DateTimeFormat pattern, then a dot, then the
     * database file's name. The chosen folder is not stored back, and null is returned on cancel.
     */
    public File showBackupFileChooser () {
        File uDir = (resources.getUIProperty ("DB.Backup.Dir") == null ? null : new File (resources.getUIProperty ("DB.Backup.Dir")));
        File dir  = ((uDir == null) || !uDir.exists () ? getSuggestedBackupDir () : uDir);
        JFileChooser chooser = new JFileChooser (dir);
        chooser.setDialogType (JFileChooser.SAVE_DIALOG);
        chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
        chooser.setDialogTitle (resources.getString ("BackupFileChooser.Title"));
        chooser.setApproveButtonText (resources.getString ("BackupFileChooser.OK.Text"));
        chooser.setApproveButtonToolTipText (resources.getString ("BackupFileChooser.OK.TooltipText"));
        File dbdat = Resources.getInstance ().getDbFile (); 
        SimpleDateFormat formatter = new SimpleDateFormat (resources.getString ("BackupFile.DateTimeFormat"));
        File suggested = new File (dir, formatter.format (new Date ()) + "." + dbdat.getName ());
        chooser.setSelectedFile (suggested);
        int ret = chooser.showDialog (this, null);
        if (ret == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile ();
        }
        return null;
    }
    
    /**
     * Starts in the same directory as the backup chooser. The filter lists directories, so the
     * user can move around, and files whose lower-cased name ends in ".dat", so "DB.DAT" matches
     * as well.
     */
    public File showRestoreFileChooser () {
        File uDir = (resources.getUIProperty ("DB.Backup.Dir") == null ? null : new File (resources.getUIProperty ("DB.Backup.Dir")));
        File dir  = ((uDir == null) || !uDir.exists () ? getSuggestedBackupDir () : uDir);
        JFileChooser chooser = new JFileChooser (dir);
        chooser.setDialogType (JFileChooser.OPEN_DIALOG);
        chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
        chooser.setDialogTitle (resources.getString ("RestoreFileChooser.Title"));
        chooser.setApproveButtonText (resources.getString ("RestoreFileChooser.OK.Text"));
        chooser.setApproveButtonToolTipText (resources.getString ("RestoreFileChooser.OK.TooltipText"));
        chooser.setFileFilter (new FileFilter () {
            public boolean accept (File f) {
                if (f.isFile ()) {
                    return f.getName ().toLowerCase ().endsWith (".dat");
                } else {
                    return true;
                }
            }
            public String getDescription () {
                return resources.getString ("RestoreFileChooser.FileType");
            }
        });
        int ret = chooser.showDialog (this, null);
        if (ret == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile ();
        }
        return null;
    }

    /**
     * Same filter as the restore chooser, but the starting directory comes from DB.Import.Dir and
     * falls back to the user directory instead of the backup folder.
     */
    public File showImportFileChooser () {
        File uDir = (resources.getUIProperty ("DB.Import.Dir") == null ? null : new File (resources.getUIProperty ("DB.Import.Dir")));
        File dir  = ((uDir == null) || !uDir.exists () ? resources.getUserDir () : uDir);
        JFileChooser chooser = new JFileChooser (dir);
        chooser.setDialogType (JFileChooser.OPEN_DIALOG);
        chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
        chooser.setDialogTitle (resources.getString ("ImportFileChooser.Title"));
        chooser.setApproveButtonText (resources.getString ("ImportFileChooser.OK.Text"));
        chooser.setApproveButtonToolTipText (resources.getString ("ImportFileChooser.OK.TooltipText"));
        chooser.setFileFilter (new FileFilter () {
            public boolean accept (File f) {
                if (f.isFile ()) {
                    return f.getName ().toLowerCase ().endsWith (".dat");
                } else {
                    return true;
                }
            }
            public String getDescription () {
                return resources.getString ("ImportFileChooser.FileType");
            }
        });
        int ret = chooser.showDialog (this, null);
        if (ret == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile ();
        }
        return null;
    }

    /**
     * The result of mkdirs is not checked, so the path is returned even if the folder could not be
     * created.
     */
    protected File getSuggestedBackupDir () {
        File dir = new File (resources.getUserDir (), "backup");
        dir.mkdirs ();
        return dir;
    }

    /**
     * Each show method casts the window ancestor to JFrame, so this panel must sit inside a
     * JFrame. A missing ancestor gives a null owner for the dialog. The fixed size set after pack
     * replaces the packed size. The closing handler disposes the dialog through the shared field.
     */
    public void showVisitImportBean (CalendarModel cm, DataModel dm, File importDatFile) {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("ImportBean.Frame.Title"));
        VisitImportBean vib = new VisitImportBean (cm, dm, importDatFile.getPath ());
        d.getContentPane ().add (vib);
        d.pack ();
        d.setSize (new Dimension (620, 500));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        d.setLocationRelativeTo (this);
        dialog = d;
        d.show ();
    }

    public void showVisitEditor (VisitDetailBean visitBean) {
        // A null visit bean passes a null visit, so the editor dialog opens without a visit being
        // loaded into it.
        showVisitEditor ((visitBean == null ? null : visitBean.getVisit ()), visitBean, false);
    }

    public void showVisitEditor (Visit visit, JComponent parent) {
        showVisitEditor (visit, parent, false);
    }

    /**
     * Reuses the single visitEditor component in a new dialog. The flag and the dialog field are
     * set before setVisitToEdit because that method checks showingVisitEditor, which needs both.
     * With modal true, show blocks until the dialog closes; otherwise it returns at once.
     */
    public void showVisitEditor (Visit visit, JComponent parent, boolean modal) {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("VisitEditor.TitleBar.Title"));
        d.getContentPane ().add (visitEditor);
        d.pack ();
        d.setSize (new Dimension (650, 300));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
                showingVisitEditor = false;
            }
        });
        dialog = d;
        showingVisitEditor = true;
        setVisitToEdit (visit, parent);
        if (modal) {
            d.setModal (true);
        }
        d.show ();
    }

    /**
     * Does nothing unless the visit editor is open and the visit is non-null; otherwise it loads
     * the visit, moves the dialog next to the given parent and gives it focus.
     */
    public void setVisitToEdit (Visit visit, JComponent parent) {
        if (showingVisitEditor () && (visit != null)) {
            visitEditor.setVisit (visit);
            dialog.setLocationRelativeTo (parent);
            dialog.requestFocus ();
        }
    }

    /**
     * Reloads the visit into an open editor without moving or focusing the dialog.
     */
    public void resetVisitEditor (Visit visit) {
        if (showingVisitEditor () && (visit != null)) {
            visitEditor.setVisit (visit);
        }
    }

    /**
     * Selects the visit in both the viewer and the navigator's explorer through their silent
     * setters.
     */
    public void selectVisitSilently (Visit visit) {
        viewerBean.selectVisitSilently (visit);
        navigatorBean.getExplorerBean ().setSelectionSilently (visit);
    }

    /**
     * The dialog is modal (the constructor's third argument), so show blocks until it closes. The
     * recording is loaded before show, which also resizes the dialog from the starting 480 by 80
     * to the editor's preferred size and puts the start time in the title.
     */
    public void showRecordingEditor (long visitId, String timeZone, RecordingBean recordingBean) {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("RecordingAnnotator.TitleBar.Title"), true);
        d.getContentPane ().add (recordingEditor);
        d.pack ();
        d.setSize (new Dimension (480, 80));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
                showingRecordingEditor = false;
            }
        });
        dialog = d;
        showingRecordingEditor = true;
        setRecordingToEdit (visitId, timeZone, recordingBean);
        d.setLocationRelativeTo (recordingBean);
        d.show ();
    }

    /**
     * Unboxes the visit id, so a null id throws a NullPointerException here.
     */
    public void setRecordingToEdit (Long visitId, String timeZone, RecordingBean recordingBean) {
        setRecordingToEdit (visitId.longValue (), timeZone, recordingBean);
    }

    /**
     * Does nothing unless the recording editor is open and the bean holds a real recording that is
     * not a gap. It links the bean and the annotator both ways, resizes the dialog to fit, and
     * appends the recording's start time, shown in the given time zone, to the base title.
     */
    public void setRecordingToEdit (long visitId, String timeZone, RecordingBean recordingBean) {
        Recording recording = recordingBean.getRecording ();
        recordingBean.getTask ();
        if (showingRecordingEditor () && (recording != null) && !recording.isGap ()) {
            recordingEditor.setRecording (visitId, timeZone, recordingBean);
            recordingBean.setAnnotator (recordingEditor);
            resizeRecordingDialog ();
            dialog.setTitle (resources.getString ("RecordingAnnotator.TitleBar.Title") + " " + resources.getDisplayTime (recording.getStartTime (), timeZone));
            dialog.requestFocus ();
            recordingEditor.initFocus ();
        }
    }

    /**
     * The visit bean must be non-null, since its visit is read before the dialog is built; the
     * listener is handed to locationBean together with that visit.
     */
    public void showLocationBean (VisitDetailBean visitBean, LocationListener listener) {
        closeDialog ();
        Visit visit = visitBean.getVisit ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("LocationEditor.TitleBar.Title"));
        d.getContentPane ().add (locationBean);
        d.pack ();
        d.setSize (new Dimension (450, 300));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
                showingLocationBean = false;
            }
        });
        dialog = d;
        showingLocationBean = true;
        locationBean.setVisit (visit, listener);
        d.requestFocus ();
        d.setLocationRelativeTo (viewerBean);
        d.show ();
    }

    /**
     * The new dialog is built before closeDialog runs, so that call disposes the previous dialog
     * and not this one. The log line records hash codes of dialog and saveDialog to help trace how
     * the dialogs nest.
     */
    public void showLocationEditor () {
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("LocationEditor.TitleBar.AltTitle"));
        d.getContentPane ().add (locationEditor);
        d.pack ();
        d.setSize (new Dimension (450, 300));
        closeDialog ();
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        locationEditor.setMessage (resources.getString ("LocationEditor.EditMessage"));
        d.setLocationRelativeTo (viewerBean);
        dialog = d;
        d.requestFocus ();
        Resources.log ("showLocationEditor() dialog=" + dialog.hashCode () + " saveDialog=" + (saveDialog == null ? "null" : String.valueOf (saveDialog.hashCode ())));
        d.show ();
    }

    /**
     * Opens on top of the current dialog, a nested modal dialog, without closing it. The current
     * dialog is kept in saveDialog and put back when this one closes. With a date, the message
     * format gets the date shown for the default time zone as argument 0 and that zone's display
     * name as argument 1. Without a date, a fixed literal message is set and no second message.
     * The editor preselects lastUploadLocation, and show blocks until the dialog closes.
     */
    public void showUploadEditor (Date date) {
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("LocationEditor.TitleBar.AltTitle"));
        d.getContentPane ().add (uploadEditor);
        d.pack ();
        d.setSize (new Dimension (450, 300));
        saveDialog = dialog;
        if (date != null) {
            Object args[] = { resources.getDisplayDate (date.getTime (), TimeZone.getDefault ().getDisplayName ()),
                              TimeZone.getDefault ().getDisplayName ()
                            };
            uploadEditor.setMessage (MessageFormat.format (resources.getString ("LocationEditor.UploadMessagePart1"), args));
            uploadEditor.setSecondMessage (resources.getString ("LocationEditor.UploadMessagePart2"));
        } else {
            uploadEditor.setMessage ("huh?");
        }
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = saveDialog;
                saveDialog = null;
            }
        });
        d.setModal (true);
        d.setLocationRelativeTo (uploadBean);
        uploadEditor.setSelectionForUpload (lastUploadLocation);
        dialog = d;
        d.requestFocus ();
        Resources.log ("showUploadEditor() dialog=" + dialog.hashCode () + " saveDialog=" + (saveDialog == null ? "null" : String.valueOf (saveDialog.hashCode ())));
        d.show ();
    }

    /**
     * Another nested modal dialog that pushes the current dialog into saveDialog. A new
     * DateTimeBean is built each time from the visit's id, its date and its location's time zone,
     * so the visit must have a location. The dialog is placed relative to the visit editor.
     */
    public void showTimeEditor (Visit visit, DateTimeListener listener) {
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("TimeEditor.TitleBar.Title"));
        DateTimeBean dtb = new DateTimeBean (visit.getId (), visit.getDate (), visit.getLocation ().getTimeZone (), listener);
        d.getContentPane ().add (dtb);
        d.pack ();
        d.setSize (new Dimension (265, 210));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = saveDialog;
                saveDialog = null;
            }
        });
        d.setModal (true);
        d.setLocationRelativeTo (visitEditor);
        saveDialog = dialog;
        dialog = d;
        d.requestFocus ();
        d.show ();
    }

    /**
     * Builds the wizard on first use and reuses it afterwards; an IOException while building or
     * showing it is only logged.
     */
    public void showLibraryWizard () {
        try {
            if (wizard == null) {
                wizard = new LibraryWizard (true);
            }
            wizard.showUI (this);
        } catch (IOException x) {
            Resources.logStackTrace (x);
        }
    }

    /**
     * Unboxes both numbers, so a null argument throws a NullPointerException.
     */
    public void showAlertsPanel (Integer maxAcknowledgedAlert, Integer latestAlert) {
        showAlertsPanel (maxAcknowledgedAlert.intValue (), latestAlert.intValue ());
    }

    /**
     * The panel receives the first alert to list as one above the last acknowledged one. For
     * example, acknowledged 4 and latest 7 pass 5 and 7. The startup checkbox comes from
     * ShowAlertsOnStartup, which defaults to "true"; the Boolean constructor yields true only for
     * that word, in any case.
     */
    public void showAlertsPanel (int maxAcknowledgedAlert, int latestAlert) {
        closeDialog ();
        Boolean showAtStartup = new Boolean (resources.getUIProperty ("ShowAlertsOnStartup", "true"));
        AlertsPanel alertsPanel = new AlertsPanel (showAtStartup, (maxAcknowledgedAlert + 1), latestAlert);
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("AlertPanel.TitleBar.Title"));
        d.getContentPane ().add (alertsPanel);
        d.pack ();
        d.setSize (new Dimension (450, 500));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * Stores both values as UI properties before closing the alerts dialog, so the next startup
     * check sees them.
     */
    public void updateAlerts (boolean showAtStartup, int maxAcknowledgedAlert) {
        resources.setUIProperty ("MaxAlertAck", String.valueOf (maxAcknowledgedAlert));
        resources.setUIProperty ("ShowAlertsOnStartup", String.valueOf (showAtStartup));
        closeDialog ();
    }

    /**
     * Message type -1 is JOptionPane.PLAIN_MESSAGE, so only the option icon passed here is shown.
     */
    public void showNoNewAlerts () {
        String text  = resources.getString ("General.Message.NewAlerts.Text");
        String title = resources.getString ("General.Message.NewAlerts.Title");
        JOptionPane.showMessageDialog (getView (), text, title, -1, getOptionIcon ());
    }

    /**
     * The about panel is reused, so it is reset each time before it goes into the new dialog.
     */
    public void showAboutPanel () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("AboutPanel.TitleBar.Title"));
        d.getContentPane ().add (aboutPanel);
        aboutPanel.reset ();
        d.pack ();
        d.setSize (new Dimension (370, 500));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * The wizard is created before the previous dialog is closed; a new wizard instance is used
     * for every showing.
     */
    public void showBWPiImportWizard () {
        BWPiImportWizard wiz = new BWPiImportWizard ();
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("Plugins.BWPiWizard.TitleBar.Title"));
        d.getContentPane ().add (wiz);
        d.pack ();
        d.setSize (new Dimension (600, 500));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * Before showing, uploadEditor is told to report location choices to uploadBean. The dialog is
     * modal. Closing it first asks the controller to cancel the upload, then disposes the dialog
     * and clears the locationEditor's listener.
     */
    public void showUploadDialog () {
        closeDialog ();
        uploadEditor.setLocationListener (uploadBean);
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("UploadDialog.TitleBar.Title"), true);
        d.getContentPane ().add (uploadBean);
        d.pack ();
        d.setSize (new Dimension (375, 120));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                controller.cancelUpload ();
                dialog.dispose ();
                dialog = null;
                locationEditor.setLocationListener (null);
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    public UploadBean getUploadBean () {
        return uploadBean;
    }

    public WebDownloadBean getWebDownloadBean () {
        return webdownloadBean;
    }

    /**
     * The shared download bean is reset before each showing. Closing the modal dialog asks the
     * controller to cancel the web download before disposing it.
     */
    public void showDownloadDialog () {
        closeDialog ();
        webdownloadBean.reset ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("WebDownloadDialog.TitleBar.Title"), true);
        d.getContentPane ().add (webdownloadBean);
        d.pack ();
        d.setSize (new Dimension (375, 160));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                controller.cancelWebDownload ();
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * A new PrintPanel is built for the given visit each time.
     */
    public void showPrintPanel (Visit visit) {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("PrintPanel.TitleBar.Title"));
        d.getContentPane ().add (new PrintPanel (visit));
        d.pack ();
        d.setSize (new Dimension (700, 480));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    public void showSpeciesDeleteBean () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("SpeciesEditor.TitleBar.DeleteTitle"));
        d.getContentPane ().add (new SpeciesDeleteBean ());
        d.pack ();
        d.setSize (new Dimension (275, 150));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    public void showSpeciesEditor () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("SpeciesEditor.TitleBar.Title"));
        d.getContentPane ().add (speciesEditor);
        d.pack ();
        d.setSize (new Dimension (400, 300));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * The search bean is reset before the dialog is shown, so earlier search input does not carry
     * over.
     */
    public void showSpeciesSearch () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("SpeciesSearch.TitleBar.Title"));
        d.getContentPane ().add (speciesSearch);
        d.pack ();
        d.setSize (new Dimension (400, 150));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
        });
        speciesSearch.reset ();
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * The preferences bean is reset in windowOpened, which fires once for each new dialog, so
     * every showing reloads the stored values.
     */
    public void showPrefs () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("PrefsDialog.TitleBar.Title"));
        d.getContentPane ().add (prefs);
        d.pack ();
        d.setSize (new Dimension (550, 450));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
            public void windowOpened (WindowEvent e) {
                prefs.reset ();
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * Same pattern as showPrefs; pluginPrefs must already have been built by initUI.
     */
    public void showPluginPrefs () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("Plugins.PrefsDialog.TitleBar.Title"));
        d.getContentPane ().add (pluginPrefs);
        d.pack ();
        d.setSize (new Dimension (450, 600));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
            public void windowOpened (WindowEvent e) {
                pluginPrefs.reset ();
            }
        });
        dialog = d;
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * showOption returns 0 for its first button, which equals JOptionPane.YES_OPTION, so only that
     * answer continues. The chooser starts at the file-system root and lists directories and files
     * ending in ".bin", matched case-sensitively, unlike the ".dat" filters. The chosen file and a
     * listener go to controller.doForceDownload. The listener reports errors and completion in
     * dialogs and log lines, and for noQuabevik shows the matching error text.
     */
    public void showFirmwareLocator () {
        int rc = showOption (resources.getString ("General.Message.HelpFirmware.Text"), resources.getString ("General.Message.HelpFirmware.Title"));
        if (rc == JOptionPane.YES_OPTION) {
            File root = new File ("/");
            JFileChooser chooser = new JFileChooser (root);
            chooser.setDialogTitle (resources.getString ("General.Message.FirmwareChooser.Title"));
            FileFilter filter = new FileFilter () {
                public boolean accept (File f) {
                    if (f.isFile ()) {
                        return f.getName ().endsWith (".bin");
                    } else {
                        return true;
                    }
                }
                public String getDescription () {
                    return resources.getString ("General.Message.FirmwareChooser.FileType");
                }
            };
            chooser.setFileFilter (filter);
            int ret = chooser.showOpenDialog (this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile ();
                DownloadListener listener = new DownloadListener () {
                    public void downloadError (String msg) {
                        QuabevikUI.showError (msg, resources.getString ("General.Message.HelpFirmware.Title"));
                        Resources.log ("Force Firmware Error:  " + msg);
                    }
                    public void downloadFinished () {
                        QuabevikUI.showMessage (resources.getString ("General.Message.DownloadFirmware.DownloadComplete"), resources.getString ("General.Message.HelpFirmware.Title"));
                        Resources.log ("Force Firmware Download finished.");
                    }
                    public void downloadStarting () {
                        Resources.log ("Force Firmware Download starting ...");
                    }
                    public void noQuabevik () {
                        QuabevikUI.showError (resources.getString ("General.Error.QuabevikNotPresent.Text"), resources.getString ("General.Message.HelpFirmware.Title"));
                    }
                };
                controller.doForceDownload (f, listener);
            }
        }
    }

    /**
     * Same confirmation and listener as showFirmwareLocator, but no file is chosen and the
     * controller's doDownload is called instead.
     */
    public void showFirmwareDownloader () {
        int rc = showOption (resources.getString ("General.Message.HelpFirmware.Text"), resources.getString ("General.Message.HelpFirmware.Title"));
        if (rc == JOptionPane.YES_OPTION) {
            DownloadListener listener = new DownloadListener () {
                public void downloadError (String msg) {
                    QuabevikUI.showError (msg, resources.getString ("General.Message.HelpFirmware.Title"));
                    Resources.log ("Force Firmware Error:  " + msg);
                }
                public void downloadFinished () {
                    QuabevikUI.showMessage (resources.getString ("General.Message.DownloadFirmware.DownloadComplete"), resources.getString ("General.Message.HelpFirmware.Title"));
                    Resources.log ("Force Firmware Download finished.");
                }
                public void downloadStarting () {
                    Resources.log ("Force Firmware Download starting ...");
                }
                public void noQuabevik () {
                    QuabevikUI.showError (resources.getString ("General.Error.QuabevikNotPresent.Text"), resources.getString ("General.Message.HelpFirmware.Title"));
                }
            };
            controller.doDownload (listener);
        }
    }

    /**
     * Modal, so show returns only after the export bean's dialog has been closed.
     */
    public void showExportChooser () {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("ExportBean.Title"));
        ExportBean eb = new ExportBean ();
        d.getContentPane ().add (eb);
        d.pack ();
        d.setSize (new Dimension (250, 250));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
            public void windowOpened (WindowEvent e) {
            }
        });
        dialog = d;
        d.setModal (true);
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
    }

    /**
     * Modal, so the selection is read from the chooser bean only after the dialog closes; the
     * result is whatever the bean reports at that point.
     */
    public Species[] showSpeciesChooser (Species[] species) {
        closeDialog ();
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor (this);
        JDialog d = new JDialog (f, resources.getString ("ExportBean.SpeciesChooser.Title"));
        SpeciesChooserBean sb = new SpeciesChooserBean (species);
        d.getContentPane ().add (sb);
        d.pack ();
        d.setSize (new Dimension (250, 300));
        d.addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent e) {
                dialog.dispose ();
                dialog = null;
            }
            public void windowOpened (WindowEvent e) {
            }
        });
        dialog = d;
        d.setModal (true);
        d.requestFocus ();
        d.setLocationRelativeTo (this);
        d.show ();
        return sb.getSelectedSpecies ();
    }

    /**
     * Opens the help file named by Resource.HelpFile.pdf inside the help directory through
     * BLWrapper; any failure is logged and nothing is shown to the user.
     */
    public void showHelp () {
        try {
            File       f  = Resources.getInstance ().getHelpDir ();
            BLWrapper.openURL (f, "/" + resources.getString ("Resource.HelpFile.pdf"));
        } catch (Exception x) {
            Resources.log ("BL Wrapper exception: " + x.getMessage ());
        }
    }

    /**
     * The recording editor is checked first. Focus moves only when the controller also has a
     * matching selected bean; otherwise nothing happens.
     */
    public void requestFocusForEditor () {
        if (showingRecordingEditor ()) {
            RecordingBean rb = controller.getSelectedRecordingBean ();
            if (rb != null) {
                dialog.requestFocus ();
                recordingEditor.initFocus (); 
            }
        } else if (showingVisitEditor ()) {
            VisitDetailBean db = controller.getSelectedDetailBean ();
            if (db != null) {
                dialog.requestFocus ();
                visitEditor.initFocus (); 
            }
        }
    }
    
    /**
     * Lets AwtUtil derive a dialog size from the dialog and the annotator's preferred size, and
     * only while the recording editor is open.
     */
    public void resizeRecordingDialog () {
        if (showingRecordingEditor ()) {
            dialog.setSize (AwtUtil.getDialogSize (dialog, recordingEditor.getPreferredSize ())); 
        }
    }

    /**
     * Disposes the current dialog and moves any parked outer dialog back into dialog, one level of
     * nesting, then returns focus to the main panel. The showing flags are not touched here;
     * showingRecordingEditor and showingVisitEditor also require dialog to be non-null.
     */
    public void closeDialog () {
        if (dialog != null) {
            dialog.dispose ();
            dialog = saveDialog;
            saveDialog = null;
            requestFocus ();
        }
    }

    /**
     * If the window is already showing, the notice appears at once. Otherwise the version is
     * queued for uiWindowOpened, and a later call before the window opens overwrites it, so only
     * the latest version is shown.
     */
    public void showVersionDialogWhenUIWindowOpens (String version) {
        synchronized (versionLock) {
            if (uiShowing) {
                showVersionDialog (version, true);
            } else {
                newVersion = version;
                needsVersionDialog = true;
            }
        }
    }

    /**
     * An up-to-date notice that arrives before the window shows is dropped, not queued.
     */
    public void showVersionUpToDate (String version) {
        synchronized (versionLock) {
            if (uiShowing) {
                showUpToDateDialog (version, true);
            }
        }
    }

    /**
     * The version fills argument 0 of the up-to-date text; the showInfo flag has no effect on this
     * dialog.
     */
    protected void showUpToDateDialog (String version, boolean showInfo) {
        Resources r = Resources.getInstance ();
        Object args[] = { version };
        String text  = MessageFormat.format (r.getString ("General.Message.NewVersion.UpToDateText"), args);
        String title = r.getString ("General.Message.NewVersion.Title");
        JOptionPane.showMessageDialog (getView (), text, title, -1, getOptionIcon ());
    }

    /**
     * Button index 0 (install now) builds a download address from the GUI version property
     * "download", a slash, and the package name. The package is the Windows one with "exe" when
     * the lower-cased os.name starts with "windows", and otherwise the Mac one with "dmg". Index 2
     * (more info) opens the what's-new page and asks again with only two buttons, so it can
     * recurse only once. Index 1, or closing the dialog (-1), does nothing.
     */
    protected void showVersionDialog (String version, boolean showInfo) {
        Resources r = Resources.getInstance ();
        Object args[] = { version };
        String text   = MessageFormat.format (r.getString ("General.Message.NewVersion.Text"), args);
        String title  = r.getString ("General.Message.NewVersion.Title");
        String option1  = r.getString ("General.Message.NewVersion.Option.InstallNow");
        String option2  = r.getString ("General.Message.NewVersion.Option.InstallLater");
        String option3  = r.getString ("General.Message.NewVersion.Option.MoreInfo");
        int option  = (showInfo ? showOptions (text, title, option1, option2, option3) : showOptions (text, title, option1, option2, null));
        if (option == 0) {
            String downloadUri = r.getGuiVersionProperty ("download");
            String osname = System.getProperty ("os.name").toLowerCase ();
            if (osname.startsWith ("windows")) {
                downloadUri += "/" + r.getFullPackageName ("Resource.Releases.InstallPackage.Windows", "exe");
            } else {
                downloadUri += "/" + r.getFullPackageName ("Resource.Releases.InstallPackage.Mac",     "dmg");
            }
            Resources.log ("download url: " + downloadUri);
            try {
                BLWrapper.openURL (downloadUri);
            } catch (Exception x) {
                Resources.log ("BLWrapper exception: " + x.getMessage ());
            }
        } else if (option == 2) {
            showWhatsNew ();
            showVersionDialog (version, false);
        }
    }

    /**
     * Opens guiWhatsnew.html from the etc directory; failures are only logged.
     */
    public void showWhatsNew () {
        try {
            File etc  = Resources.getInstance ().getEtcDir ();
            BLWrapper.openURL (etc, "/guiWhatsnew.html");
        } catch (Exception x) {
            Resources.log ("BLWrapper exception: " + x.getMessage ());
        }
    }

    /**
     * Opens rbWhatsnew.html from the etc directory; failures are only logged.
     */
    public void showFirmwareInfo () {
        try {
            File etc  = Resources.getInstance ().getEtcDir ();
            BLWrapper.openURL (etc, "/rbWhatsnew.html");
        } catch (Exception x) {
            Resources.log ("BL Wrapper exception: " + x.getMessage ());
        }
    }

    public void showBWPiBrowser () {
        showBWPiBrowser (null);
    }

    /**
     * Shows a single non-modal browser whose owner is a new, separate JFrame. On first use it
     * builds a 350-pixel-wide tree on the left and a 650-pixel media panel on the right, with tree
     * selections sent to the media panel. Later calls only focus the open window. A given species
     * id is then selected in the tree. If the plugin is not enabled, an error is shown; any
     * exception is logged and reported with a general error.
     */
    public void showBWPiBrowser (String bwpiSpeciesId) {
        try {
            if (resources.isBWPiEnabled ()) {
                if (bwpiBrowserDialog == null) {
                    JFrame f = new JFrame ();
                    bwpiBrowserDialog = new JDialog (f, resources.getString ("Plugins.BWPi.Browser.FrameTitle"));
                    bwpiBrowserDialog.setModal (false);
                    bwpiTree          = new BWPiTree ();
                    JScrollPane     stree = new JScrollPane (bwpiTree);
                    stree.setPreferredSize (new java.awt.Dimension (350, 500));
                    BWPiMediaPanel  media = new BWPiMediaPanel ();
                    media.setPreferredSize (new java.awt.Dimension (650, 500));
                    bwpiTree.setListener (media);
                    JSplitPane      sp    = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, stree, media);
                    sp.setDividerLocation (350);
                    bwpiBrowserDialog.addWindowListener (new WindowAdapter () {
                        public void windowClosing (WindowEvent e) {
                            bwpiBrowserDialog = null;
                        }
                    });
                    bwpiBrowserDialog.getContentPane ().add (sp);
                    bwpiBrowserDialog.pack ();
                    bwpiBrowserDialog.setLocationRelativeTo (this);
                    bwpiBrowserDialog.show ();
                } else {
                    bwpiBrowserDialog.requestFocus ();
                }
                if (bwpiSpeciesId != null) {
                    // bwpiTree still refers to the tree of the last browser built, which is the
                    // open one at this point.
                    bwpiTree.setSelected (bwpiSpeciesId, "pict");
                }
            } else {
                QuabevikUI.showError (resources.getString ("Plugins.BWPi.Browser.BWPiNotInstalled"),
                                       resources.getString ("Plugins.BWPi.Browser.FrameTitle"));
            }
        } catch (Exception x) {
            Resources.logStackTrace (x);
            QuabevikUI.showError (resources.getString ("Plugins.BWPi.Browser.Error"),
                                   resources.getString ("Plugins.BWPi.Browser.FrameTitle"));
        }
    }

    /**
     * Proceeds only when CrexProperties.hasVersion20 returns true; otherwise it shows the
     * not-installed error. The dialog is modal and nested: the current dialog is parked in
     * saveDialog and restored on close, and show blocks until the import dialog closes.
     */
    public void showBWPiImport () {
        try {
            if (CrexProperties.hasVersion20 ()) {
                JFrame f  = (JFrame)  SwingUtilities.getWindowAncestor (this);
                JDialog d = new JDialog (f, resources.getString ("Plugins.ImportBWPiSpeciesDialog.FrameTitle"));
                d.setModal (true);
                ImportBWPiSpeciesBean b = new ImportBWPiSpeciesBean ();
                b.setPreferredSize (new java.awt.Dimension (400, 400));
                d.getContentPane ().add (b);
                d.pack ();
                d.requestFocus ();
                d.setLocationRelativeTo (this);
                d.addWindowListener (new WindowAdapter () {
                    public void windowClosing (WindowEvent e) {
                        dialog.dispose ();
                        dialog = saveDialog;
                        saveDialog = null;
                    }
                });
                saveDialog = dialog;
                dialog     = d;
                d.show ();
            } else {
                QuabevikUI.showError (resources.getString ("Plugins.BWPi.Browser.BWPiNotInstalled"),
                                       resources.getString ("Plugins.ImportBWPiSpeciesDialog.FrameTitle"));
            }
        } catch (Exception x) {
            Resources.logStackTrace (x);
            QuabevikUI.showError (resources.getString ("Plugins.BWPi.Browser.Error"),
                                   resources.getString ("Plugins.ImportBWPiSpeciesDialog.FrameTitle"));
        }
    }

    /**
     * Both the flag and a live dialog are required, because closeDialog clears or swaps dialog
     * without resetting the flag.
     */
    public boolean showingRecordingEditor () {
        return (showingRecordingEditor && (dialog != null));
    }

    public boolean showingVisitEditor () {
        return (showingVisitEditor && (dialog != null));
    }

    /**
     * These static helpers use the main view as the parent when none is given, so they are usable
     * from anywhere once the UI exists.
     */
    public static void showError (String msg, String title) {
        showError (getView (), msg, title);
    }

    public static void showError (JComponent parent, String msg, String title) {
        JOptionPane.showMessageDialog (parent, msg, title, JOptionPane.ERROR_MESSAGE, getErrorIcon ());
    }

    public static void showMessage (String msg, String title) {
        showMessage (getView (), msg, title);
    }

    public static void showMessage (JComponent parent, String msg, String title) {
        JOptionPane.showMessageDialog (parent, msg, title, JOptionPane.INFORMATION_MESSAGE, getOptionIcon ());
    }

    /**
     * The two buttons read OptionDialog.Affirmative and OptionDialog.Negative; the result is 0 for
     * the first button, 1 for the second and -1 if the dialog is closed.
     */
    public static int showOption (String msg, String title) {
        return showOption (getView (), msg, title, resources.getString ("OptionDialog.Affirmative"), resources.getString ("OptionDialog.Negative"));
    }

    public static int showOption (String msg, String title, String yesOption, String noOption) {
        return showOption (getView (), msg, title, yesOption, noOption);
    }

    public static int showOption (JComponent parent, String msg, String title, String yesOption, String noOption) {
        return showOptions (parent, msg, title, yesOption, noOption, null);
    }

    public static int showOptions (String msg, String title, String option1, String option2, String option3) {
        return showOptions (getView (), msg, title, option1, option2, option3);
    }

    /**
     * Builds a two- or three-entry button array, with the third only when option3 is non-null, and
     * makes the first button the default. Because custom options are passed, they replace the
     * YES_NO buttons, and the return value is the index of the button pressed, or -1 when the
     * dialog is closed.
     */
    public static int showOptions (JComponent parent, String msg, String title, String option1, String option2, String option3) {
        String[] options = (option3 == null ? new String[2] : new String[3]);
        options[0] = option1;
        options[1] = option2;
        if (option3 != null) {
            options[2] = option3;
        }
        return JOptionPane.showOptionDialog (parent, msg, title,
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             getOptionIcon (),
                                             options,
                                             options[0]);
    }

    /**
     * doClick fires the button's action listeners as a real press would, so the controller handles
     * the command. Commands with no registered toolbar button, including menu-only ones such as
     * STOP, are ignored.
     */
    public void click (String cmd) {
        JButton b = (JButton) buttonMap.get (cmd);
        if (b != null) {
            b.doClick ();
        }
    }

    /**
     * Casts the "PLAY" entry to PlayPauseButton, so the toolbar must already be built. The same
     * command is passed to the recording editor, keeping both play controls in step.
     */
    public void setPlayPauseButton (String cmd) {
        PlayPauseButton b = (PlayPauseButton) buttonMap.get ("PLAY");
        b.set (cmd);
        recordingEditor.setPlayPauseButton (cmd);
    }

    /**
     * enableBwpiItem is also in bwpiMenuItems, so the loop first sets it to enabled and the last
     * line then overrides it with the opposite. With enabled true, the preferences and browser
     * items turn on and the enable item turns off.
     */
    public void enableBWPiMenuItems (boolean enabled) {
        Resources.log ("enableBWPiMenuItems " + enabled);
        for (int i = 0; i < bwpiMenuItems.size (); i++) {
            bwpiMenuItems.get (i).setEnabled (enabled);
        }
        enableBwpiItem.setEnabled (!enabled);
    }

    /**
     * The navigator and viewer must exist before the split pane that holds them. The menu bar and
     * toolbar must exist before toolBarPanel and the action panel that contain them, and
     * initToolBarGradientPanel adds its filler into toolBarPanel. After the split pane and action
     * panel are placed, the reusable dialog components are created.
     */
    protected void initUI (CalendarModel cm,
                           ExplorerModel em,
                           LibraryModel lm,
                           DataModel dm,
                           QuabevikController controller)
                              throws IOException, AccessException
    {
        setBackground (Colors.LIGHT_GREY);
        setLayout (new BorderLayout (0, 0));
        navigatorBean = initNavigatorBean (cm, em, lm);
        viewerBean    = initViewerBean (dm, controller);
        splitPane     = initSplitPane (navigatorBean, viewerBean);
        menuBar       = initMenuBar ();
        toolBar       = initToolBar ();
        toolBarPanel    = initToolBarPanel (toolBar);
        toolBarGradientPanel = initToolBarGradientPanel (toolBarPanel);
        actionPanel   = initActionPanel (menuBar, toolBarPanel);
        add (splitPane, BorderLayout.CENTER);
        add (actionPanel, BorderLayout.NORTH);
        visitEditor   = initVisitEditor (dm);
        recordingEditor = initRecordingEditor ();
        locationBean  = initLocationBean (dm);
        locationEditor  = initLocationEditor (dm);
        uploadEditor  = initUploadEditor (dm);
        aboutPanel    = initAboutPanel ();
        speciesEditor = initSpeciesEditor ();
        speciesSearch = initSpeciesSearch ();
        uploadBean    = initUploadBean ();
        webdownloadBean = initWebDownloadBean ();
        prefs         = initPropertiesBean ();
        pluginPrefs   = initPluginPropertiesBean ();
    }

    /**
     * The listener is called for every property change on the split pane, but it writes the
     * DividerLocation property only when the position really differs from the remembered one. It
     * reads the splitPane field, which initUI assigns from this method's return value.
     */
    protected JSplitPane initSplitPane (NavigatorBean navigatorBean,
                                        ViewerBean viewerBean)
    {
        JSplitPane sp = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, navigatorBean, viewerBean);
        sp.setOneTouchExpandable (true);
        sp.setDividerLocation (dividerLocation);
        sp.addPropertyChangeListener (new PropertyChangeListener () {
            public void propertyChange (PropertyChangeEvent e) {
                int newDividerLocation = splitPane.getDividerLocation ();
                if (newDividerLocation != dividerLocation) {
                    dividerLocation = newDividerLocation;
                    resources.setUIProperty ("DividerLocation", String.valueOf (dividerLocation));
                }
            }
        });
        return sp;
    }

    /**
     * The menu bar goes on the west, a gradient filler in the centre and the toolbar panel along
     * the bottom. The logo is then added to the east side of the panel that AwtUtil.wrap returns,
     * and that panel is what the method returns.
     */
    protected JPanel initActionPanel (JMenuBar menuBar,
                                      JPanel toolBarPanel)
    {
        JPanel actionPanel = new JPanel ();
        actionPanel.setLayout (new BorderLayout (0, 0));
        actionPanel.setBorder (new EmptyBorder (0, 0, 0, 0));
        actionPanel.setBackground (Colors.LIGHT_GREY);
        JPanel p = new GradientPanel (Colors.LIGHT_GREY, Colors.WHITE, 0);
        p.setBorder (new EmptyBorder (0, 0, 0, 0));
        actionPanel.add (menuBar, BorderLayout.WEST);
        actionPanel.add (p, BorderLayout.CENTER);
        actionPanel.add (toolBarPanel, BorderLayout.SOUTH);
        JPanel q = AwtUtil.wrap (actionPanel, BorderLayout.CENTER);
        q.add (getQuabevikLogo (), BorderLayout.EAST);
        return q;
    }

    /**
     * Besides returning the label, it sets logoIcon, smallLogoIcon and logo, which toggleToolbar
     * and restoreDefaultView later swap. A mouse press opens a web page through BLWrapper, and
     * failures are only logged.
     */
    protected JLabel getQuabevikLogo () {
        logoIcon      = new ImageIcon (Resources.getResource ("images/bird64.gif"));
        smallLogoIcon = new ImageIcon (Resources.getResource ("images/bird28.gif"));
        logo          = new JLabel (logoIcon);
        logo.setToolTipText (resources.getString ("Toolbar.Logo.Tooltip"));
        logo.addMouseListener (new MouseAdapter () {
            public void mousePressed (MouseEvent e) {
                try {
                    BLWrapper.openURL ("http://www.songbird-vendor.example");
                } catch (Exception x) {
                    Resources.log ("BL exception: " + x.getMessage ());
                }
            }
        });
        return logo;
    }

    /**
     * Transparent and borderless, with the toolbar on the west. The controller is added as its
     * component listener, so it receives the panel's resize, move, show and hide events, including
     * those from toggleToolbar.
     */
    protected JPanel initToolBarPanel (JToolBar toolBar) {
        JPanel toolBarPanel = new JPanel ();
        toolBarPanel.setOpaque (false);
        toolBarPanel.setBorder (new EmptyBorder (0, 0, 0, 0));
        toolBarPanel.setLayout (new BorderLayout (0, 0));
        toolBarPanel.add (toolBar, BorderLayout.WEST);
        toolBarPanel.setVisible (true);
        toolBarPanel.addComponentListener (controller);
        return toolBarPanel;
    }

    protected GradientPanel initToolBarGradientPanel (JPanel toolBarPanel) {
        GradientPanel gp = new GradientPanel (Colors.LIGHT_GREY, Colors.WHITE, 0);
        gp.setBorder (new EmptyBorder (0, 0, 0, 0));
        toolBarPanel.add (gp, BorderLayout.CENTER);
        return gp;
    }

    /**
     * The buttons fall into five groups split by separators: file actions, editing tools,
     * playback, visit actions and recording actions, with help last. Each command matches the menu
     * item of the same action, so both reach the same controller handling. Every button here is
     * registered in buttonMap, and none has a selected icon. The toolbar cannot be dragged off.
     */
    protected JToolBar initToolBar () {
        JToolBar toolBar = new JToolBar (resources.getString ("Toolbar.Title"));
        toolBar.setOpaque (false);

        addButton     ("Action.Upload",         "images/upload.gif",       null, "UPLOAD",            toolBar);
        addButton     ("Action.BuildLib",       "images/buildlib.gif",     null, "BUILDLIB",          toolBar);
        addButton     ("Action.Save",           "images/save.gif",         null, "SAVE",              toolBar);
        addButton     ("Action.Print",          "images/print.gif",        null, "PRINT",             toolBar);
        toolBar.addSeparator ();
        addButton     ("Action.Undo",           "images/undo.gif",         null, "UNDO",              toolBar);
        addButton     ("Action.FindSpecies",    "images/search.gif",        null, "FIND",              toolBar);
        addButton     ("Action.AddLocation",    "images/addIt.gif",         null, "LOCATION",          toolBar);
        addButton     ("Action.Preferences",    "images/tools.gif",         null, "PREFS",             toolBar);

        toolBar.addSeparator ();
        addRecordingButton ("Action.Home",        "images/home.gif",         null, "HOME",              toolBar);
        addRecordingButton ("Action.SkipBack",    "images/skipBack.gif",     null, "SKIP-BACK",         toolBar);
        addRecordingButton ("Action.StartTrack",  "images/rewind.gif",       null, "REWIND",            toolBar);
        addPlayPauseButton ("Action.Play",        "images/play.gif",         null, "PLAY",              toolBar);
        addRecordingButton ("Action.SkipForward", "images/skip.gif",         null, "SKIP",              toolBar);

        toolBar.addSeparator ();
        addButton     ("Action.NewVisit",       "images/newVisit.gif",     null, "ADD-VISIT",         toolBar);
        addButton     ("Action.EditVisit",      "images/editHeader.gif",   null, "EDIT-VISIT",        toolBar);
        addRecordingButton ("Action.RefineLocation", "images/splitLocation.gif", null, "SPLIT-LOCATION", toolBar);

        toolBar.addSeparator ();
        addRecordingButton ("Action.AddNote",        "images/newNote.gif",    null, "ADD-NOTE",        toolBar);
        addRecordingButton ("Action.DeleteRecording","images/delete.gif",     null, "DELETE",          toolBar);
        addRecordingButton ("Action.ChopRecording",   "images/cut.gif",        null, "SPLIT-RECORDING", toolBar);
        addRecordingButton ("Action.AnnotateRecording", "images/edit.gif",     null, "EDIT-ANNOTATIONS", toolBar);
        addRecordingButton ("Action.Export",          "images/export.gif",     null, "EXPORT",          toolBar);

        toolBar.addSeparator ();
        addButton     ("Action.Help",           "images/help.gif",         null, "HELP-HELP",         toolBar);

        toolBar.setFloatable (false);
        return toolBar;
    }

    /**
     * The minimum size limits how far the divider can shrink the navigator. The controller listens
     * both for navigation and for calendar selections.
     */
    protected NavigatorBean initNavigatorBean (CalendarModel cm,
                                               ExplorerModel em,
                                               LibraryModel lm)
                                       throws IOException, AccessException
    {
        NavigatorBean navigatorBean = new NavigatorBean (cm, em, lm);
        navigatorBean.setMinimumSize (new Dimension (150, 350));
        navigatorBean.addNavigationListener (controller);
        navigatorBean.addCalendarSelectionListener (controller);
        return navigatorBean;
    }

    /**
     * The viewer's minimum size likewise limits the divider on the right; the controller receives
     * its viewer events.
     */
    protected ViewerBean initViewerBean (DataModel dm,
                                         QuabevikController controller)
                                  throws IOException, AccessException
    {
        ViewerBean viewerBean = new ViewerBean (dm);
        viewerBean.setMinimumSize (new Dimension (350, 350));
        viewerBean.addViewerListener (controller);
        return viewerBean;
    }

    /**
     * Menus are added left to right in this order: File, Edit, View, Action, Plugins, Help.
     */
    protected JMenuBar initMenuBar () {
        JMenuBar menuBar = new JMenuBar ();
        menuBar.setBorder (new EmptyBorder (0, 0, 0, 0));
        menuBar.setBackground (Colors.LIGHT_GREY);
        menuBar.add (initFileMenu ());
        menuBar.add (initEditMenu ());
        menuBar.add (initViewMenu ());
        menuBar.add (initActionMenu ());
        menuBar.add (initPluginsMenu ());
        menuBar.add (initHelpMenu ());
        return menuBar;
    }

    protected JMenu initFileMenu () {
        JMenu menu = getMenu ("Menu.File");
        addMenuItem ("Action.Upload", "images/upload.gif",          "UPLOAD",      menu);
        addMenuItem ("Action.DownloadLib", "images/downloadlib.gif",      "DOWNLOADLIB", menu);
        addMenuItem ("Action.LoadLib","images/loadlib.gif",         "LOADLIB",      menu);
        addMenuItem ("Action.BuildLib","images/buildlib.gif",       "BUILDLIB",     menu);
        addMenuItem ("Action.Save",   "images/save.gif",            "SAVE",        menu);
        addMenuItem ("Action.Print",  "images/print.gif",           "PRINT",       menu);
        addMenuItem ("Action.Import", "images/import.gif",          "IMPORT",      menu);
        addMenuItem ("Action.Backup", "images/backup.gif",          "BACKUP",      menu);
        addMenuItem ("Action.Restore", "images/restore.gif",        "RESTORE",     menu);
        menu.addSeparator ();
        addMenuItem ("Action.Exit",   "images/cancel.gif",          "EXIT",        menu);
        return menu;
    }

    protected JMenu initEditMenu () {
        JMenu menu = getMenu ("Menu.Edit");
        addMenuItem ("Action.Undo",           "images/undo.gif",      "UNDO",        menu);
        addMenuItem ("Action.RenameSpecies",  "images/bird.gif",      "EDIT_SPECIES",      menu);
        addMenuItem ("Action.FindSpecies",    "images/search.gif",    "FIND",        menu);
        addMenuItem ("Action.DeleteSpecies",  "images/deleteBird.gif","DELETE_SPECIES",   menu);
        menu.addSeparator ();
        addMenuItem ("Action.AddLocation",    "images/addIt.gif",     "LOCATION",     menu);
        menu.addSeparator ();
        addMenuItem ("Action.Preferences",    "images/tools.gif",     "PREFS",        menu);
        return menu;
    }

    protected JMenu initViewMenu () {
        JMenu menu = getMenu ("Menu.View");
        // The checkbox starts ticked because the toolbar starts visible; its TOOLBAR command goes
        // to the controller like every other item.
        toggleViewMenuItem = addCBMenuItem ("Action.ViewToolbar", null, "TOOLBAR", menu, true);
        addMenuItem ("Action.DefaultView",    null,                   "DEFAULT-VIEW", menu);
        return menu;
    }

    /**
     * Mirrors the playback and recording toolbar groups, with an extra STOP item that has no
     * toolbar button.
     */
    protected JMenu initActionMenu () {
        JMenu menu = getMenu ("Menu.Action");
        addMenuItem ("Action.Home",           "images/home.gif",      "HOME",         menu);
        addMenuItem ("Action.SkipBack",       "images/skipBack.gif",  "SKIP-BACK",    menu);
        addMenuItem ("Action.StartTrack",     "images/rewind.gif",    "REWIND",       menu);
        addMenuItem ("Action.Stop",           "images/stop.gif",      "STOP",         menu);
        addMenuItem ("Action.Play",           "images/play.gif",      "PLAY",         menu);
        addMenuItem ("Action.SkipForward",    "images/skip.gif",      "SKIP",         menu);
        menu.addSeparator ();
        addMenuItem ("Action.NewVisit",       "images/newVisit.gif",  "ADD-VISIT",    menu);
        addMenuItem ("Action.EditVisit",      "images/editHeader.gif","EDIT-VISIT",   menu);
        addMenuItem ("Action.RefineLocation", "images/splitLocation.gif","SPLIT-LOCATION",   menu);
        menu.addSeparator ();
        addMenuItem ("Action.AddNote",        "images/newNote.gif",   "ADD-NOTE",     menu);
        addMenuItem ("Action.DeleteRecording","images/delete.gif",    "DELETE",       menu);
        addMenuItem ("Action.ChopRecording",  "images/cut.gif",       "SPLIT-RECORDING",   menu);
        addMenuItem ("Action.AnnotateRecording", "images/edit.gif",   "EDIT-ANNOTATIONS", menu);
        addMenuItem ("Action.Export",         "images/export.gif",    "EXPORT",               menu);
        return menu;
    }

    /**
     * The enable item starts enabled only when the plugin is off, and the preferences and browser
     * items only when it is on. All three end up in bwpiMenuItems, with the enable item last, for
     * enableBWPiMenuItems.
     */
    protected JMenu initPluginsMenu () {
        JMenu menu = getMenu ("Menu.Plugins");
        JMenu subMenu = getMenu ("Plugins.Menu.BWPi");
        subMenu.setFont (new Font ("SansSerif", Font.PLAIN, 10));
        subMenu.setIcon (new ImageIcon (Resources.getResource ("images/bwpi.gif")));
        menu.add (subMenu);
        boolean bwpiEnabled = resources.isBWPiEnabled ();
        enableBwpiItem = addMenuItem ("Plugins.Action.BWPi.Enable",      "images/bwpi.gif",     "PLUGIN-BWPI-WIZARD",   subMenu, !bwpiEnabled);
        bwpiMenuItems.add (addMenuItem ("Plugins.Action.Prefs",          "images/tools.gif",    "PLUGIN-PREFS",         subMenu, bwpiEnabled));
        bwpiMenuItems.add (addMenuItem ("Plugins.Action.BWPi.Browser",   "images/bwpi.gif",     "PLUGIN-BWPI-BROWSER",  subMenu, bwpiEnabled));
        bwpiMenuItems.add (enableBwpiItem);
        return menu;
    }

    protected JMenu initHelpMenu () {
        JMenu menu = getMenu ("Menu.Help");
        addMenuItem ("Action.About",          "images/info.gif",      "HELP-ABOUT",  menu);
        addMenuItem ("Action.Help",           "images/help.gif",      "HELP-HELP",   menu);
        addMenuItem ("Action.WhatsNew",       "images/star.gif",      "HELP-NEW",    menu);
        addMenuItem ("Action.Version",        "images/ok.gif",        "HELP-VERSION",   menu);
        addMenuItem ("Action.Alerts",         "images/ok.gif",        "HELP-ALERTS",   menu);
        addMenuItem ("Action.Firmware",       "images/firmware.gif",  "HELP-FIRMWARE", menu);
        return menu;
    }

    protected JMenuItem addMenuItem (String key, String icon, String cmd, JMenu menu) {
        return addMenuItem (key, icon, cmd, menu, true);
    }

    /**
     * The text, mnemonic and accelerator all come from the one resource key and its suffixes. For
     * example, "Action.Save" also looks up "Action.Save.Mnemonic" and "Action.Save.Accelerator",
     * and each is applied only when defined. A null icon gives a text-only item.
     */
    protected JMenuItem addMenuItem (String key, String icon, String cmd, JMenu menu, boolean enabled) {
        String       description = resources.getString (key);
        int           mnemonic    = getMnemonic (key);
        KeyStroke accelerator = getAccelerator (key);
        JMenuItem   i           = ((icon == null) ? new JMenuItem  (description) : new JMenuItem (description, new ImageIcon (Resources.getResource (icon))));
        if (mnemonic != -1) {
            i.setMnemonic (mnemonic);
        }
        if (accelerator != null) {
            i.setAccelerator (accelerator);
        }
        i.setFont (new Font ("SansSerif", Font.PLAIN, 10));
        i.addActionListener (controller);
        i.setActionCommand (cmd);
        i.setEnabled (enabled);
        menu.add (i);
        return i;
    }
    
    /**
     * Same mnemonic rule as the menu items, with a slightly larger font for the menu title.
     */
    protected JMenu getMenu (String key) {
        JMenu menu = new JMenu (resources.getString (key));
        int mn = getMnemonic (key);
        if (mn != -1) {
            menu.setMnemonic (mn);
        }
        menu.setFont (new Font ("SansSerif", Font.PLAIN, 11));
        menu.setBackground (Colors.LIGHT_GREY);
        return menu;
    }

    /**
     * Like addMenuItem but with no accelerator; the initial tick state comes from selected.
     */
    protected JCheckBoxMenuItem addCBMenuItem (String key, String icon, String cmd, JMenu menu, boolean selected) {
        String      description = resources.getString (key);
        int mnemonic    = getMnemonic (key);
        JCheckBoxMenuItem cbmi;
        if (icon == null) {
            cbmi = new JCheckBoxMenuItem (description);
        } else {
            cbmi = new JCheckBoxMenuItem (description, new ImageIcon (Resources.getResource (icon)));
        }
        if (mnemonic != -1) {
            cbmi.setMnemonic (mnemonic);
        }
        cbmi.setFont (new Font ("SansSerif", Font.PLAIN, 10));
        cbmi.addActionListener (controller);
        cbmi.setActionCommand (cmd);
        cbmi.setSelected (selected);
        menu.add (cbmi);
        return cbmi;
    }
    
    /**
     * Uses the PlayPauseButton subclass so that setPlayPauseButton can switch its state later; it
     * is registered under its command like the other toolbar buttons.
     */
    protected JButton addPlayPauseButton (String key, String icon, String sicon, String cmd, JComponent toolComponent) {
        JButton button = new PlayPauseButton ();
        _addButton (button, getButtonDescription (key), icon, sicon, cmd, controller, toolComponent, buttonMap);
        return button;
    }
    
    /**
     * Builds a RecordingBeanButton with a null argument and registers it in buttonMap under its
     * command.
     */
    protected JButton addRecordingButton (String key, String icon, String sicon, String cmd, JComponent toolComponent) {
        JButton button = new RecordingBeanButton (null);
        _addButton (button, getButtonDescription (key), icon, sicon, cmd, controller, toolComponent, buttonMap);
        return button;
    }
    
    /**
     * The static variants pass no map, so their buttons never enter buttonMap and click cannot
     * reach them; the caller supplies the listener.
     */
    public static JButton addButton (String key, String icon, String sicon, String cmd, ActionListener listener, JComponent toolComponent) {
        JButton button = new JButton ();
        return _addButton (button, getButtonDescription (key), icon, sicon, cmd, listener, toolComponent, null);
    }

    public static JButton addButton (JButton button, String key, String icon, String sicon, String cmd, ActionListener listener, JComponent toolComponent) {
        return _addButton (button, getButtonDescription (key), icon, sicon, cmd, listener, toolComponent, null);
    }
    
    protected JButton addButton (String key, String icon, String sicon, String cmd, JComponent toolComponent) {
        JButton button = new JButton ();
        return _addButton (button, getButtonDescription (key), icon, sicon, cmd, controller, toolComponent, buttonMap);
    }

    /**
     * Appends the accelerator, when one is defined, to the tooltip text. For example, if
     * "Action.Save.Accelerator" exists, the tooltip becomes the save text followed by a space and
     * the AwtUtil display form of that stroke in parentheses.
     */
    public static String getButtonDescription (String key) {
        String description = Resources.getInstance ().getString (key);
        String accelerator = getAcceleratorString (key);
        if (accelerator != null) {
            description += " (" + AwtUtil.getDisplayString (accelerator) + ")";
        }
        return description;
    }

    /**
     * Sets the command first and records the button under it when a map is given. A null listener,
     * icon, selected icon or target component skips that step. The icons reuse the description as
     * their accessible text. The content area is not filled, so the button shows only its icon
     * over the gradient.
     */
    protected static JButton _addButton (JButton button, String description, String icon, String sicon, String cmd, ActionListener listener, JComponent toolComponent, Map buttonMap) {
        button.setActionCommand (cmd);
        if (buttonMap != null) {
            buttonMap.put (cmd, button);
        }
        button.setToolTipText (description);
        if (listener != null) {
            button.addActionListener (listener);
        }
        if (icon != null) {
            button.setIcon (new ImageIcon (Resources.getResource (icon), description));
        }
        if (sicon != null) {
            button.setSelectedIcon (new ImageIcon (Resources.getResource (sicon), description));
        }
        button.setFont (new Font ("SansSerif", Font.PLAIN, 10));
        button.setMargin (new Insets (1, 2, 1, 3));
        button.setContentAreaFilled (false);
        if (toolComponent != null) {
            toolComponent.add (button);
        }
        return button;
    }

    /**
     * A missing resource is recognised by getString handing back the key itself; in that case this
     * returns -1, which callers treat as "no mnemonic".
     */
    protected static int getMnemonic (String baseKey) {
        String key   = baseKey + ".Mnemonic";
        String value = Resources.getInstance ().getString (key);
        return (value.equals (key) ? -1 : AwtUtil.getKeyCode (value));
    }

    /**
     * Same missing-key test as getMnemonic, returning null when no accelerator is defined.
     */
    protected static KeyStroke getAccelerator (String baseKey) {
        String key   = baseKey + ".Accelerator";
        String value = Resources.getInstance ().getString (key);
        return (value.equals (key) ? null : AwtUtil.getKeyStroke (value));
    }
    
    /**
     * Returns the raw accelerator text, not a KeyStroke, so getButtonDescription can format it for
     * display.
     */
    protected static String getAcceleratorString (String baseKey) {
        String key   = baseKey + ".Accelerator";
        String value = Resources.getInstance ().getString (key);
        return (value.equals (key) ? null : value);
    }

    /**
     * Each editor gets its own explorer model over the data model's full world with the flag
     * false, separate from the navigator's model over the visited world with the flag true.
     */
    protected VisitInfoEditorBean initVisitEditor (DataModel dataModel) throws IOException, AccessException {
        ExplorerModel em = new DefaultExplorerModel (dataModel, dataModel.getWorld (), false);
        return new VisitInfoEditorBean (em, dataModel);
    }

    protected LocationBean initLocationBean (DataModel dataModel) throws IOException, AccessException {
        ExplorerModel em = new DefaultExplorerModel (dataModel, dataModel.getWorld (), false);
        return new LocationBean (em);
    }

    protected LocationBean initLocationEditor (DataModel dataModel) throws IOException, AccessException {
        ExplorerModel em = new DefaultExplorerModel (dataModel, dataModel.getWorld (), false);
        return new LocationBean (em, true, false);
    }

    /**
     * Reads the last uploaded location id; with nothing stored, the default text is
     * String.valueOf(WORLD + 1L), which is "3". If the id parses and the data model finds that
     * location, it is remembered and preselected. Any parse or lookup failure is swallowed,
     * leaving lastUploadLocation unset and nothing preselected.
     */
    protected LocationBean initUploadEditor (DataModel dataModel) throws IOException, AccessException {
        ExplorerModel em = new DefaultExplorerModel (dataModel, dataModel.getWorld (), false);
        LocationBean lb = new LocationBean (em, true);
        String lid = resources.getUIProperty ("LastUploadedLocation", String.valueOf (WORLD + 1L));
        try {
            long id = Long.parseLong (lid);
            Location loc = dataModel.getLocation (id);
            if (loc != null) {
                lastUploadLocation = loc;
                lb.setSelectionForUpload (lastUploadLocation);
            }
        } catch (Exception x) {
        }
        return lb;
    }

    /**
     * Only updates the in-memory choice, which the next showUploadEditor preselects; nothing is
     * stored as a property here.
     */
    public void setLastUpdateLocation (Location location) {
        lastUploadLocation = location;
    }

    /**
     * These protected factory methods are called once from initUI, so a subclass can override one
     * to supply a different component.
     */
    protected RecordingAnnotatorBean initRecordingEditor () {
        return new RecordingAnnotatorBean ();
    }

    protected AboutPanel initAboutPanel () {
        return new AboutPanel ();
    }

    protected SpeciesEditorBean initSpeciesEditor () {
        return new SpeciesEditorBean ();
    }

    protected SpeciesSearchBean initSpeciesSearch () {
        return new SpeciesSearchBean ();
    }

    protected UploadBean initUploadBean () {
        return new UploadBean ();
    }

    protected WebDownloadBean initWebDownloadBean () {
        return new WebDownloadBean ();
    }

    protected PropertiesBean initPropertiesBean () {
        return new PropertiesBean ();
    }

    protected PluginPropertiesBean initPluginPropertiesBean () {
        return new PluginPropertiesBean ();
    }
}
