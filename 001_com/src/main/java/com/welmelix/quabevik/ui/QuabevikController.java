/*
 * Connects the desktop UI to the data model by turning UI events into selection changes, model
 * calls and dialogs. Menu and button commands arrive as action-command strings and are looked up
 * in a string-keyed map of small action objects. Navigation, viewer and playback callbacks call
 * their methods directly. Most methods share three pieces of state: the selected visit detail
 * bean, the selected recording bean, and a playing flag that makes each newly selected recording
 * start playing by itself. Edits such as splitting, merging or adding visits go to DataModel, and
 * a model listener registered in the constructor then moves the viewer and selection to the
 * result. Before moving away from a visit, promptForChanges lets the user save, roll back or
 * cancel pending edits.
 */
package com.welmelix.quabevik.ui;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.DownloadListener;
import com.welmelix.quabevik.data.ExportListener;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.ModelChanges;
import com.welmelix.quabevik.data.ModelWarning;
import com.welmelix.quabevik.data.UploadModelChanges;
import com.welmelix.quabevik.data.Uploader;
import com.welmelix.quabevik.data.WebDownloadListener;
import com.welmelix.quabevik.data.WebDownloader;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.ui.calendar.CalendarModel;
import com.welmelix.quabevik.ui.calendar.CalendarSelectionListener;
import com.welmelix.quabevik.ui.calendar.DefaultCalendarModel;
import com.welmelix.quabevik.ui.explorer.LibraryModel;
import com.welmelix.quabevik.ui.explorer.NavigationListener;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.SpeciesSearchResult;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.viewer.DetailViewBean;
import com.welmelix.quabevik.ui.viewer.LocationListener;
import com.welmelix.quabevik.ui.viewer.RecordingBean;
import com.welmelix.quabevik.ui.viewer.RecordingBeanButton;
import com.welmelix.quabevik.ui.viewer.RecordingTask;
import com.welmelix.quabevik.ui.viewer.TaskListener;
import com.welmelix.quabevik.ui.viewer.ViewerListener;
import com.welmelix.quabevik.ui.viewer.VisitDetailBean;
import com.welmelix.quabevik.ui.viewer.VisitSummaryBean;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.CalendarIterator;
import com.welmelix.quabevik.util.StringUtil;
import com.welmelix.quabevik.util.bwpi.BWPiAsset;
import com.welmelix.quabevik.util.bwpi.BWPiAssetFactory;
import com.welmelix.quabevik.util.bwpi.BWPiSpeciesHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Event handler.  Controls the workflow of the system and is generally used as the medition between the Viewerbean and 
 * Explorerbean to manage selections.
 */
public class QuabevikController extends ComponentAdapter implements ActionListener, CalendarSelectionListener, NavigationListener, ViewerListener, TaskListener {

    //conected components
    protected QuabevikUI ui;
    /**
     * The data model receives every edit, search, import, export and file operation, and it is
     * also the source of the change events handled in addModelListener.
     */
    protected DataModel dataModel;
    protected LibraryModel libraryModel;

    //for building dates from calendar selections
    protected Calendar calendar = new GregorianCalendar();
    /**
     * Holds the CalendarDate values chosen in the navigator. showSelectedDatesInViewer pushes them
     * to the viewer, dateSelected replaces them with one date, additionalDateSelected appends to
     * them, and updateSelectedDates refills them from a range.
     */
    protected List selectedDates = new ArrayList();

    //tracks selections
    protected RecordingBean selectedRecordingBean;
    /**
     * The recording a visit split starts from. It is kept across the location dialog opened by
     * splitVisit() and read back in splitVisitOnPivot once a location is picked.
     */
    protected RecordingBean pivotBean;
    /**
     * The visit currently shown as selected. Many methods read its visit with no null check, so it
     * must be set before a recording is selected or edited.
     */
    protected VisitDetailBean selectedDetailBean;
    /**
     * Set by viewChanged. The value 1 is logged as the detail view and any other value as the
     * summary view, and dateSelected uses it to choose between one date and a set of surrounding
     * dates.
     */
    protected int viewType = 0;

    /**
     * Play mode, kept apart from any single recording. While it is true, selectRecording and
     * recordingSelected start each new selection, and taskComplete moves on to the next recording.
     */
    protected boolean playing = false;

    /**
     * The search in progress. findSpecies creates it, and findAgain steps through it, so findAgain
     * must not run before at least one findSpecies call.
     */
    protected SpeciesSearchResult searchResult;
    /**
     * Cleared by showWrapWarning the first time a search is about to wrap, so only that first wrap
     * asks the user. findSpecies resets it for each new search.
     */
    protected boolean warnWrap = true; //warn on first wrap only

    //uploader
    protected Uploader uploader = null;

    //webdownloader
    protected WebDownloader webdownloader = null;

    //action map
    protected Map<String, QuabevikAction> actionMap = new HashMap<>();

    /**
     * Stores the three collaborators and then registers the model listener and fills the action
     * map. dataModel is used at once, so it must be non-null when the controller is built.
     */
    public QuabevikController(QuabevikUI ui, DataModel dataModel, LibraryModel libraryModel) {
        this.ui = ui;
        this.dataModel = dataModel;
        this.libraryModel = libraryModel;
        addModelListener();
        initActionMap();
    }

    //ActionListener interface methods
    public void actionPerformed(ActionEvent e) {
        // The command string is the key looked up in actionMap. A string with no entry is quietly
        // ignored further down.
        String cmd = e.getActionCommand();
        Object src = e.getSource();
        // Only a RecordingBeanButton carries its own recording. For any other source the target is
        // null, and ensureSelection falls back to the current or first recording.
        RecordingBean rb = src instanceof RecordingBeanButton ? ((RecordingBeanButton) src).getRecordingBean() : null;
        actionPerformed(cmd, rb);
    }

    /**
     * Every command first makes sure a visit and recording are selected. The action then receives
     * selectedRecordingBean rather than target, so it sees the selection as fixed up by
     * ensureSelection.
     */
    public void actionPerformed(String cmd, RecordingBean target) {
        ensureSelection(target);
        RecordingBean rb = selectedRecordingBean;
        Resources.log(cmd + " " + selectedDetailBean);
        if (rb != null && rb.getRecording() != null)
            Resources.log("recordingId=" + rb.getRecording().getId() + " audioId=" + rb.getRecording().getAudioId());

        // If no action is stored for the command, nothing happens and no error is shown.
        QuabevikAction action = actionMap.get(cmd);
        if (action != null)
            action.perform(rb);
    }

    /**
     * Maps each command string to an anonymous action that calls one controller or UI method. The
     * keys must match, exactly and case for case, the action commands the UI sets on its menus and
     * buttons.
     */
    protected void initActionMap() {
        actionMap.put("TOOLBAR", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                toggleToolbar();
            }
        });
        actionMap.put("TOOLBAR", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                toggleToolbar();
            }
        });
        // PLAY enters play mode before playing, so playback carries on into the following
        // recordings when this one finishes.
        actionMap.put("PLAY", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                startRecording(rb);
            }
        });
        actionMap.put("STOP", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                stopRecording(rb);
            }
        });
        // SKIP and SKIP-BACK pass true, so they turn play mode on as well as moving the selection.
        actionMap.put("SKIP", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                skipRecording(rb, true);
            }
        });
        actionMap.put("SKIP-BACK", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                skipBackRecording(rb, true);
            }
        });
        actionMap.put("REWIND", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                rewindRecording(rb);
            }
        });
        actionMap.put("HOME", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                resetToHome();
            }
        });
        actionMap.put("SPLIT-RECORDING", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                splitRecording(rb);
            }
        });
        actionMap.put("ADD-NOTE", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                addNote(rb);
            }
        });
        actionMap.put("DELETE", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                deleteRecording(rb);
            }
        });
        // Splitting a visit ignores the action's recording and uses selectedRecordingBean as the
        // pivot instead.
        actionMap.put("SPLIT-LOCATION", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                splitVisit();
            }
        });
        actionMap.put("EDIT-ANNOTATIONS", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                editAnnotations(rb);
            }
        });
        actionMap.put("EXPORT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                export(rb);
            }
        });
        actionMap.put("IMPORT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                importVisit();
            }
        });
        actionMap.put("ADD-VISIT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                addVisit();
            }
        });
        actionMap.put("EDIT-VISIT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                editVisit();
            }
        });
        actionMap.put("UPLOAD", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                doUpload();
            }
        });
        actionMap.put("DOWNLOADLIB", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                doDownloadLib();
            }
        });
        actionMap.put("LOADLIB", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                doLoadLib();
            }
        });
        actionMap.put("BUILDLIB", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showLibraryWizard();
            }
        });
        actionMap.put("EXIT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                exitUI();
            }
        });
        actionMap.put("DEFAULT-VIEW", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.restoreDefaultView();
            }
        });
        actionMap.put("HELP-ABOUT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showAboutPanel();
            }
        });
        actionMap.put("PLUGIN-BWPI-WIZARD", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showBWPiImportWizard();
            }
        });
        actionMap.put("HELP-HELP", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showHelp();
            }
        });
        actionMap.put("HELP-NEW", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showWhatsNew();
            }
        });
        actionMap.put("HELP-VERSION", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                dataModel.checkVersion();
            }
        });
        actionMap.put("HELP-ALERTS", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                dataModel.checkAlerts();
            }
        });
        actionMap.put("LOCATION", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showLocationEditor();
            }
        });
        actionMap.put("EDIT_SPECIES", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showSpeciesEditor();
            }
        });
        actionMap.put("FIND", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showSpeciesSearch();
            }
        });
        actionMap.put("FIND_AGAIN", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                findAgain();
            }
        });
        actionMap.put("DELETE_SPECIES", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showSpeciesDeleteBean();
            }
        });
        actionMap.put("PRINT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                print();
            }
        });
        actionMap.put("SAVE", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                save();
            }
        });
        actionMap.put("UNDO", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                undo();
            }
        });
        actionMap.put("PREFS", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showPrefs();
            }
        });

        // The firmware downloader UI ends up calling doDownload or doForceDownload on this
        // controller.
        actionMap.put("HELP-FIRMWARE", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showFirmwareDownloader();
            }
        });

        actionMap.put("BACKUP", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                doBackup();
            }
        });

        actionMap.put("RESTORE", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                doRestore();
            }
        });

        actionMap.put("PLUGIN-BWPI-BROWSER", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showBWPiBrowser();
            }
        });
        actionMap.put("PLUGIN-BWPI-IMPORT", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showBWPiImport();
            }
        });

        actionMap.put("PLUGIN-PREFS", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                ui.showPluginPrefs();
            }
        });

        // Opens the species browser at the first species in the recording's annotations that has a
        // BWPi id.
        actionMap.put("PLUGINS_SHOW_BWPI", new QuabevikAction() {
            public void perform(RecordingBean rb) {
                showBWPiBrowser(rb);
            }
        });

    }

    public RecordingBean getSelectedRecordingBean() {
        return selectedRecordingBean;
    }

    public VisitDetailBean getSelectedDetailBean() {
        return selectedDetailBean;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public LibraryModel getLibraryModel() {
        return libraryModel;
    }

    protected QuabevikUI getUI() {
        return ui;
    }

    //pivot bean is a recording
    public void setPivotBean(RecordingBean bean) {
        // The pivot is stored first. If the bean belongs to another visit, that visit is then made
        // the selected one, which stops and rewinds the visit that was selected before.
        pivotBean = bean;
        VisitDetailBean vdb = bean.getVisitDetailBean();
        if (selectedDetailBean != vdb) detailSelected(vdb);
    }

    /** Ensure a recording is selected based on the target passed to the action method */
    protected void ensureSelection(RecordingBean rb) {
        // With no explicit target, a selected recording that belongs to a different visit from
        // selectedDetailBean is dropped. selectFirst then picks the first recording of the
        // selected visit, or the first visit if none is selected.
        if (rb == null) {
            if (selectedRecordingBean != null && selectedRecordingBean.getVisitDetailBean() != selectedDetailBean) selectedRecordingBean = null;
            if (selectedRecordingBean == null) selectFirst();
        } else {
            // With an explicit target, its visit is selected before the recording. detailSelected
            // clears selectedRecordingBean, so reversing these two steps would lose the new
            // recording.
            if (selectedRecordingBean != rb) {
                VisitDetailBean vdb = rb.getVisitDetailBean();
                if (selectedDetailBean != vdb) detailSelected(vdb);
                selectRecording(rb);
            }
        }
    }

    /** Force the selection to the first detail and recording bean in the view */
    protected void selectFirst() {
        // Each step only fills in what is missing. An existing visit selection is kept, and a
        // recording is chosen only when a visit is available.
        if (selectedDetailBean == null) {
            VisitDetailBean vdb = ui.getFirstDetailBean();
            if (vdb != null) detailSelected(vdb);
        }
        if (selectedRecordingBean == null && selectedDetailBean != null) {
            selectRecording(selectedDetailBean.getFirstRecordingBean());
        }
    }

    /**
     * Both selections must be set before this is called, because neither is checked for null.
     */
    protected void testScroll() {
        selectedDetailBean.scrollTo(selectedRecordingBean);
    }

    protected void print() {
        if (selectedDetailBean != null) {
            ui.showPrintPanel(selectedDetailBean.getVisit());
        }
    }

    /** Pass save call to model. */
    protected void save() {
        // Failures are logged and shown in a dialog rather than thrown. Callers go on as if the
        // save had been handled.
        try {
            dataModel.save();
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.Save.Text"),
                    Resources.getInstance().getString("General.Error.Save.Title"));
        }
    }


    /** Pass undo call to model. */
    protected void undo() {
        // rollback throws away the model's uncommitted changes. It is used both for the UNDO
        // command and for the "don't save" choice in the save prompts.
        try {
            dataModel.rollback();
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.Undo.Text"),
                    Resources.getInstance().getString("General.Error.Undo.Title"));
        }
    }

    protected void addModelListener() {

        // Every view update made by these callbacks is passed to a later invocation or to an
        // asynchronous select, so the viewer changes after the model call that raised the event
        // has returned.
        dataModel.addModelListener(new ModelAdapter() {

            public void visitSplit(Visit visit, Visit newVisit) {
                Resources.log("Visit Split " + visit + " -> " + newVisit);
                // The viewer is told about both halves of the split before the new visit is
                // selected, so the visit exists in the viewer by the time it is looked up.
                setVisitsAfterSplit(visit, newVisit);
                selectVisit(newVisit);
            }

            public void visitMerged(Visit merged, Visit deleted) {
                Resources.log("Visit Merged " + merged + " <- " + deleted);
                // A merge reuses the split refresh with the surviving and the removed visit. The
                // selection goes through selectVisitLater, which adds one more deferred step
                // before selectVisit runs.
                setVisitsAfterSplit(merged, deleted);
                selectVisitLater(merged);
            }

            public void visitAdded(Visit visit) {
                AwtUtil.invokeLater(ui.getViewerBean(), "addVisit", new Object[]{visit});
                selectVisit(visit);
            }

            public void modelChanged(ModelChanges changes) {
                // Only changes whose source is 0 redraw the selected dates and re-select the
                // current visit. Changes from any other source are ignored here.
                if (changes.getSource() == 0) {
                    showSelectedDatesInViewer();
                    if (selectedDetailBean != null) selectVisit(selectedDetailBean.getVisit());
                }
            }

            public void recordingTimesReset(Visit visit) {
                ui.resetVisitEditor(visit);
            }

            public void newerGuiVersionExists(Version version) {
                Resources.log("Controler:  Newer version exists");
                AwtUtil.invokeLater(ui, "showVersionDialogWhenUIWindowOpens", new Object[]{version.toString()});
            }

            public void versionUpToDate(Version version) {
                Resources.log("Controler:  Version up to date");
                AwtUtil.invokeLater(ui, "showVersionUpToDate", new Object[]{version.toString()});
            }

            public void newAlerts(int maxAlertAcknowledged, int lastestAlert) {
                Resources.log("Controler:  new alerts");
                // The two alert numbers are boxed as Integer objects because the arguments are
                // passed as an Object array.
                AwtUtil.invokeLater(ui, "showAlertsPanel", new Object[]{new Integer(maxAlertAcknowledged), new Integer(lastestAlert)});
            }

            public void noNewAlerts() {
                Resources.log("Controler:  no new alerts");
                AwtUtil.invokeLater(ui, "showNoNewAlerts", new Object[]{});
            }
        });
    }

    /**
     * Do a selectVisit at the end of the event queue.
     */
    protected void selectVisitLater(Visit visit) {
        Resources.log("selectVisitLater " + visit);
        // The target method is named by a string here, so renaming selectVisit breaks this call
        // without any compiler error. A null visit is skipped.
        if (visit != null) AwtUtil.invokeLater(this, "selectVisit", new Object[]{visit});
    }

    /**
     * Select the given visit in the viewer later on the event queue.
     */
    public void selectVisit(Visit visit) {
        Resources.log("selectVisit " + visit);
        // Like selectVisitLater, it names selectVisitSilently by a string and skips a null visit.
        // Changing that method's name or parameter type must be matched here by hand.
        if (visit != null) AwtUtil.invokeLater(this, "selectVisitSilently", new Object[]{visit});
    }

    /**
     * Select the given visit in the viwerbean without triggering any additional event handling like prompt for changes.
     */
    public void selectVisitSilently(Visit visit) {
        Resources.log("selectVisitSilently " + visit);
        // After the UI selects the visit, the detail bean is read back from the viewer, so the
        // controller's selection matches what is on screen.
        ui.selectVisitSilently(visit);
        selectedDetailBean = ui.getViewerBean().getSelectedDetailBean();
    }

    //NavigatorBean Interface
    public void locationAdded(Location location) {
        Resources.log("NAVIGATOR - LOCATION ADDED: " + " ");
    }

    /** Handle location change in explorer */
    public void locationChanged(Location location, Location oldLocation) {
        Resources.log("NAVIGATOR - LOCATION CHANGED: " + oldLocation + " -> " + location);
        try {
            // If the user cancels the save prompt, the explorer and viewer are put back on
            // oldLocation so the navigation appears never to have happened. setSelectionSilently
            // avoids raising a second location change.
            if (promptForChanges()) {
                // A LocationDateNode is a location narrowed to a date, so it goes to
                // setLocationDate. Any other location shows the whole location.
                if (location instanceof LocationDateNode) {
                    AwtUtil.invokeLater(ui.getViewerBean(), "setLocationDate", new Object[]{location});
                } else {
                    AwtUtil.invokeLater(ui.getViewerBean(), "setLocation", new Object[]{location});
                }
            } else {
                ui.getNavigatorBean().getExplorerBean().setSelectionSilently(oldLocation);
                ui.getViewerBean().setLocation(oldLocation);
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.Location.Text"),
                    Resources.getInstance().getString("General.Error.Location.Title"));
        }
    }

    /** Handle date selection in explorer */
    public void dateSelected(CalendarDate date) {
        Resources.log("NAVIGATOR - DATE SELECTED: " + date);
        try {
            if (promptForChanges()) {
                selectedDates.clear();
                selectedDates.add(date);
                // In the detail view only the chosen date is shown. In any other view the model is
                // asked for dates around it, with 3 passed as the count argument. An empty answer
                // falls back to the single date.
                if (viewType == 1) {
                    ui.getViewerBean().setDate(date);
                } else {
                    //center
                    CalendarDate[] dates = dataModel.getSurroundingDates(date, 3);
                    if (dates.length > 0) {
                        ui.getViewerBean().setDates(dates);
                    } else {
                        ui.getViewerBean().setDate(date);
                    }
                }
                // Switching dates replaces the viewer's content, so the selected visit is read
                // back from the viewer rather than kept.
                selectedDetailBean = ui.getViewerBean().getSelectedDetailBean();
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.SelectDate.Text"),
                    Resources.getInstance().getString("General.Error.SelectDate.Title"));
        }
    }

    public void libraryNodeSelected(LibraryNode n) {

    }

    public void additionalDateSelected(CalendarDate date) {
        Resources.log("NAVIGATOR - ADDNL DATE SELECTED: " + date);
        // Unlike dateSelected, this neither prompts for unsaved changes nor clears the earlier
        // dates. The new date is simply added to the list before the list is redrawn.
        selectedDates.add(date);
        showSelectedDatesInViewer();
    }

    public void dateRangeSelected(CalendarDate startDate, CalendarDate endDate) {
        Resources.log("NAVIGATOR - DATE RANGE SELECTED: " + startDate + " to " + endDate);
        // The dates are rebuilt for the whole range before redrawing, replacing any earlier
        // selection. No save prompt is shown on this path either.
        updateSelectedDates(startDate, endDate);
        showSelectedDatesInViewer();
    }

    public void locationDateSelection(Location location, CalendarDate date) {
        Resources.log("NAVIGATOR - LOCATION/DATE SELECTED: " + location + " " + date);
        try {
            // Every visit at the location on the given date is shown at once.
            Visit[] visits = dataModel.getVisits(location, date);
            ui.getViewerBean().setVisits(visits);
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.Visit.Text"),
                    Resources.getInstance().getString("General.Error.Visit.Title"));
        }
    }

    protected void updateSelectedDates(CalendarDate startDate, CalendarDate endDate) {
        selectedDates.clear();
        // CalendarIterator walks from startDate to endDate using the shared calendar, and each
        // date it yields is added to the list in order.
        Iterator i = new CalendarIterator(calendar, startDate, endDate, true);
        while (i.hasNext()) selectedDates.add(i.next());
    }

    /**
     * Returns true when it is fine to move on: either there are no pending visit, recording or
     * split changes, or the user picked option 0 (save) or option 1 (roll back). Any other answer,
     * such as cancel or closing the dialog, returns false, and the caller must then leave the
     * selection as it was.
     */
    protected boolean promptForChanges() {
        ModelChanges changes = dataModel.getUncommitedChanges();
        Resources.log("promptForChanges - checking " + changes.toString());
        if (changes.hasVisitChanges() || changes.hasRecordingChanges() || changes.hasVisitSplits()) {
            Resources r = Resources.getInstance();
            int option = ui.showOptions(r.getString("General.Message.SaveOnVisitChange.Text"), r.getString("General.Message.SaveOnVisitChange.Title"),
                    r.getString("General.Message.SaveOnVisitChange.Option.Save"),
                    r.getString("General.Message.SaveOnVisitChange.Option.DontSave"),
                    r.getString("General.Message.SaveOnVisitChange.Option.Cancel"));
            if (option == 0) {
                save();
            } else if (option == 1) {
                undo();
            } else {
                return false;
            }
        }
        return true;
    }

    public void doImport(String filePath) {
        Resources.log("Importing " + filePath);
        // Only a path ending in "Locations.txt" is imported, as locations. Any other path is
        // ignored, and import errors are only logged.
        if (filePath.endsWith("Locations.txt")) {
            try {
                dataModel.importLocations(filePath);
            } catch (Exception e) {
                Resources.logStackTrace(e);
            }
        }
    }

    public void viewChanged(int view, Object target) {
        Resources.log("VIEWER - VIEW CHANGED: " + (view == 1 ? "Detail" : "Summary"));
        viewType = view;
        // In the detail view the target is expected to be a DetailViewBean, and its selected item
        // becomes the selected visit. A summary view leaves selectedDetailBean unchanged.
        if (view == 1) selectedDetailBean = ((DetailViewBean) target).getSelectedItem();
    }


    /**
     * Make the given detail bean the selected visit, stopping and rewinding the previously selected one.
     */
    public void detailSelected(VisitDetailBean detailBean) {
        // Selecting the same bean again does nothing. Otherwise the old visit's playing recording
        // is stopped and all its recordings rewound, the recording selection is cleared, and play
        // mode is turned off.
        if (selectedDetailBean != detailBean) {
            Resources.log("VIEWER - VISIT SELECTED: " + detailBean.getVisit());
            if (selectedDetailBean != null) {
                if (selectedRecordingBean != null && playing) selectedRecordingBean.stop();
                selectedDetailBean.rewindAll();
            }
            selectedDetailBean = detailBean;
            selectedRecordingBean = null;
            stopPlaying();
            // The runnable reads selectedDetailBean when it runs rather than the detailBean
            // argument. If another visit is selected before then, the editor is set to that newer
            // visit.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ui.setVisitToEdit(selectedDetailBean.getVisit(), selectedDetailBean);
                    ui.selectVisitSilently(selectedDetailBean.getVisit());
                }
            });
        }
    }

    public void summarySelected(VisitSummaryBean summaryBean) {
        Resources.log("VIEWER - SUMMARY SELECTED: " + summaryBean.getSummary());
        // A summary's visit is selected silently in the UI, and the resulting detail bean is read
        // back from the viewer.
        ui.selectVisitSilently(summaryBean.getSummary());
        selectedDetailBean = ui.getViewerBean().getSelectedDetailBean();
    }

    public void recordingSelected(RecordingBean recordingBean) {
        Resources.log("VIEWER - RECORDING SELECTED: " + (recordingBean == null ? "NONE" :
                recordingBean.toString() + " " + recordingBean.getRecording().getId()));
        // The previous recording is stopped before the switch, so two recordings never play at
        // once through this path. A null bean just clears the selection.
        if (selectedRecordingBean != null) selectedRecordingBean.stop();
        selectedRecordingBean = recordingBean;
        if (recordingBean != null) {
            recordingBean.rewind();
            // selectedDetailBean must already be set, because its visit supplies the id and time
            // zone the recording editor needs.
            Visit visit = selectedDetailBean.getVisit();
            ui.setRecordingToEdit(visit.getId(), visit.getTimeZone(), recordingBean);
            if (playing) selectedRecordingBean.play();
        }
    }

    /**
     * Selects a recordingbean in the ui, continuing playback if playing
     */
    public void selectRecording(RecordingBean recordingBean) {
        Resources.log("VIEWER - selectRecording " + recordingBean);

        // Unlike recordingSelected, this also moves the UI's highlight to the recording but does
        // not load it into the recording editor. The new recording is rewound so it plays from the
        // start, and it plays straight away only in play mode.
        if (selectedRecordingBean != null) {
            selectedRecordingBean.stop();
        }
        ui.selectRecording(recordingBean);
        if (recordingBean != null) recordingBean.rewind();
        selectedRecordingBean = recordingBean;

        if (playing && selectedRecordingBean != null) selectedRecordingBean.play();
    }


    //
    // Recording Interface
    //

    /**
     * Open the recording editor for the selected recording and start playing it.
     */
    public void editAnnotations(RecordingBean recordingBean) {
        Resources.log("EDIT-ANNOTATIONS " + selectedRecordingBean);
        // The parameter is not used. The currently selected recording is edited, and a warning is
        // shown when there is none.
        if (selectedRecordingBean != null) {
            selectedRecordingBean.rewind();

            Visit visit = selectedDetailBean.getVisit();
            // Playback is handed to AwtUtil.invokeLater, while the editor is opened directly in
            // this call.
            AwtUtil.invokeLater(this, "startRecording", new Object[]{selectedRecordingBean});
            ui.showRecordingEditor(visit.getId(), visit.getTimeZone(), selectedRecordingBean);
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    /**
     * Show the visit editor for a new default visit.
     */
    public void addVisit() {
        try {
            // The model supplies a default visit, and the editor opens on it with the UI as the
            // second argument. Errors are only logged, with no message to the user.
            ui.showVisitEditor(dataModel.getDefaultVisit(), ui);
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

    /**
     * Set the visit to edit in the gui.
     */
    public void editVisit() {
        if (selectedDetailBean != null) ui.showVisitEditor(selectedDetailBean);
    }

    public void exitUI() {
        Resources r = Resources.getInstance();
        // With unsaved changes, option 0 saves and exits, but stays open if changes remain after
        // the save, which is how a failed save is caught. Option 1 rolls back and exits. Any other
        // choice cancels the exit.
        if (dataModel.hasUncomittedChanges()) {
            int option = ui.showOption(r.getString("General.Message.SaveOnExit.Text"), r.getString("General.Message.SaveOnExit.Title"),
                    r.getString("General.Message.SaveOnExit.Option.SaveAndExit"),
                    r.getString("General.Message.SaveOnExit.Option.Exit")
            );
            if (option == 0) {
                save();
                if (dataModel.hasUncomittedChanges()) return;
                ui.shutdown();
                System.exit(0);
            } else if (option == 1) {
                undo();
                ui.shutdown();
                System.exit(0);
            }
        } else {
            // With nothing to save, the user is still asked to confirm, and only option 0 exits.
            int option = ui.showOption(r.getString("General.Message.Exit.Text"), r.getString("General.Message.Exit.Title"));
            if (option == 0) {
                ui.shutdown();
                System.exit(0);
            }
        }
    }

    public void importVisit() {
        Resources.log("VIEWER - IMPORT " + " ");
        File importDatFile = ui.showImportFileChooser();

        // Nothing happens if the chooser returns nothing or if the choice is not an ordinary file.
        if (importDatFile != null && importDatFile.isFile()) {
            if (importDatFile.getParent() != null) {
                //set the default import dir to parent dir of last chosen file
                Resources.getInstance().setUIProperty("DB.Import.Dir", importDatFile.getParentFile().getPath());
            }

            try {
                // The chosen file is opened as a separate model with its own calendar model. The
                // import dialog reads from that model while this controller's dataModel stays the
                // destination.
                DataModel importDataModel = new DataAccessBridge(importDatFile, false);
                CalendarModel importCalendarModel = new DefaultCalendarModel(importDataModel);
                ui.showVisitImportBean(importCalendarModel, importDataModel, importDatFile);
            } catch (Exception e) {
                Resources.logStackTrace(e);
                ui.showError(Resources.getInstance().getString("ImportBean.Error.Text"),
                        Resources.getInstance().getString("ImportBean.Error.Title"));
            }
        }
    }

    public void export(RecordingBean recordingBean) {
        Resources.log("VIEWER - EXPORT " + recordingBean);
        // The chooser is offered only when a visit is selected. With none, the command is ignored
        // silently.
        if (selectedDetailBean != null) {
            ui.showExportChooser();
        }
    }

    public void exportSelectedRecording(boolean exportAsMp3File,
                                        boolean exportAsWavFile,
                                        boolean exportAsBWPi) {
        // The dialog is closed after the export call whatever its outcome, because exportRecording
        // reports its own errors.
        if (selectedRecordingBean != null) {
            exportRecording(selectedRecordingBean, exportAsMp3File, exportAsWavFile, exportAsBWPi);
            ui.closeDialog();
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    public void exportSelectedVisit(ExportOptions options) {
        if (selectedDetailBean != null) {
            exportVisit(selectedDetailBean, options);
            ui.closeDialog();
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoVisitSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoVisitSelected.Title"));
        }
    }

    public void exportRecording(RecordingBean recordingBean,
                                boolean exportAsMp3File,
                                boolean exportAsWavFile,
                                boolean exportAsBWPi) {
        if (recordingBean != null) {
            Resources.log("VIEWER - EXPORT RECORDING: "
                    + recordingBean.getRecording()
                    + " asMp3=" + exportAsMp3File
                    + " asWav=" + exportAsWavFile
                    + " asBWPiAsset=" + exportAsBWPi);
            // Only one audio file is written per call. If both the MP3 and WAV flags are set,
            // asMp3 is true and the file is an MP3. The BWPi export is separate and can run as
            // well.
            if (exportAsMp3File || exportAsWavFile) {
                exportRecordingAsFile(recordingBean, exportAsMp3File);
            }

            if (exportAsBWPi) {
                exportRecordingAsBWPiAsset(recordingBean);
            }
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    public void exportRecordingAsFile(RecordingBean recordingBean, boolean asMp3) {
        final String ext = asMp3 ? ".mp3" : ".wav";
        File f = ui.showExportRecordingFileChooser(selectedDetailBean.getVisit(), recordingBean.getRecording(), ext);

        if (f != null) {
            //append extension if necessary
            if (!f.getName().toLowerCase().endsWith(ext)) {
                File parent = f.getParentFile();
                f = parent == null ? new File(File.separator + f.getName() + ext) : new File(parent, f.getName() + ext);
            }

            Resources.log("Export Recording as File - Exporting to " + f);

            try {
                // The wait cursor is reset in finally, so it goes back even when the export
                // throws.
                ui.setWaitCursor();
                dataModel.exportRecording(f, recordingBean.getRecording().getId(), asMp3);
            } catch (Exception e) {
                Resources.logStackTrace(e);
                ui.showError(Resources.getInstance().getString("ExportFileChooser.Error.Text"),
                        Resources.getInstance().getString("ExportFileChooser.Error.Title"));
            } finally {
                ui.resetCursor();
            }
        }
    }

    public void exportRecordingAsBWPiAsset(RecordingBean recordingBean) {
        Recording recording = recordingBean.getRecording();
        Visit visit = selectedDetailBean.getVisit();

        try {
            ui.setWaitCursor();

            BWPiSpeciesHelper helper = BWPiSpeciesHelper.getInstance();
            BWPiAssetFactory bwpiFactory = BWPiAssetFactory.getInstance();
            // The data source id falls back to "user", and annotation sync is off unless the
            // "BWPiSynchAnnotations" setting is set.
            String dataSourceId =
                    Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");

            boolean synchAnnotations =
                    Resources.getInstance().isSet("BWPiSynchAnnotations", false);

            Resources.log("Export Recording as BWPi Asset");
            // With more than one species the user chooses which to export. A null result from that
            // chooser skips the loop and the completion message.
            Species[] species = getUserSelectedSpecies(helper.getSpecies(recording));

            if (species != null) {
                for (int i = 0; i < species.length; i++) {
                    // A new input stream is requested for each species, so each asset is saved
                    // from its own stream of the recording's audio.
                    InputStream in = dataModel.getInputStream(recording.getId());
                    Species s = species[i];
                    BWPiAsset asset = helper.buildAudioAsset(visit, recording, s);
                    Resources.log("Saving audio asset:  " + asset);
                    bwpiFactory.saveAsset(asset, dataSourceId, in);
                    bwpiFactory.saveMetaData(asset, dataSourceId);
                    // Species HTML is written only when annotation sync is off, once for each
                    // exported species.
                    if (!synchAnnotations) {
                        bwpiFactory.saveSpeciesHtml(dataSourceId, dataModel, s);
                    }
                }

                ui.showMessage(Resources.getInstance().getString("ExportBean.ExportBWPiAssetComplete"),
                        Resources.getInstance().getString("ExportBean.Title"));
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("ExportFileChooser.Error.Text"),
                    Resources.getInstance().getString("ExportFileChooser.Error.Title"));
        } finally {
            ui.resetCursor();
        }
    }

    protected Species[] getUserSelectedSpecies(Species[] species) {
        // Two or more species are sorted by their natural order before being shown in the chooser.
        // Zero or one species is returned as it is, without asking.
        if (species.length > 1) {
            Arrays.sort(species);
            return ui.showSpeciesChooser(species);
        } else {
            return species;
        }
    }

    public void doBackup() {
        try {
            Resources.log("VIEWER - DB BACKUP");

            File f = ui.showBackupFileChooser();
            Resources.log("Backup file " + f);

            // The backup runs only when a file was chosen and it is not a directory. The success
            // message shortens the path to 70 characters through StringUtil.truncatePath.
            if (!(f == null || f.isDirectory())) {
                ui.setWaitCursor();
                dataModel.backup(f);
                String msg =
                        StringUtil.format(Resources.getInstance().getString("BackupFileChooser.Success.Text"),
                                StringUtil.truncatePath(f.getPath(), 70));
                ui.showMessage(msg,
                        Resources.getInstance().getString("BackupFileChooser.Success.Title"));
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("BackupFileChooser.Error.Text"),
                    Resources.getInstance().getString("BackupFileChooser.Error.Title"));
        } finally {
            ui.resetCursor();
        }
    }

    public void doRestore() {
        try {
            Resources.log("VIEWER - DB Restore");

            File f = ui.showRestoreFileChooser();
            Resources.log("Restoring from " + f);

            // The restore runs only when an existing regular file was chosen. The process then
            // shows a message and exits, so the restored data is only used after a restart.
            if (!(f == null || !f.isFile())) {
                ui.setWaitCursor();
                dataModel.restore(f);
                ui.showMessage(Resources.getInstance().getString("RestoreFileChooser.Shutdown.Text"),
                        Resources.getInstance().getString("RestoreFileChooser.Shutdown.Title"));
                System.exit(0);
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("RestoreFileChooser.Error.Text"),
                    Resources.getInstance().getString("RestoreFileChooser.Error.Title"));
        } finally {
            ui.resetCursor();
        }
    }

    public void showBWPiBrowser(RecordingBean rb) {
        String bwpiSpeciesId = null;

        if (rb != null) {
            Recording rec = rb.getRecording();
            if (rec != null) {
                // The loop stops at the first annotation whose species has a BWPi id. If no
                // annotation has one, or there is no recording, the browser opens with a null id.
                Annotation[] notations = rec.getAnnotations();
                for (int i = 0; i < notations.length; i++) {
                    Annotation a = notations[i];
                    Species s = a.getSpecies();
                    if (s != null && s.getBWPiId() != null) {
                        bwpiSpeciesId = s.getBWPiId();
                        break;
                    }
                }
            }
        }

        ui.showBWPiBrowser(bwpiSpeciesId);
    }

    /**
     * The parameter has the same name as the selectedDetailBean field, so this method exports
     * whichever bean it is given. exportSelectedVisit passes the current selection.
     */
    public void exportVisit(final VisitDetailBean selectedDetailBean, ExportOptions options) {
        if (selectedDetailBean != null) {
            final Visit visit = selectedDetailBean.getVisit();
            Resources.log("VIEWER - EXPORT VISIT: " + visit);
            File dir = ui.showExportVisitFileChooser(visit);

            // The export goes ahead only when a destination was chosen and it is not an existing
            // regular file.
            if (!(dir == null || dir.isFile())) {
                Resources.log("Exporting visit to " + dir);

                try {
                    // The listener only logs progress, giving a per-recording trace of the export
                    // without showing anything in the UI.
                    ExportListener listener = new ExportListener() {
                        public void exportStarted() {
                            Resources.log("Export started");
                        }

                        public void recordingCount(int count) {
                            Resources.log(count + " recordings to export");
                        }

                        public void recordingExported(String path) {
                            Resources.log("Wrote " + path);
                        }

                        public void exportComplete(String path) {
                            Resources.log("Export complete.  Wrote " + path);
                        }
                    };

                    ui.setWaitCursor();
                    dataModel.exportVisit(dir, visit.getId(), options, listener);
                } catch (Exception e) {
                    Resources.logStackTrace(e);
                    ui.showError(Resources.getInstance().getString("ExportFileChooser.Error.Text"),
                            Resources.getInstance().getString("ExportFileChooser.Error.Title"));
                } finally {
                    ui.resetCursor();
                }
            }
        }
    }

    protected String getSuggestedName(RecordingBean rb) {
        Recording r = rb.getRecording();
        Annotation[] annotations = r.getAnnotations();
        // With no annotations, the name is the recording's text form with each ':' replaced by
        // '_'.
        if (annotations == null || annotations.length == 0) return r.toString().replaceAll(":", "_");

        // Species descriptions are joined with '_', and annotations without a species are skipped.
        // For example, species "Robin" then "Wren" give "Robin_Wren". If only the second
        // annotation has a species, the name starts with '_'.
        StringBuffer b = new StringBuffer();
        if (annotations[0].getSpecies() != null) {
            b.append(annotations[0].getSpecies().getDescription());
        }
        for (int i = 1; i < annotations.length; i++) {
            if (annotations[i].getSpecies() != null) {
                b.append("_").append(annotations[i].getSpecies().getDescription());
            }
        }
        return b.toString();
    }


    public void toggleRecording(RecordingBean recordingBean) {
        // This flips the shared play mode rather than the state of one recording.
        if (playing) {
            stopRecording(recordingBean);
        } else {
            startRecording(recordingBean);
        }
    }

    /**
     * Enter play mode and play the given recording
     */
    public void startRecording(RecordingBean recordingBean) {
        // Play mode is switched on before playing, so when the task completes, taskComplete sees
        // playing and moves on.
        startPlaying();
        recordingStarted(recordingBean);
    }

    /**
     * Play the given recording if a visit is selected
     */
    public void recordingStarted(RecordingBean recordingBean) {
        // The recording plays only while some visit is selected. It does not have to be the
        // selected recording.
        if (selectedDetailBean != null) {
            Resources.log("VIEWER - RECORDING STARTED: ");
            if (recordingBean != null) {
                recordingBean.play();
            }
        }
    }

    /**
     * Leave play mode and stop the given recording
     */
    public void stopRecording(RecordingBean recordingBean) {
        // Play mode is cleared even when no visit is selected, and the PLAY/STOP button goes back
        // to PLAY.
        stopPlaying();
        if (selectedDetailBean != null) {
            Resources.log("VIEWER - RECORDING STOPPED: ");
            if (recordingBean != null) recordingBean.stop();
        }
    }

    protected void stopPlaying() {
        playing = false;
        // The same button shows "STOP" while playing and "PLAY" otherwise, so these two methods
        // are the only ones that keep it in step with the flag.
        ui.setPlayPauseButton("PLAY");
    }

    protected void startPlaying() {
        playing = true;
        ui.setPlayPauseButton("STOP");
    }

    public void ensurePlayMode() {
        // This goes through the UI's PLAY control rather than setting the flag, so the normal PLAY
        // command path runs.
        if (!playing) ui.click("PLAY");
    }

    public void next() {
        // Play mode is turned off, so the next recording is selected but not played. Nothing moves
        // when the current recording is the last one.
        stopPlaying();
        ensureSelection(selectedRecordingBean);
        if (!selectedRecordingBean.isLast())
            skipRecording(selectedRecordingBean, false);
    }

    public void skipRecording(RecordingBean recordingBean) {
        // This is the target of skipAfterDelay. If play is stopped during the delay, the playing
        // check fails and the automatic advance is dropped.
        if (playing) skipRecording(recordingBean, true);
    }

    public void skipRecording(RecordingBean recordingBean, boolean play) {
        if (play) startPlaying();
        if (selectedDetailBean != null) {
            if (recordingBean != null) {
                // A single gap after the current recording is skipped. For example, with A, gap,
                // B, the next from A is B. Two gaps in a row would still land on the second gap.
                recordingBean = selectedDetailBean.getNextRecordingBean(recordingBean);

                //skip over gaps
                if (recordingBean != null && recordingBean.isGap()) {
                    recordingBean = selectedDetailBean.getNextRecordingBean(recordingBean);
                }
            } else {
                // With no current recording, the first recording of the visit is selected.
                recordingBean = selectedDetailBean.getFirstRecordingBean();
            }

            // Past the last recording the next bean is null, which clears the selection.
            selectRecording(recordingBean);
        }
    }

    public void prev() {
        stopPlaying();
        ensureSelection(selectedRecordingBean);
        // This moves back without playing. At the first recording there is no previous bean, and
        // the selection stays where it is.
        skipBackRecording(selectedRecordingBean, false);
    }

    public void skipBackRecording(RecordingBean recordingBean, boolean play) {
        if (play) startPlaying();
        if (selectedDetailBean != null) {
            if (recordingBean != null) {
                recordingBean = selectedDetailBean.getPreviousRecordingBean(recordingBean);
                // As when skipping forward, one gap before the recording is stepped over. Unlike
                // skipRecording, a null result leaves the selection unchanged.
                if (recordingBean != null && recordingBean.isGap()) {
                    recordingBean = selectedDetailBean.getPreviousRecordingBean(recordingBean);
                }
            } else {
                recordingBean = selectedDetailBean.getFirstRecordingBean();
            }

            if (recordingBean != null) selectRecording(recordingBean);
        }
    }

    public void rewindRecording(RecordingBean recordingBean) {
        if (selectedDetailBean != null) {
            if (recordingBean != null) recordingBean.rewind();
        }
    }

    public void resetToHome() {
        if (selectedDetailBean != null) {
            // Home means the visit's first recording. With no visit selected nothing happens.
            RecordingBean b = selectedDetailBean.getFirstRecordingBean();
            selectRecording(b);
        }
    }

    //split a recording into 2 recordings
    public void splitRecording(RecordingBean recordingBean) {
        stopPlaying();
        if (recordingBean != null) {
            Recording recording = recordingBean.getRecording();
            // Gaps cannot be split. The split point is the playback task's current position, read
            // before stop() in case stopping changes it.
            if (!recording.isGap()) {
                RecordingTask task = (RecordingTask) recordingBean.getTask();
                long current = task.getCurrent();

                recordingBean.stop();

                // A position of 0 is the very start, where a split would leave an empty first
                // part, so it is skipped without a message. For example, current 3000 of duration
                // 12000 logs a fraction of 0.25.
                if (current > 0) {
                    try {
                        Visit visit = selectedDetailBean.getVisit();
                        Resources.log("controller splitting at " + current + "/" + task.getDuration() + ":  " + (double) current / (double) task.getDuration());
                        dataModel.splitRecording(visit.getId(), recording.getId(), current);
                        ui.closeDialog();
                    } catch (Exception e) {
                        Resources.logStackTrace(e);
                        ui.showError(Resources.getInstance().getString("General.Error.ChopRecording.Text"),
                                Resources.getInstance().getString("General.Error.ChopRecording.Title"));
                    }
                }
            }
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    public void deleteRecording(RecordingBean recordingBean) {
        Resources.log(String.valueOf(recordingBean));
        stopPlaying();
        if (recordingBean != null && selectedDetailBean != null) {
            try {
                // The selection moves to the next recording first, so it does not stay on the
                // recording being deleted. The delete itself uses the original recordingBean.
                skipRecording(recordingBean, false);
                Visit visit = selectedDetailBean.getVisit();
                dataModel.deleteRecording(visit.getId(), recordingBean.getRecording().getId());
                ui.closeDialog();
            } catch (Exception e) {
                Resources.logStackTrace(e);
                ui.showError(Resources.getInstance().getString("General.Error.Delete.Text"),
                        Resources.getInstance().getString("General.Error.Delete.Title"));
            }
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    public void addNote(RecordingBean recordingBean) {
        stopPlaying();
        if (selectedDetailBean != null) {
            try {
                Visit visit = selectedDetailBean.getVisit();
                // The note's start time follows the given recording, or the visit's date when
                // there is none. See getStartTime.
                long startTime = getStartTime(recordingBean, visit);
                RecordingData recording =
                        new RecordingDataImpl(0, startTime, 0, null, 2L);

                dataModel.addRecording(visit.getId(), recording);
                ui.closeDialog();
            } catch (Exception e) {
                Resources.logStackTrace(e);
                ui.showError(Resources.getInstance().getString("General.Error.Save.Text"),
                        Resources.getInstance().getString("General.Error.Save.Title"));
            }
        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    protected long getStartTime(RecordingBean rb, Visit v) {
        if (rb != null) {
            Recording r = rb.getRecording();
            // The new item starts 1000 after the recording ends. For example, start 10000 and
            // duration 5000 give 16000.
            if (r != null) return r.getStartTime() + r.getDuration() + 1000;
        }
        if (v == null) return System.currentTimeMillis();
        long t = v.getDate();
        // A visit date later than the current time is moved back to the current time, which
        // changes the Visit object itself, and that date is returned.
        if (t > System.currentTimeMillis()) v.setDate(System.currentTimeMillis());
        return v.getDate();
    }

    public void splitVisit() {
        LocationListener listener = new LocationListener() {
            // Choosing a location finishes the split through splitVisitOnPivot. Cancelling leaves
            // pivotBean set but does nothing else.
            public void locationSelected(Location location) {
                splitVisitOnPivot(location.getId());
            }

            public void selectionCancelled() {
                //do nothing
            }
        };

        // The currently selected recording becomes the pivot before the location dialog opens.
        // setPivotBean reads its visit, so a recording must be selected.
        setPivotBean(selectedRecordingBean);
        ui.showLocationBean(selectedDetailBean, listener);
    }

    public void splitVisitOnPivot(long locationId) {
        try {
            Location newLocation = dataModel.getLocation(locationId);
            // The pivot stored by splitVisit() marks where the new visit starts. The id chosen in
            // the dialog is turned into a Location here.
            splitVisit(pivotBean, newLocation);
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.SplitVisit.Text"),
                    Resources.getInstance().getString("General.Error.SplitVisit.Title"));
        }

    }

    protected void splitVisit(RecordingBean recordingBean, Location newLocation) {
        Resources.log("VISIT SPLIT - " + recordingBean + " - " + newLocation);

        stopPlaying();

        if (recordingBean != null) {
            Visit visit = selectedDetailBean.getVisit();
            // A null location keeps the visit's own location for the new part.
            Location location = newLocation == null ? visit.getLocation() : newLocation;
            Recording recording = recordingBean.getRecording();

            // A gap has no usable start of its own, so the split is made at the next recording in
            // the visit.
            if (recording.isGap()) {
                int i = visit.getIndexOf(recording) + 1;
                recording = visit.getRecording(i);
            }

            try {
                // The split is sent to the model by start time and recording id. The visitSplit
                // callback then refreshes the viewer and selects the new visit.
                dataModel.splitVisit(visit.getId(), recording.getStartTime(), recording.getId(), location.getId());
            } catch (Exception e) {
                Resources.logStackTrace(e);
                ui.showError(Resources.getInstance().getString("General.Error.SplitVisit.Text"),
                        Resources.getInstance().getString("General.Error.SplitVisit.Title"));
            }

        } else {
            ui.showError(Resources.getInstance().getString("General.Error.NoRecordingSelected.Text"),
                    Resources.getInstance().getString("General.Error.NoRecordingSelected.Title"));
        }
    }

    public void deleteVisit(VisitDetailBean visitDetailBean) {
        try {
            // The first attempt passes the warning flag. If the model raises ModelWarning, the
            // user chooses: option 0 deletes again without the warning, option 1 merges this visit
            // into the previous one, and any other choice does nothing.
            if (deleteVisit(visitDetailBean, true)) {
                String title = Resources.getInstance().getString("VisitDetailBean.DeleteVisit.RecordingsExist.Title");
                String msg = Resources.getInstance().getString("VisitDetailBean.DeleteVisit.RecordingsExist.Message");
                String cont = Resources.getInstance().getString("VisitDetailBean.DeleteVisit.RecordingsExist.Continue");
                String merge = Resources.getInstance().getString("VisitDetailBean.DeleteVisit.RecordingsExist.Merge");
                String cancel = Resources.getInstance().getString("VisitDetailBean.DeleteVisit.RecordingsExist.Cancel");
                int opt = ui.showOptions(msg, title, cont, merge, cancel);
                if (opt == 0) {
                    deleteVisit(visitDetailBean, false);
                } else if (opt == 1) {
                    dataModel.mergeVisit(visitDetailBean.getPreviousVisit().getId(), visitDetailBean.getVisit().getId());
                }
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
            ui.showError(Resources.getInstance().getString("General.Error.DeleteVisit.Text"),
                    Resources.getInstance().getString("General.Error.DeleteVisit.Title"));
        }
    }

    /**
     * Despite its name, deleted is true only when the model threw ModelWarning, and false when
     * deleteVisit returned normally.
     */
    protected boolean deleteVisit(VisitDetailBean visitDetailBean, boolean warnForRecordings) throws IOException, AccessException, UpdateException {
        boolean deleted = true;
        try {
            dataModel.deleteVisit(visitDetailBean.getVisit().getId(), warnForRecordings);
            deleted = false;
        } catch (ModelWarning w) {
            deleted = true;
        }
        return deleted;
    }

    public void findSpecies(Species searchSpecies, String regex, int direction) {
        Resources.log("FIND " + searchSpecies + " " + regex);
        Visit visit = selectedDetailBean == null ? null : selectedDetailBean.getVisit();
        Recording recording = selectedRecordingBean == null ? null : selectedRecordingBean.getRecording();
        // The search starts from the current visit and recording, either of which may be null, and
        // moves in the given direction. warnWrap is reset so the new search can warn on its first
        // wrap.
        searchResult =
                new SpeciesSearchResult(searchSpecies, regex, dataModel, visit, recording, direction);
        warnWrap = true;
        findAgain();
    }

    public void findAgain() {
        // The detail view is shown first, because results are selected as recordings inside a
        // visit.
        ui.showDetail();

        // If the user declines a wrap prompt, nothing more happens and the search position does
        // not move.
        if (showWrapWarning()) {
            if (searchResult.isNone()) {
                ui.showError(Resources.getInstance().getString("General.Message.Search.NoResults.Text"),
                        Resources.getInstance().getString("General.Message.Search.NoResults.Title"));
            } else if (searchResult.isDone()) {
                ui.showError(Resources.getInstance().getString("General.Message.Search.NoResults.Text"),
                        Resources.getInstance().getString("General.Message.Search.NoResults.Title"));
            } else {
                try {
                    // The search moves on before its visit and recording are read. The viewer
                    // switches to that visit, and the matching recording bean is then looked up by
                    // id in the newly selected detail bean.
                    searchResult.next();
                    ui.getViewerBean().setVisitAndSelectRecording(searchResult.getVisit(), searchResult.getRecording());
                    Resources.log(selectedDetailBean.toString());
                    selectRecording(selectedDetailBean.getRecordingBean(searchResult.getRecording().getId()));
                } catch (Exception e) {
                    Resources.logStackTrace(e);
                    ui.showError(Resources.getInstance().getString("General.Error.Search.Text"),
                            Resources.getInstance().getString("General.Error.Search.Title"));
                }
            }
        }
    }

    protected boolean showWrapWarning() {
        // Backward wraps are checked before forward ones. The flag is cleared before the prompt,
        // so a search warns at most once until findSpecies resets it.
        if (warnWrap) {
            if (searchResult.willWrapBack()) {
                warnWrap = false;
                return ui.showOption(Resources.getInstance().getString("General.Message.Search.Continue.Text"),
                        Resources.getInstance().getString("General.Message.Search.Continue.Title")) == 0;
            } else if (searchResult.willWrapForward()) {
                warnWrap = false;
                return ui.showOption(Resources.getInstance().getString("General.Message.Search.Wrap.Text"),
                        Resources.getInstance().getString("General.Message.Search.Wrap.Title")) == 0;
            }
        }
        return true;
    }

    protected void doDownloadLib() {
        ui.showDownloadDialog();
    }

    protected void doLoadLib() {
        ui.getNavigatorBean().getLibraryNavigator().loadLibLater();
    }

    protected void doUpload() {
        // The upload bean is reset before the uploader starts reporting to it. The model is then
        // told through an UploadModelChanges event.
        ui.getUploadBean().reset();
        uploader = dataModel.uploadRecordings(ui.getUploadBean());
        ui.showUploadDialog();
        dataModel.fireModelChanged(new UploadModelChanges());
    }

    public void doWebdownload(WebDownloadListener listener, String magicnumber, int serialnumber) {
        // The downloader is kept so cancelWebDownload can stop it. magicnumber and serialnumber go
        // to the model unchanged.
        webdownloader = dataModel.webdownload(listener, magicnumber, serialnumber);
    }

    public void doDownload(DownloadListener listener) {
        dataModel.downloadFirmware(listener);
    }

    public void doForceDownload(File fw, DownloadListener listener) {
        try {
            // A file that cannot be opened is reported to the listener as a download error rather
            // than thrown to the caller.
            InputStream in = new FileInputStream(fw);
            dataModel.downloadFirmware(in, listener);
        } catch (IOException e) {
            listener.downloadError(Resources.getInstance().getString("General.Message.DownloadFirmware.FileError"));
        }
    }

    public void cancelUpload() {
        // The uploader field is only set by doUpload, so doUpload must have run first.
        uploader.cancel();
    }

    public void cancelWebDownload() {
        if (webdownloader != null) {
            webdownloader.cancelDownload();
        }
    }

    public void clearSelections() {
        //do nothing
    }

    protected void showSelectedDatesInViewer() {
        //use later to make sure the selection finishes before pushing new dates onto the viewer
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The list is copied when the runnable runs, so dates added after scheduling are
                // still included.
                CalendarDate[] dates = new CalendarDate[selectedDates.size()];
                selectedDates.toArray(dates);

                try {
                    ui.getViewerBean().setDates(dates);
                } catch (Exception e) {
                    Resources.logStackTrace(e);
                    ui.showError(Resources.getInstance().getString("General.Error.SelectDates.Text"),
                            Resources.getInstance().getString("General.Error.SelectDates.Title"));
                }
            }
        });
    }

    protected void clearView() {
        // The selection is cleared at once, while the viewer itself is cleared later on the Swing
        // event thread.
        selectedDetailBean = null;
        selectedRecordingBean = null;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    ui.getViewerBean().clearView();
                } catch (Exception e) {
                    Resources.logStackTrace(e);
                }
            }
        });
    }

    protected void setVisitsAfterSplit(Visit v1, Visit v2) {
        // Used for both splits and merges. The viewer's setVisitsAfterSplit is named by a string,
        // so its signature must accept two Visit arguments.
        AwtUtil.invokeLater(ui.getViewerBean(), "setVisitsAfterSplit", new Object[]{v1, v2});
    }

    protected void toggleToolbar() {
        ui.toggleToolbar();
    }

    protected void updateGradientPanel() {
        int tbw = ui.getToolBar().getWidth();
        // Nothing is done until the toolbar has a width, and the colour is only changed while both
        // the toolbar and the menu bar are narrower than the window.
        if (tbw > 0) {
            int mbw = ui.getMenuBar().getWidth();
            int uiw = ui.getWidth();

            if (tbw < uiw && mbw < uiw) {

                // The factor shows how far the toolbar fills the space the menu bar leaves. For
                // example, window 1000, toolbar 600 and menu bar 200 give 1 - 400/800 = 0.5.
                float factor = 1.0f - (float) ((uiw - tbw) / ((float) (uiw - mbw)));

                GradientPanel gp = ui.getToolBarGradientPanel();
                Color c1 = Colors.LIGHT_GREY;
                Color c2 = Colors.WHITE;

                // Each channel moves from LIGHT_GREY toward WHITE by the factor, so 0.5 gives the
                // colour halfway between the two.
                int r = c1.getRed() + Math.round((c2.getRed() - c1.getRed()) * factor);
                int g = c1.getGreen() + Math.round((c2.getGreen() - c1.getGreen()) * factor);
                int b = c1.getBlue() + Math.round((c2.getBlue() - c1.getBlue()) * factor);

                gp.setColor1(new Color(r, g, b));
                gp.repaint();
            }
        }
    }

    /**
     * Resizing or showing the window recalculates the toolbar gradient.
     */
    public void componentResized(ComponentEvent e) {
        updateGradientPanel();
    }

    public void componentShown(ComponentEvent e) {
        updateGradientPanel();
    }

    public void taskComplete() {
        // At the end of a recording, playback moves on only in play mode, with a visit selected, a
        // next recording available, and the recording editor closed. In every other case play mode
        // ends.
        if (playing && selectedDetailBean != null &&
                selectedDetailBean.getNextRecordingBean(selectedRecordingBean) != null &&
                !ui.showingRecordingEditor()) {
            skipAfterDelay(selectedRecordingBean);
        } else {
            stopPlaying();
        }
    }

    public void taskStarted() {
    }

    public void taskStopped() {
    }

    protected void skipAfterDelay(RecordingBean selectedRecordingBean) {
        // The delay is read from "PlaybackDelayMillis" each time. The one-argument skipRecording
        // runs after it, and that call advances only if still playing.
        int delay = Resources.getInstance().getIntProperty("PlaybackDelayMillis");
        AwtUtil.invokeLater(delay, this, "skipRecording", new Object[]{selectedRecordingBean});
    }

    //base class for all actions
    protected abstract class QuabevikAction {
        /**
         * Each action gets the recording chosen by ensureSelection, which may still be null. Being
         * an inner class, each action can call the controller's methods and fields directly.
         */
        public abstract void perform(RecordingBean rb);

        public QuabevikAction() {
        }
    }
}
