/*
 * Shows and edits the device preferences in a five-tab Swing panel, adding to the shared behaviour
 * of RBPropertiesBean. initTabs must run first, because it allocates the four-entry rectabs array.
 * The notes, song, external-mic and line-in panel builders fill that array, and setEnables,
 * setPrefs and saveState then walk it. loadState reads an RB2State from the data model and queues
 * setPrefs with a StateHolder, so the controls are filled later on the event thread. saveState
 * goes the other way: checkboxes become 1 or 0, sliders give their raw value, combo boxes give
 * each Selection's intValue, and all of it goes to the model in one setQuabevik2Prefs call.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.RB2State;
import com.welmelix.quabevik.data.lang.RecModeCtrl;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

/**
 *	The JPanel that presents all the Quabevik's settings including things like song button control,
 *	and various settings that can be set for when notes, songs etc are made.
 */

public class RB2PropertiesBean extends RBPropertiesBean
{
	protected static final int DEFAULT_NOTES_RATE = 5;
	protected static final int DEFAULT_SONG_RATE = 9;

	/**
	 * Speaker checkboxes on the settings tab; they are created inside initSettingsPanel's add
	 * calls, so they stay null until that method has run.
	 */
	protected JCheckBox intSpkrBox, autoSpkrSwitchBox;
	
	/**
	 *	Simple class to hold the on-screen recmode controls
	 */
	private class RecModeTabControls
	{
		/**
		 * Holds the rate as a Selection whose intValue is what is loaded and saved.
		 */
		protected JComboBox rateBox;
		/**
		 * Raw gain slider; its range differs per tab (0–59 or 20–79) and is fixed when the tab is
		 * built.
		 */
		protected JSlider gainField;
		protected JCheckBox enabled, windBox, AGCBox, manualGainBox, micbiasBox;
	}
	
	/**
	 * One entry per recording mode, indexed 0 notes, 1 song, 2 external mic, 3 line in, which is
	 * one less than the matching tab index in initTabs; setPrefs and saveState pair entry i with
	 * the model's RecModeCtrl i.
	 */
	protected RecModeTabControls[] rectabs;
	
	/**
	 *	Constructor.
	 */
	public RB2PropertiesBean(QuabevikPrefsListener listener)
	{
		// The superclass constructor receives the listener; no controls exist yet, as they are
		// built later through initTabs.
		super(listener);
	}

	
	/**
	 *	Grab the preferences from the model and display them.
	 */
	@Override
	public boolean loadState()
	{
		// Reads the state on the calling thread and only queues the display, so a true result
		// means the values were read and handed over, not that the controls already show them.
		Resources.log("Loading RBird2 state");

		DataModel model = QuabevikUI.getModel();

		try
		{
			// The cast requires the model to hold an RB2State; any other state type throws
			// ClassCastException, which ends up in the Throwable branch below.
			RB2State state = (RB2State)model.getQuabevikState();
			
			int loopDuration = state.getLoopDuration();
			int inactivityTimeout = state.getInactivityTimeout();
			int songButtonMode = state.getSongButtonMode();
			int intspkr = state.getIntSpkr();
			int autospkrswitch = state.getAutoSpkrSwitch();
			// The array is passed on as it is; setPrefs later reads its first four entries, so it
			// must hold at least four.
			RecModeCtrl[] recctrls = state.getRecctrls();
			
			//defer the load to the setPrefs function, which runs later on the AWT event thread
			AwtUtil.invokeLater(this, "setPrefs", new StateHolder(loopDuration, inactivityTimeout, songButtonMode, intspkr, autospkrswitch, recctrls));
							
			Resources.log("loaded state ld="+loopDuration+" etc");
		
			return true;
		}
		catch (AccessException e)
		{
			// An AccessException carries a message meant for display, so it is shown as it is
			// rather than replaced with the generic text.
			String msg = e.getMessage();
			JOptionPane.showMessageDialog(this, msg, Resources.getInstance().getString("PrefsDialog.Error.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
		}
		catch (Throwable t)
		{
			// Any other failure, including a failed cast or an unexpected runtime error, is logged
			// with its stack trace and reported to the user with a fixed resource message.
			Resources.logStackTrace(t);
			String msg = Resources.getInstance().getString("PrefsDialog.Error.GetState");
			JOptionPane.showMessageDialog(this, msg, Resources.getInstance().getString("PrefsDialog.Error.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
		}
		
		// Reached only after an error dialog, telling the caller that nothing was queued for
		// display.
		return false;
	}

	@Override
	protected void disableAll()
	{
		// The superclass disables its own controls first; setEnables then handles the speaker
		// boxes and every recording-mode tab.
		super.disableAll();
		setEnables(false);
	}

	/**
	 * Toggles every control of all four tab records, including those never added to a panel; this
	 * needs initTabs to have filled rectabs, or the loop throws on a null entry.
	 */
	protected void setEnables(boolean enabled)
	{
		intSpkrBox.setEnabled(enabled);
		autoSpkrSwitchBox.setEnabled(enabled);
		
		for (RecModeTabControls rc : rectabs)
		{
			rc.enabled.setEnabled(enabled);
			rc.manualGainBox.setEnabled(enabled);
			rc.windBox.setEnabled(enabled);
			rc.AGCBox.setEnabled(enabled);
			rc.gainField.setEnabled(enabled);
			rc.micbiasBox.setEnabled(enabled);
			rc.rateBox.setEnabled(enabled);
		}
	}
	
	@Override
	protected void enableAll()
	{
		// Mirror of disableAll: superclass controls first, then this class's controls.
		super.enableAll();
		setEnables(true);
	}
	
	/**
	 *	Set all preferences in the GUI.
	 */
	public void setPrefs(StateHolder holder)
	{
		// Combo boxes are matched by value through setSelection, while the checkboxes below are
		// selected only when the stored flag is exactly 1, so any other number, such as 2, shows
		// as unchecked.
		setSelection(loopDurationBox, holder.loopDuration);
		setSelection(inactivityTimeoutBox, holder.inactivityTimeout);
		setSelection(songButtonControlBox, holder.songButtonMode);

		intSpkrBox.setSelected(holder.intSpkr==1);
		autoSpkrSwitchBox.setSelected(holder.autoSpkrSwitch==1);
		
		// Requires at least four entries, matching the four tab records; a shorter array throws
		// ArrayIndexOutOfBoundsException partway through the loop.
		RecModeCtrl[] rcs = holder.recctrls;//easy access
		
		for (int i=0; i<4; ++i)
		{
			RecModeTabControls tab = rectabs[i];
			RecModeCtrl rc = rcs[i];
			
			tab.enabled.setSelected(rc.enabled==1);
			tab.manualGainBox.setSelected(rc.manualGain==1);
			tab.AGCBox.setSelected(rc.AGC==1);
			tab.windBox.setSelected(rc.windFilterMode==1);
			tab.micbiasBox.setSelected(rc.micbias==1);
			// JSlider keeps values within its range, so a stored gain of 10 on the song tab
			// (20–79) shows as 20, and a later saveState writes 20.
			tab.gainField.setValue(rc.gain);
			setSelection(tab.rateBox, rc.rate);
		}
	}

	/**
	 *	Save the prefs from the GUI to the model.
	 */
	@Override
	public void saveState()
	{
		// Each combo box must have a selected item, since the Selection cast and the intValue read
		// assume one is present.
		int loopDuration = ((Selection) loopDurationBox.getSelectedItem()).intValue;
		int inactivityTimeout = ((Selection) inactivityTimeoutBox.getSelectedItem()).intValue;
		int songButtonMode = ((Selection) songButtonControlBox.getSelectedItem()).intValue;
		
		int intspkr = intSpkrBox.isSelected() ? 1 : 0;
		int autospkrswitch = autoSpkrSwitchBox.isSelected() ? 1 : 0;
		
		// A new array is built on each save rather than reusing the one that was loaded, so the
		// values sent are exactly what the controls show now.
		RecModeCtrl[] rcs = new RecModeCtrl[4];
		for (int i=0; i<4; ++i)
		{
			RecModeTabControls tab = rectabs[i];
			// Each checkbox becomes 1 when ticked and 0 otherwise, a constant 0 is passed in the
			// second position, the slider value goes in unchanged, and the rate is the selected
			// Selection's intValue.
			rcs[i] = new RecModeCtrl(tab.enabled.isSelected() ? 1 : 0, 0, tab.AGCBox.isSelected() ? 1 : 0, tab.manualGainBox.isSelected() ? 1 : 0,
												tab.windBox.isSelected() ? 1 : 0, tab.micbiasBox.isSelected() ? 1 : 0, tab.gainField.getValue(),
												((Selection) tab.rateBox.getSelectedItem()).intValue);
		}

		Resources.log("saved state ld="+loopDuration+" etc");
	
		try
		{
			// All values go to the model in one call; on UpdateException the dialog shows the
			// model's message, and the controls keep what the user entered.
			QuabevikUI.getModel().setQuabevik2Prefs(loopDuration, inactivityTimeout, songButtonMode, intspkr, autospkrswitch, rcs);
		}
		catch (UpdateException e)
		{
			String msg = e.getMessage();
			JOptionPane.showMessageDialog(this, msg, Resources.getInstance().getString("PrefsDialog.Error.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
		}
	}

	/**
	 *	Creates and initialises the tabbed pane in the properties view.
	 */
	@Override
	protected void initTabs(JTabbedPane tabbedPane)
	{	
		// Must be created before the panel builders below run, because each one writes its own
		// index 0–3 into this array.
		rectabs = new RecModeTabControls[4];
	
		//order is settings, notes, song, external mic, line in
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.SettingsTab.Title"), new ImageIcon(Resources.getResource("images/tools.gif")), initSettingsPanel(), Resources.getInstance().getString("PrefsDialog.SettingsTab.TooltipText"));
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.NotesTab.Title"), new ImageIcon(Resources.getResource("images/edit.gif")), initNotesPanel(), Resources.getInstance().getString("PrefsDialog.NotesTab.TooltipText"));
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.SongTab.Title"), new ImageIcon(Resources.getResource("images/songNote.gif")), initSongPanel(), Resources.getInstance().getString("PrefsDialog.SongTab.TooltipText"));
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.ExtMicTab.Title"), new ImageIcon(Resources.getResource("images/songNote.gif")), initExtMicPanel(), Resources.getInstance().getString("PrefsDialog.ExtMicTab.TooltipText"));
		tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.LineInTab.Title"), new ImageIcon(Resources.getResource("images/songNote.gif")), initLineInPanel(), Resources.getInstance().getString("PrefsDialog.LineInTab.TooltipText"));

		// Indices 0–4 match the five addTab calls above in the order they were made.
		tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
		tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
		tabbedPane.setBackgroundAt(2, Colors.LIGHT_GREY);
		tabbedPane.setBackgroundAt(3, Colors.LIGHT_GREY);
		tabbedPane.setBackgroundAt(4, Colors.LIGHT_GREY);
	}

	
	/**
	 *	Creates a tabbed panel control that contains the general settings: inactivity timeout, loop duration, speaker and song button control.
	 */
	protected JPanel initSettingsPanel()
	{
		// Rows 0, 2, 4, 5 and 6 are used; GridBagLayout gives unused rows no height, so the gaps
		// in the numbering do not show on screen.
		JPanel panel = new JPanel();
		panel.setBackground(Colors.FAINT_GREY);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		panel.setLayout(layout);
		
		//put against each box, left aligned, a name label
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.PowerTab.Inactivity.Title")), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getInactivityComboBox(), 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
		
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.LoopTab.Duration.Title")), 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getLoopDurationComboBox(), 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

		// The assignment inside the call both stores the field used by setPrefs, saveState and
		// setEnables and places the box in column 0.
		add(panel, intSpkrBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.SettingsTab.IntSpkr.Title")), 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, autoSpkrSwitchBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.SettingsTab.AutoSpkrSwitch.Title")), 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);

		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.OptionsTab.SongButtonControl.Title")), 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getSongButtonControlComboBox(), 1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
		
		return panel;
	}

	/**
	 *	Builds the song button control combo box with its three options.
	 */
	protected JComboBox getSongButtonControlComboBox()
	{
		// Also stored in songButtonControlBox, which setPrefs and saveState read; the three items
		// carry the values 1, 2 and 3.
		JComboBox comboBox = new JComboBox();
		comboBox.setFont(FONT);
		// The options come from one comma-separated resource string; value 1 takes the first
		// entry, 2 the second and 3 the third, each fetched through getOption.
		String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.SettingsTab.SongButtonControl.Options"), ",");
		comboBox.addItem(new Selection(1, getOption(options, 0)));
		comboBox.addItem(new Selection(2, getOption(options, 1)));
		comboBox.addItem(new Selection(3, getOption(options, 2)));
		songButtonControlBox = comboBox;
		return comboBox;
	}

	/**
	 *	Creates a tabbed panel control that contains all the controls relating to notes settings.
	 */
	protected JPanel initNotesPanel()
	{
		JPanel panel = new JPanel();
		panel.setBackground(Colors.FAINT_GREY);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		panel.setLayout(layout);
		
		RecModeTabControls rmtc;
		// The same record is stored in rectabs[0] and kept in rmtc, so the fields set below fill
		// the shared entry directly.
		rectabs[0] = rmtc = new RecModeTabControls();
		
		// Every field of the record is set even when its box is not placed on this panel, because
		// setEnables, setPrefs and saveState touch all seven controls of each record.
		rmtc.enabled = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Enable.Title"));
		
		rmtc.windBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Wind.Title"));
		add(panel, rmtc.windBox, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.micbiasBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.MicBias.Title"));
		
		rmtc.AGCBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.AGC.Title"));
		add(panel, rmtc.AGCBox, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.manualGainBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.ManualGain.Title"));
		add(panel, rmtc.manualGainBox, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		// Range 0–59 starting at 0; with labels every 10, getGainField shows 0, 10, 20, 30, 40 and
		// 50.
		rmtc.gainField = new JSlider(JSlider.HORIZONTAL, 0, 59, 0);
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Gain.Title")), 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getGainField(rmtc.gainField), 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.rateBox = getCompressionRateComboBox("PrefsDialog.OptionsTab.CompressionRate.Song.Options");
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.CompressionRate.Title")), 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, rmtc.rateBox, 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

		// The filler has weight 1.0 in both directions and fills both ways, so it takes the spare
		// space and keeps the controls above it packed at the top.
		add(panel, getClearPanel(), 0, 5, 2, 3, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
		
		return panel;
	}

	protected JPanel initSongPanel()
	{
		JPanel panel = new JPanel();
		panel.setBackground(Colors.FAINT_GREY);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		panel.setLayout(layout);
		
		RecModeTabControls rmtc;
		// Song settings go into rectabs[1], the second RecModeCtrl slot in setPrefs and saveState.
		rectabs[1] = rmtc = new RecModeTabControls();
		
		rmtc.enabled = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Enable.Title"));
		
		rmtc.windBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Wind.Title"));
		add(panel, rmtc.windBox, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.micbiasBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.MicBias.Title"));
		
		rmtc.AGCBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.AGC.Title"));
		
		rmtc.manualGainBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.ManualGain.Title"));
		add(panel, rmtc.manualGainBox, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		// Range 20–79 starting at 20; standard labels begin at the minimum, so they read 20, 30,
		// 40, 50, 60 and 70, and values below 20 cannot be held.
		rmtc.gainField = new JSlider(JSlider.HORIZONTAL, 20, 79, 20);
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Gain.Title")), 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getGainField(rmtc.gainField), 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.rateBox = getCompressionRateComboBox("PrefsDialog.OptionsTab.CompressionRate.Song.Options");
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.CompressionRate.Title")), 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, rmtc.rateBox, 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

		// Rows 0, 2, 3 and 4 hold controls; the filler starts at row 5 and takes the remaining
		// height.
		add(panel, getClearPanel(), 0, 5, 2, 2, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
		
		return panel;
	}

	protected JPanel initExtMicPanel()
	{
		JPanel panel = new JPanel();
		panel.setBackground(Colors.FAINT_GREY);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		panel.setLayout(layout);
		
		RecModeTabControls rmtc;
		// External-mic settings go into rectabs[2], matching the third RecModeCtrl.
		rectabs[2] = rmtc = new RecModeTabControls();
		
		rmtc.enabled = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Enable.Title"));
		add(panel, rmtc.enabled, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.windBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Wind.Title"));
		add(panel, rmtc.windBox, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.micbiasBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.MicBias.Title"));
		add(panel, rmtc.micbiasBox, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.AGCBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.AGC.Title"));
		
		rmtc.manualGainBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.ManualGain.Title"));
		add(panel, rmtc.manualGainBox, 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		// Same 0–59 range as the notes tab; only the song tab starts at 20.
		rmtc.gainField = new JSlider(JSlider.HORIZONTAL, 0, 59, 0);
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Gain.Title")), 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getGainField(rmtc.gainField), 1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.rateBox = getCompressionRateComboBox("PrefsDialog.OptionsTab.CompressionRate.Song.Options");
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.CompressionRate.Title")), 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, rmtc.rateBox, 1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

		// Rows 0–2 and 4–6 hold controls; the filler at row 7 sits below them and takes the spare
		// space.
		add(panel, getClearPanel(), 0, 7, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
		
		return panel;
	}

	protected JPanel initLineInPanel()
	{
		JPanel panel = new JPanel();
		panel.setBackground(Colors.FAINT_GREY);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		panel.setLayout(layout);
		
		RecModeTabControls rmtc;
		// Line-in settings go into rectabs[3], the last of the four records that setPrefs and
		// saveState loop over.
		rectabs[3] = rmtc = new RecModeTabControls();
		
		rmtc.enabled = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Enable.Title"));
		add(panel, rmtc.enabled, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.windBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Wind.Title"));
		add(panel, rmtc.windBox, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.micbiasBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.MicBia.Title"));
		
		rmtc.AGCBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.AGC.Title"));
		add(panel, rmtc.AGCBox, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.manualGainBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.ManualGain.Title"));
		add(panel, rmtc.manualGainBox, 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.gainField = new JSlider(JSlider.HORIZONTAL, 0, 59, 0);
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.Gain.Title")), 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, getGainField(rmtc.gainField), 1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
		
		rmtc.rateBox = getCompressionRateComboBox("PrefsDialog.OptionsTab.CompressionRate.Song.Options");
		add(panel, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.RecCtrlTab.CompressionRate.Title")), 0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
		add(panel, rmtc.rateBox, 1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

		// Same layout rows as the external-mic tab, with the filler at row 7 taking the spare
		// space.
		add(panel, getClearPanel(), 0, 7, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
		
		return panel;
	}

	//wraps a slider with tick spacing and numeric labels in a panel
	protected JPanel getGainField(JSlider slider)
	{
		// Changes the slider passed in, so the tab record's gainField is the slider that ends up
		// on screen, and its value is read straight from that same object.
		slider.setFont(FONT);
		slider.setMajorTickSpacing(10);
		slider.setMinorTickSpacing(5);
		// Labels are placed every 10 starting at the slider's minimum; for a 0–59 slider that
		// gives six labels, from 0 to 50.
		slider.setLabelTable(slider.createStandardLabels(10));
		slider.setPaintLabels(true);

		JPanel panel = new JPanel();
		// Left transparent so the FAINT_GREY background of the enclosing tab panel shows around
		// the slider.
		panel.setOpaque(false);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 1));
		panel.add(slider);

		return panel;
	}
	
	/**
	 *	A simple class to pass around as the state, as we can't always make the setPrefs call right away.
	 */
	private class StateHolder
	{
		/**
		 * Values as read from RB2State, kept together so a single argument can be queued for
		 * setPrefs; the flags mean on only when equal to 1.
		 */
		public int loopDuration, inactivityTimeout, songButtonMode, intSpkr, autoSpkrSwitch;
		/**
		 * Holds the array from the state as it is, so setPrefs reads whatever those RecModeCtrl
		 * objects contain when it runs.
		 */
		public RecModeCtrl[] recctrls;
		
		public StateHolder(int loopDuration, int inactivityTimeout, int songButtonMode, int intSpkr, int autoSpkrSwitch, RecModeCtrl[] recctrls)
		{
			this.loopDuration = loopDuration;
			this.inactivityTimeout = inactivityTimeout;
			this.songButtonMode = songButtonMode;
			this.intSpkr = intSpkr;
			this.autoSpkrSwitch = autoSpkrSwitch;
			this.recctrls = recctrls;
		}
	}
	

}//class RB2PropertiesBean
