/*
 * Builds a four-tab Swing panel (Loop, Power, Buttons, Options) whose combo boxes and wind-filter
 * checkbox mirror the device state held by the data model, and writes edits back to it. The init
 * methods build the tabs, and the getXxx factory methods they call store each control in a field
 * so the load and save paths can reach it. reset disables the controls and runs loadState on a new
 * thread. loadState packs the model's values into a StateHolder that setState later applies to the
 * controls, and only a successful load re-enables them while the optional listener hears the
 * outcome. saveState reads each control's selected Selection value and hands them all to the model
 * in one call, so the tabs must be built before reset, setState or saveState run.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.QuabevikState;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A JavaBean for displaying Quabevik properties.
 *
 * <p>This dialog displays four tabs, for Loop, Power, Buttons and Options
 * properties.  Each tab has controls for the specific properties.</p>
 */
public class QuabevikPropertiesBean
    extends TabbedPropertiesBean
{

    /**
     * Used by loadState when the model reports a notes compression rate of 0; 3 is one of the
     * values the notes box offers (1 to 8).
     */
    protected static final int DEFAULT_NOTES_RATE = 3;
    /**
     * Used when the model reports a song compression rate of 0; 5 is the lowest value the song box
     * offers (5 to 14).
     */
    protected static final int DEFAULT_SONG_RATE = 5;

    /**
     * Each control field is filled in by its getXxx factory while the tabs are built and stays
     * null until then; the enable, disable, load and save methods all read these fields.
     */
    protected JComboBox loopDurationBox;
    protected JComboBox loopTimeoutBox;
    protected JComboBox inactivityTimeoutBox;
    protected JComboBox notesRateBox;
    protected JComboBox songRateBox;
    protected JComboBox inputMonitorBox;
    protected JComboBox songButtonControlBox;
    protected JComboBox dualPressControlBox;
    protected JComboBox recordingControlBox;
    /**
     * The wind filter is a checkbox rather than a combo box: checked maps to mode 1 and unchecked
     * to 0.
     */
    protected JCheckBox windBox;
    /**
     * May be null; reset only notifies it when it is set.
     */
    protected QuabevikPrefsListener listener;

    /**
     * Creates a new QuabevikPropertiesBean object.
     */
    public QuabevikPropertiesBean()
    {
        // Passes a null listener, so reset finishes without notifying anyone.
        this(null);
    }

    /**
     * Creates a new QuabevikPropertiesBean object.
     */
    public QuabevikPropertiesBean(QuabevikPrefsListener listener)
    {
        this.listener = listener;
    }

    /**
     * Gets this bean.
     *
     * @return this bean
     */
    public QuabevikPropertiesBean getThis()
    {
        // Lets the anonymous Runnable in reset name this bean, since inside the Runnable the
        // keyword this means the Runnable itself.
        return this;
    }

    // (Re)load the bean with the current values.
    public void reset()
    {
        // The wait cursor is shown before the work starts and is cleared in the finally block of
        // the worker thread, so it is restored even if loading throws.
        QuabevikUI.getView().setWaitCursor(this);

        // Controls are disabled first so the user cannot edit stale values while the state loads
        // in the background; they stay disabled if the load fails.
        disableAll();

        // Use another thread to load the properties.

        Thread t = new Thread(new Runnable() {

            public void run()
            {
                boolean loadedState = false;
                try {
                    // loadState catches every Throwable itself and returns false, so a failed load
                    // still reaches the listener call below.
                    loadedState = loadState();
                    if (loadedState) {
                        // Only a successful load re-enables the controls; on false they remain
                        // disabled from the earlier step.
                        enableAll();
                    }

                    if (listener != null) {
                        // The listener hears true or false after the controls have been enabled or
                        // left disabled.
                        listener.loadedState(loadedState);
                    }

                }
                finally {
                    QuabevikUI.getView().resetCursor(
                        getThis());
                }
            }

        }); // end of Thread

        t.start();
    }

    // Load all the values set in the data model as all the initial values
    // for the GUI.
    public void loadPrefs()
    {

        // Currently, there's no underlying prefs, so this is void

    }

    // Load the quabevik state from the data model.
    public boolean loadState()
    {
        Resources.log("Loading RBird state");

        DataModel model = QuabevikUI.getModel();

        try {
            // All values are read from this one QuabevikState object; an AccessException raised
            // while fetching or reading it lands in the first catch block below.
            QuabevikState state = model.getQuabevikState();

            final int loopDuration = state.getLoopDuration();
            final int loopTimeout = state.getLoopTimeout();
            final int inactivityTimeout = state.getInactivityTimeout();

            int notesRate = state.getNotesCompressionRate();
            // A rate of 0 is treated as unset and replaced with the default; for example, a stored
            // notes rate of 0 becomes 3, the value of the third entry in the notes box.
            if (notesRate == 0) {
                Resources.log("Notes rate not set .. using default " +
                    DEFAULT_NOTES_RATE);
                notesRate = DEFAULT_NOTES_RATE;
            }
            int songRate = state.getSongCompressionRate();
            // Same rule for the song rate: 0 becomes 5, the value of the first entry in the song
            // box.
            if (songRate == 0) {
                Resources.log("Song rate not set .. using default " +
                    DEFAULT_SONG_RATE);
                songRate = DEFAULT_SONG_RATE;
            }

            final int recordingControl = state.getRecordingControl();
            final int inputMonitorMode = state.getInputMonitorMode();
            final int windFilterMode = state.getWindFilterMode();
            final int songButtonMode = state.getSongButtonMode();
            final int dualPressMode = state.getDualPressMode();

            // The values reach setState inside a StateHolder through AwtUtil.invokeLater, which
            // names the target method by the string "setState", so renaming setState means
            // changing this string too. The defaulted rates, not the raw zeros, are what get
            // passed.
            AwtUtil.invokeLater(this, "setState", new StateHolder(
                    loopDuration,
                    loopTimeout,
                    inactivityTimeout,
                    notesRate,
                    songRate,
                    recordingControl,
                    inputMonitorMode,
                    windFilterMode,
                    songButtonMode,
                    dualPressMode));

            // The logged rates are the ones after defaulting, so a log line showing notesRate=3
            // may stand for a stored 0.
            Resources.log(
                "loaded state ld=" + loopDuration + " lt=" +
                    loopTimeout + " it=" + inactivityTimeout + " notesRate=" +
                    notesRate + " songRate=" + songRate);
            Resources.log(
                " recControl=" + recordingControl + " monitorMode=" +
                    inputMonitorMode + " windFilterMode=" +
                    windFilterMode + " songButtonMode=" + songButtonMode +
                    " dualPressMode=" + dualPressMode);

            // True means the values were handed on to setState, not that the controls already show
            // them.
            return true;

        }
        catch (AccessException e) {

            // An AccessException carries its own message text, which is shown to the user as is.
            String msg = e.getMessage();

            JOptionPane.showMessageDialog(this, msg,
                Resources.getInstance().getString("PrefsDialog.Error.Title"),
                JOptionPane.ERROR_MESSAGE,
                QuabevikUI.getErrorIcon());

            return false;
        }
        catch (Throwable t) {

            // Any other failure is logged with its stack trace, and the user sees a generic
            // message from the resources instead of the exception text.
            Resources.logStackTrace(t);

            String msg = Resources.getInstance().getString(
                    "PrefsDialog.Error.GetState");

            JOptionPane.showMessageDialog(this, msg,
                Resources.getInstance().getString("PrefsDialog.Error.Title"),
                JOptionPane.ERROR_MESSAGE,
                QuabevikUI.getErrorIcon());

            return false;
        }

    }

    /**
     * Disables the eight combo boxes that show loaded state through the two-argument setEnabled
     * helper, and the wind checkbox directly.
     */
    protected void disableAll()
    {
        setEnabled(loopDurationBox, false);
        setEnabled(loopTimeoutBox, false);
        setEnabled(inactivityTimeoutBox, false);
        setEnabled(notesRateBox, false);
        setEnabled(songRateBox, false);
        setEnabled(inputMonitorBox, false);
        setEnabled(songButtonControlBox, false);
        setEnabled(dualPressControlBox, false);
        // windBox is called on directly, so initOptionsPanel must have built it before this runs.
        windBox.setEnabled(false);
    }

    /**
     * Reverses disableAll over the same controls; reset's worker thread calls it only after
     * loadState returns true.
     */
    protected void enableAll()
    {
        setEnabled(loopDurationBox, true);
        setEnabled(loopTimeoutBox, true);
        setEnabled(inactivityTimeoutBox, true);
        setEnabled(notesRateBox, true);
        setEnabled(songRateBox, true);
        setEnabled(inputMonitorBox, true);
        setEnabled(songButtonControlBox, true);
        setEnabled(dualPressControlBox, true);
        windBox.setEnabled(true);
    }

    // Used to set the internal state of the bean.
    public void setState(StateHolder holder)
    {
        // Each box is given the matching holder field through setSelection; these are the same
        // numbers the Selection items carry, so a loopTimeout of 30 corresponds to the fourth
        // timeout entry.
        setSelection(loopDurationBox, holder.loopDuration);
        setSelection(loopTimeoutBox, holder.loopTimeout);
        setSelection(inactivityTimeoutBox, holder.inactivityTimeout);
        setSelection(notesRateBox, holder.notesRate);
        setSelection(songRateBox, holder.songRate);
        setSelection(inputMonitorBox, holder.inputMonitorMode);
        // Only mode 1 checks the box; any other value, such as 2, leaves it unchecked, and
        // saveState would then write it back as 0.
        windBox.setSelected(holder.windFilterMode == 1);
        // The holder's recordingControl value is not applied to any control.
        setSelection(songButtonControlBox, holder.songButtonMode);
        setSelection(dualPressControlBox, holder.dualPressMode);
    }

    // Save the state of the GUI to the underlying store.
    public void saveState()
    {
        // Every box holds only Selection items, and a JComboBox selects the first item added to
        // it, so each getSelectedItem here returns a Selection whose intValue is the number to
        // store.
        int loopDuration = ((Selection)loopDurationBox.getSelectedItem()).
            intValue;
        int loopTimeout = ((Selection)loopTimeoutBox.getSelectedItem()).
            intValue;
        int inactivityTimeout = ((Selection)inactivityTimeoutBox.
                getSelectedItem()).intValue;
        int notesRate = ((Selection)notesRateBox.getSelectedItem()).intValue;
        int songRate = ((Selection)songRateBox.getSelectedItem()).intValue;
        // Recording control is written as 0 every time; no control's value is read for it.
        final int recordingControl = 0;
        final int inputMonitorMode =
            ((Selection)inputMonitorBox.getSelectedItem()).intValue;
        // Maps the checkbox back to 1 or 0, the inverse of the test in setState.
        final int windFilterMode = windBox.isSelected() ? 1 : 0;
        final int songButtonMode =
            ((Selection)songButtonControlBox.getSelectedItem()).intValue;
        final int dualPressMode =
            ((Selection)dualPressControlBox.getSelectedItem()).intValue;

        Resources.log(
            "saved state ld=" + loopDuration + " lt=" +
                loopTimeout + " it=" + inactivityTimeout + " notesRate=" +
                notesRate + " songRate=" + songRate);
        Resources.log(
            " recControl=" + recordingControl + " monitorMode=" +
                inputMonitorMode + " windFilterMode=" +
                windFilterMode + " songButtonMode=" + songButtonMode +
                " dualPressMode=" + dualPressMode);

        // All ten values go to the model in one call, in the same order loadState reads them from
        // QuabevikState.
        try {
            // store the state in the data model.
            QuabevikUI.getModel().setQuabevikState(loopDuration,
                loopTimeout, inactivityTimeout,
                notesRate, songRate,
                recordingControl, inputMonitorMode, windFilterMode,
                songButtonMode, dualPressMode);
        }
        catch (UpdateException e) {
            // Only UpdateException is caught and shown; other runtime failures propagate to the
            // caller.
            String msg = e.getMessage();

            JOptionPane.showMessageDialog(this, msg,
                Resources.getInstance().getString("PrefsDialog.Error.Title"),
                JOptionPane.ERROR_MESSAGE,
                QuabevikUI.getErrorIcon());
        }
    }

    // Initiailize the label panel.
    protected JPanel initLabel()
    {

        String msg = Resources.getInstance().getString(
                "PrefsDialog.Quabevik.Message.Text");

        JPanel p = AwtUtil.getTextPanel(msg, 70);

        // Transparent, with a 5-pixel empty margin, so the text sits on the dialog's own
        // background.
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));

        return p;
    }

    // Initiailize the tabbed panel.
    protected JPanel initTabs()
    {
        JPanel p = new JPanel();

        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));

        p.setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();

        // Tabs are added in the order Loop, Power, Buttons, Options, which gives them indices 0 to
        // 3. Building each panel here also fills the control fields that the load and save methods
        // use.
        tabbedPane.addTab(
            Resources.getInstance().getString("PrefsDialog.LoopTab.Title"),
            new ImageIcon(Resources.getResource("images/loop.gif")),
            initLoopPanel(),
            Resources.getInstance().getString("PrefsDialog.LoopTab.TooltipText"));

        tabbedPane.addTab(
            Resources.getInstance().getString("PrefsDialog.PowerTab.Title"),
            new ImageIcon(Resources.getResource("images/power2.gif")),
            initPowerPanel(),
            Resources.getInstance().getString(
                "PrefsDialog.PowerTab.TooltipText"));

        tabbedPane.addTab(
            Resources.getInstance().getString("PrefsDialog.ButtonsTab.Title"),
            new ImageIcon(Resources.getResource("images/button.gif")),
            initButtonsPanel(),
            Resources.getInstance().getString(
                "PrefsDialog.ButtonsTab.TooltipText"));

        tabbedPane.addTab(
            Resources.getInstance().getString("PrefsDialog.OptionsTab.Title"),
            new ImageIcon(Resources.getResource("images/songNote.gif")),
            initOptionsPanel(),
            Resources.getInstance().getString(
                "PrefsDialog.OptionsTab.TooltipText"));

        tabbedPane.setFont(FONT);
        // The background is set per tab index, so a fifth tab would need its own
        // setBackgroundAt(4, ...) call or it keeps the default colour.
        tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(2, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(3, Colors.LIGHT_GREY);

        p.add(tabbedPane, BorderLayout.CENTER);

        return p;
    }

    // Initialize the Loop panel.
    protected JPanel initLoopPanel()
    {
        JPanel p = new JPanel();

        p.setBackground(Colors.FAINT_GREY);

        // Each panel gets its own GridBagLayout. One constraints object is reused across all add
        // calls, which works because add resets every field it relies on and
        // GridBagLayout.setConstraints stores a copy.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);

        // Each row pairs a header label in column 0 with its control in column 1, and a
        // description spanning both columns follows on the next row.
        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.LoopTab.Duration.Title")), 0, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        // A weightx of 1.0 with an EAST anchor pushes the combo box to the right edge while the
        // label column keeps its natural width.
        add(p, getLoopDurationComboBox(), 1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);
        add(p,
            getDescriptionPanel("PrefsDialog.LoopTab.Duration.Text"), 0, 1, 2,
            1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            layout, constraints);

        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.LoopTab.Timeout.Title")), 0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getLoopTimeoutComboBox(), 1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getDescriptionPanel("PrefsDialog.LoopTab.Timeout.Text"), 0, 3,
            2, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout,
            constraints);

        // The clear panel on the last row fills in both directions with weighty 1.0, taking a
        // share of any spare height below the content.
        add(p, getClearPanel(), 0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, layout, constraints);

        return p;
    }

    // Get a ComboBox with the loop duration setting.
    protected JComboBox getLoopDurationComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.LoopTab.Duration.Options"), ",");
        // Each Selection pairs the value stored in the model with the label at the same index of
        // the comma-separated Duration.Options resource, so the resource must list its labels for
        // the values 0, 2, 4, 6 and 8 in that order.
        cb.addItem(new Selection(0, getOption(options, 0)));
        cb.addItem(new Selection(2, getOption(options, 1)));
        cb.addItem(new Selection(4, getOption(options, 2)));
        cb.addItem(new Selection(6, getOption(options, 3)));
        cb.addItem(new Selection(8, getOption(options, 4)));
        loopDurationBox = cb;
        return cb;
    }

    // Get a ComboBox with the loop timeout setting.
    protected JComboBox getLoopTimeoutComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.LoopTab.Timeout.Options"), ",");
        cb.addItem(new Selection(5, getOption(options, 0)));
        cb.addItem(new Selection(10, getOption(options, 1)));
        cb.addItem(new Selection(15, getOption(options, 2)));
        cb.addItem(new Selection(30, getOption(options, 3)));
        cb.addItem(new Selection(60, getOption(options, 4)));
        // The value 0 is listed last rather than first, so its label must be the sixth one in
        // Timeout.Options.
        cb.addItem(new Selection(0, getOption(options, 5)));
        loopTimeoutBox = cb;
        return cb;
    }

    // Initiailize the panel for the Power settings.
    protected JPanel initPowerPanel()
    {
        JPanel p = new JPanel();
        p.setBackground(Colors.FAINT_GREY);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);

        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.PowerTab.Inactivity.Title")), 0, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getInactivityComboBox(), 1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);

        // Unlike the other description rows, this one has weighty 0.0, so spare height goes only
        // to the clear panel below it.
        add(p,
            getDescriptionPanel("PrefsDialog.PowerTab.Inactivity.Text"), 0, 1,
            2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout,
            constraints);

        add(p, getClearPanel(), 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, layout, constraints);

        return p;
    }

    // Get a ComboBox with the Inactivity setting.
    protected JComboBox getInactivityComboBox()
    {

        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.PowerTab.Inactivity.Options"), ",");
        cb.addItem(new Selection(15, getOption(options, 0)));
        cb.addItem(new Selection(30, getOption(options, 1)));
        cb.addItem(new Selection(60, getOption(options, 2)));
        cb.addItem(new Selection(90, getOption(options, 3)));
        // As with the loop timeout, 0 is the last entry and takes the fifth label.
        cb.addItem(new Selection(0, getOption(options, 4)));
        inactivityTimeoutBox = cb;
        return cb;
    }

    // Initiailize the panel for the Options settings.
    protected JPanel initOptionsPanel()
    {
        JPanel p = new JPanel();
        p.setBackground(Colors.FAINT_GREY);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);

        // Compression rate for notes.
        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.OptionsTab.CompressionRate.Notes.Title")), 0, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getNotesCompressionRateComboBox(), 1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);

        // Compression rate for song.
        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.OptionsTab.CompressionRate.Song.Title")), 0, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getSongCompressionRateComboBox(), 1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);

        add(p,
            getDescriptionPanel(
                "PrefsDialog.OptionsTab.CompressionRate.Text"), 0,
            2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout,
            constraints);

        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.OptionsTab.InputMonitor.Title")), 0, 3,
            1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getInputMonitorComboBox(), 1, 3, 1,
            1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);
        add(p,
            getDescriptionPanel(
                "PrefsDialog.OptionsTab.InputMonitor.Text"), 0, 4,
            2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout,
            constraints);

        // The wind checkbox is built here, so initOptionsPanel must run before disableAll,
        // enableAll, setState or saveState touch windBox.
        add(p, getWindCheckBox(
                Resources.getInstance().getString(
                "PrefsDialog.ButtonsTab.WindFilter.Title")), 0,
            5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            layout, constraints);

        // Row 6 is left empty; GridBagLayout gives rows without components zero height, so this
        // panel lays out as if the clear panel were on row 6.
        add(p, getClearPanel(),
            0, 7, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, layout, constraints);

        return p;
    }

    // Initiailize the panel for the Buttons settings.
    protected JPanel initButtonsPanel()
    {
        JPanel p = new JPanel();
        p.setBackground(Colors.FAINT_GREY);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);

        // Song button control.
        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.OptionsTab.SongButtonControl.Title")), 0, 2, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        // The rows start at 2, but rows 0 and 1 hold nothing and GridBagLayout gives empty rows no
        // height, so this header still appears at the top.
        add(p, getSongButtonControlComboBox(), 1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);

        add(p,
            getDescriptionPanel(
                "PrefsDialog.OptionsTab.SongButtonControl.Text"),
            0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            layout, constraints);

        // Dual Press control.
        add(p,
            getHeaderLabel(
                Resources.getInstance().getString(
                "PrefsDialog.OptionsTab.DualPressControl.Title")), 0, 4, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout,
            constraints);
        add(p, getDualPressControlComboBox(), 1, 4, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
            constraints);

        add(p,
            getDescriptionPanel(
                "PrefsDialog.OptionsTab.DualPressControl.Text"),
            0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            layout, constraints);

        add(p, getClearPanel(),
            0, 6, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, layout, constraints);

        return p;
    }

    // Get a ComboBox with the song button control setting.
    protected JComboBox getSongButtonControlComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.OptionsTab.SongButtonControl.Options"), ",");
        // A two-value mode: 0 and 1 pair with the first and second labels of
        // SongButtonControl.Options.
        cb.addItem(new Selection(0, getOption(options, 0)));
        cb.addItem(new Selection(1, getOption(options, 1)));
        songButtonControlBox = cb;
        return cb;
    }

    /**
     * Follows the same two-entry pattern as the song button box and stores the box in
     * dualPressControlBox for the load and save paths.
     */
    protected JComboBox getDualPressControlComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.OptionsTab.DualPressControl.Options"), ",");
        cb.addItem(new Selection(0, getOption(options, 0)));
        cb.addItem(new Selection(1, getOption(options, 1)));
        dualPressControlBox = cb;
        return cb;
    }

    // Get a CheckBox with a wind setting.
    protected JCheckBox getWindCheckBox(String label)
    {
        // Uses the header font and colour so the checkbox reads as a section title, and is
        // transparent so the faint grey panel shows through.
        JCheckBox cb = new JCheckBox(label);
        cb.setFont(HEADER_FONT);
        cb.setForeground(Colors.DGREY);
        cb.setOpaque(false);
        windBox = cb;
        return cb;
    }

    // Get a ComboBox for compression rates for notes.
    protected JComboBox getNotesCompressionRateComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.OptionsTab.CompressionRate.Notes.Options"), ",");
        // Values 1 to 8 pair in order with the eight labels of the notes resource; the default of
        // 3 is the third entry.
        cb.addItem(new Selection(1, getOption(options, 0)));
        cb.addItem(new Selection(2, getOption(options, 1)));
        cb.addItem(new Selection(3, getOption(options, 2)));
        cb.addItem(new Selection(4, getOption(options, 3)));
        cb.addItem(new Selection(5, getOption(options, 4)));
        cb.addItem(new Selection(6, getOption(options, 5)));
        cb.addItem(new Selection(7, getOption(options, 6)));
        cb.addItem(new Selection(8, getOption(options, 7)));
        notesRateBox = cb;
        return notesRateBox;
    }

    // Get a ComboBox for compression rates for songs.
    protected JComboBox getSongCompressionRateComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.OptionsTab.CompressionRate.Song.Options"), ",");
        // Values 5 to 14 pair with ten labels, and position i holds value i + 5, so the seventh
        // label (index 6) stands for 11.
        cb.addItem(new Selection(5, getOption(options, 0)));
        cb.addItem(new Selection(6, getOption(options, 1)));
        cb.addItem(new Selection(7, getOption(options, 2)));
        cb.addItem(new Selection(8, getOption(options, 3)));
        cb.addItem(new Selection(9, getOption(options, 4)));
        cb.addItem(new Selection(10, getOption(options, 5)));
        cb.addItem(new Selection(11, getOption(options, 6)));
        cb.addItem(new Selection(12, getOption(options, 7)));
        cb.addItem(new Selection(13, getOption(options, 8)));
        cb.addItem(new Selection(14, getOption(options, 9)));
        songRateBox = cb;
        return songRateBox;
    }

    // Get a ComboBox for the recording control mode.
    protected JComboBox getRecordingControlComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.OptionsTab.RecordingControl.Options"), ",");
        // Two entries, 0 and 1, paired with the first two RecordingControl.Options labels; the box
        // is kept in recordingControlBox.
        cb.addItem(new Selection(0, getOption(options, 0)));
        cb.addItem(new Selection(1, getOption(options, 1)));
        recordingControlBox = cb;
        return cb;
    }

    // Get a ComboBox for input sound monitoring mode.
    protected JComboBox getInputMonitorComboBox()
    {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        String[] options =
            StringUtil.toArray(Resources.getInstance().getString(
            "PrefsDialog.OptionsTab.InputMonitor.Options"), ",");
        // 0 and 1 pair with the first two InputMonitor.Options labels.
        cb.addItem(new Selection(0, getOption(options, 0)));
        cb.addItem(new Selection(1, getOption(options, 1)));
        inputMonitorBox = cb;
        return cb;
    }

    // Add a component to the specified contianer.
    protected void add(JPanel container, JComponent c,
        int x, int y, int colspan, int rowspan, double wtx, double wty,
        int anchor, int fill, GridBagLayout layout,
        GridBagConstraints constraints)
    {
        // Every positioning field is overwritten on each call, so a caller can reuse one
        // constraints object for a whole panel without values carrying over from the previous
        // component.
        constraints.gridx = x;
        constraints.gridy = y;

        constraints.gridwidth = colspan;
        constraints.gridheight = rowspan;

        constraints.weightx = wtx;
        constraints.weighty = wty;

        constraints.fill = fill;
        constraints.anchor = anchor;

        // Internal padding is forced to zero and the insets to the shared CELL_INSETS, so every
        // cell gets the same spacing whatever the caller set before.
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets = CELL_INSETS;

        // The layout keeps its own copy of the constraints for this component, which is why
        // changing the shared object on the next call does not move components already placed.
        layout.setConstraints(c, constraints);

        container.add(c);
    }

    // Get a standard header label
    protected JLabel getHeaderLabel(String text)
    {
        // The header font and dark grey colour mark titles, in contrast to getLabel, which sets
        // only the plain font.
        JLabel label = new JLabel(text);
        label.setFont(HEADER_FONT);
        label.setForeground(Colors.DGREY);
        return label;
    }

    // Get a standard label.
    protected JLabel getLabel(String text)
    {
        JLabel label = new JLabel(text);
        label.setFont(FONT);
        return label;
    }

    /**
     * Holds the state values passed to setState.
     **/
    private class StateHolder
    {
        /**
         * These fields hold one set of the model's values, built on the loading thread and read by
         * setState; recordingControl is carried along, but setState does not apply it.
         */
        public int loopDuration;
        public int loopTimeout;
        public int inactivityTimeout;
        public int notesRate;
        public int songRate;
        public int recordingControl;
        public int inputMonitorMode;
        public int windFilterMode;
        public int songButtonMode;
        public int dualPressMode;

        public StateHolder(int loopDuration,
            int loopTimeout,
            int inactivityTimeout,
            int notesRate,
            int songRate,
            int recordingControl,
            int inputMonitorMode,
            int windFilterMode,
            int songButtonMode,
            int dualPressMode)
        {
            this.loopDuration = loopDuration;
            this.loopTimeout = loopTimeout;
            this.inactivityTimeout = inactivityTimeout;
            this.notesRate = notesRate;
            this.songRate = songRate;
            this.recordingControl = recordingControl;
            this.inputMonitorMode = inputMonitorMode;
            this.windFilterMode = windFilterMode;
            this.songButtonMode = songButtonMode;
            this.dualPressMode = dualPressMode;
        }
    }
}
