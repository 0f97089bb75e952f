/*
 * Presents and edits a set of preferences held in the data model's RB1State, in four Swing tabs
 * built on RBPropertiesBean. initTabs builds the Loop, Power, Buttons and Options tabs, and the
 * builder methods it calls store each combo box and the wind check box in fields as they create
 * them. loadState reads the state, substitutes default compression rates for zero, and hands a
 * StateHolder to setPrefs through AwtUtil.invokeLater, which fills the widgets. saveState reads
 * the selected Selection values back and sends them to the model in one setQuabevik1Prefs call,
 * showing access or update errors in a dialog.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.RB1State;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * JavaBean that displays Quabevik 1 preferences
 */
public class RB1PropertiesBean extends RBPropertiesBean
{
  ////////////////////////////////////////////////////////////////////////////
  // constructors
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Create a new RB1PropertiesBean
   * @param listener who should get events from this bean
   */
  public RB1PropertiesBean(QuabevikPrefsListener listener)
  {
    super(listener);
  }

  ////////////////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////////////////

  protected static final int DEFAULT_NOTES_RATE = 3;

  /**
   * Song rate that loadState uses when the stored value is 0; 5 equals the lowest value offered by
   * getSongCompressionRateComboBox, as the notes default of 3 sits inside the notes box range of 1
   * to 8.
   */
  protected static final int DEFAULT_SONG_RATE = 5;

  ////////////////////////////////////////////////////////////////////////////
  // data types
  ////////////////////////////////////////////////////////////////////////////

  protected JComboBox loopTimeoutBox;
  /**
   * These fields and loopTimeoutBox are assigned as side effects of the builders run from
   * initTabs, so they stay null until then; enableAll, disableAll, setPrefs and saveState all need
   * initTabs to have run first.
   */
  protected JComboBox notesRateBox;
  protected JComboBox songRateBox;
  protected JComboBox inputMonitorBox;
  protected JComboBox dualPressControlBox;
  /**
   * Holds the wind filter flag as a check box rather than a combo box; setPrefs maps 1 to checked
   * and saveState maps checked back to 1 and unchecked to 0.
   */
  protected JCheckBox windBox;

  // to allow marshaling over to Swing thread ...
  private class StateHolder
  {
    /**
     * Plain int copies of loadState's locals, so setPrefs can apply them later without reading the
     * data model again.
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

    /**
     * Takes the ten values in the same order as the model's setQuabevik1Prefs arguments; since
     * every parameter is an int, swapping two of them would compile silently, so callers must keep
     * this order.
     */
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

  ////////////////////////////////////////////////////////////////////////////
  // RBPropertiesBean abstract methods being implemented
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Load the state from the quabevik
   * @return boolean true if state loaded successfully
   */
  @Override
  public boolean loadState()
  {
    Resources.log("Loading RBird1 state");

    DataModel m = QuabevikUI.getModel();

    try
    {
      // If the model returns another state type this cast throws ClassCastException, and a null
      // state fails on the first getter; both land in the Throwable catch and its generic dialog.
      RB1State state = (RB1State) m.getQuabevikState();

      int loopDuration = state.getLoopDuration();
      int loopTimeout = state.getLoopTimeout();
      int inactivityTimeout = state.getInactivityTimeout();

      int notesRate = state.getNotesCompressionRate();

      // A stored rate of 0 is treated as unset; e.g. a notes rate of 0 becomes 3, the value of the
      // third entry in the notes combo box, while any nonzero value passes through unchanged.
      if(notesRate == 0)
      {
        Resources.log("Notes rate not set .. using default " + DEFAULT_NOTES_RATE);

        notesRate = DEFAULT_NOTES_RATE;
      }

      int songRate = state.getSongCompressionRate();

      // Same rule for the song rate: 0 becomes 5, and any other value is kept even if no box entry
      // carries it.
      if(songRate == 0)
      {
        Resources.log("Song rate not set .. using default " + DEFAULT_SONG_RATE);

        songRate = DEFAULT_SONG_RATE;
      }

      // These five values are passed on as stored, with no default and no range check.
      int recordingControl = state.getRecordingControl();
      int inputMonitorMode = state.getInputMonitorMode();
      int windFilterMode = state.getWindFilterMode();
      int songButtonMode = state.getSongButtonMode();
      int dualPressMode = state.getDualPressMode();

      // setPrefs is passed by name as a string, so renaming it or changing its parameter type is
      // not caught by the compiler; the holder carries every value the later call needs.
      AwtUtil.invokeLater(this, "setPrefs",
                		  new StateHolder(loopDuration,
                				  loopTimeout,
                				  inactivityTimeout,
                				  notesRate,
                				  songRate,
                				  recordingControl,
                				  inputMonitorMode,
                				  windFilterMode,
                				  songButtonMode,
                				  dualPressMode));

      Resources.log("loaded state ld=" + loopDuration + " lt=" + loopTimeout + " it=" + inactivityTimeout + " notesRate=" + notesRate + " songRate=" + songRate);
      Resources.log(" recControl=" + recordingControl + " monitorMode=" + inputMonitorMode + " windFilterMode=" + windFilterMode + " songButtonMode=" + songButtonMode + " dualPressMode=" + dualPressMode);

      // True here means the state was read and setPrefs was handed to invokeLater.
      return true;
    }
    catch(AccessException e)
    {
      // An AccessException's own message is shown as is; this catch has to stay above the
      // Throwable one, since Java rejects a subclass catch that follows its superclass as
      // unreachable.
      String msg = e.getMessage();
      JOptionPane.showMessageDialog(this,
                                    msg,
                                    Resources.getInstance().getString("PrefsDialog.Error.Title"),
                                    JOptionPane.ERROR_MESSAGE,
                                    QuabevikUI.getErrorIcon());

      return false;
    }
    catch(Throwable t)
    {
      // Any other failure is logged with its stack trace and shown with the localized GetState
      // text instead of its own message.
      Resources.logStackTrace(t);

      String msg = Resources.getInstance().getString("PrefsDialog.Error.GetState");
      JOptionPane.showMessageDialog(this,
                                    msg,
                                    Resources.getInstance().getString("PrefsDialog.Error.Title"),
                                    JOptionPane.ERROR_MESSAGE,
                                    QuabevikUI.getErrorIcon());

      return false;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // helpers
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Disable all of the GUI elements for this prefs bean
   */
  @Override
  protected void disableAll()
  {
    // The base class switches off its own widgets first; the boxes below are this class's
    // additions, and windBox is a check box, so it is switched directly rather than through the
    // setEnabled helper. windBox must already exist, so initTabs has to run before this.
    super.disableAll();

    setEnabled(loopTimeoutBox, false);
    setEnabled(notesRateBox, false);
    setEnabled(songRateBox, false);
    setEnabled(inputMonitorBox, false);
    setEnabled(dualPressControlBox, false);
    windBox.setEnabled(false);
  }

  /**
   * Enable all GUI elements in this prefs bean
   */
  @Override
  protected void enableAll()
  {
    // Mirror of disableAll in the same order, with the same need for initTabs to have built the
    // widgets, since windBox is dereferenced directly.
    super.enableAll();

    setEnabled(loopTimeoutBox, true);
    setEnabled(notesRateBox, true);
    setEnabled(songRateBox, true);
    setEnabled(inputMonitorBox, true);
    setEnabled(dualPressControlBox, true);
    windBox.setEnabled(true);
  }

  /**
   * Set the GUI widgets to the given state
   * DO NOT CALL THIS METHOD DIRECTLY
   * @param s the state to use
   */
  public void setPrefs(StateHolder s)
  {
    // Each int is matched against a box's Selection values through the inherited setSelection
    // helper; loopDurationBox, inactivityTimeoutBox and songButtonControlBox are inherited fields
    // filled by builders outside this class's own panels.
    setSelection(loopDurationBox, s.loopDuration);
    setSelection(loopTimeoutBox, s.loopTimeout);
    setSelection(inactivityTimeoutBox, s.inactivityTimeout);
    setSelection(notesRateBox, s.notesRate);
    setSelection(songRateBox, s.songRate);
    setSelection(inputMonitorBox, s.inputMonitorMode);
    // Only exactly 1 checks the box; e.g. 0 or 2 both leave it unchecked, and saveState would then
    // write 0.
    windBox.setSelected(s.windFilterMode == 1);
    setSelection(songButtonControlBox, s.songButtonMode);
    setSelection(dualPressControlBox, s.dualPressMode);
  }

  /**
   * Save this prefs state through the quabevik data model
   */
  @Override
  public void saveState()
  {
    // Every cast assumes the box holds Selection items and has one selected; intValue is the
    // number fixed when the box was built, e.g. choosing the fourth loop timeout entry yields 30.
    int loopDuration = ((Selection) loopDurationBox.getSelectedItem()).intValue;
    int loopTimeout = ((Selection) loopTimeoutBox.getSelectedItem()).intValue;
    int inactivityTimeout = ((Selection) inactivityTimeoutBox.getSelectedItem()).intValue;
    int notesRate = ((Selection) notesRateBox.getSelectedItem()).intValue;
    int songRate = ((Selection) songRateBox.getSelectedItem()).intValue;
    // Recording control is not read from any widget; 0 is the value sent to the model on every
    // save.
    int recordingControl = 0;
    int inputMonitorMode = ((Selection) inputMonitorBox.getSelectedItem()).intValue;
    // Encodes the check box as 1 or 0, the values setPrefs tests for.
    int windFilterMode = windBox.isSelected() ? 0x01 : 0x00;
    int songButtonMode = ((Selection) songButtonControlBox.getSelectedItem()).intValue;
    int dualPressMode = ((Selection) dualPressControlBox.getSelectedItem()).intValue;

    Resources.log("saved state ld=" + loopDuration + " lt=" + loopTimeout + " it=" + inactivityTimeout + " notesRate=" + notesRate + " songRate=" + songRate);
    Resources.log(" recControl=" + recordingControl + " monitorMode=" + inputMonitorMode + " windFilterMode=" + windFilterMode + " songButtonMode=" + songButtonMode + " dualPressMode=" + dualPressMode);

    try
    {
      // All ten values go in one call, in the same order as StateHolder's fields; only
      // UpdateException is caught, so any other runtime exception reaches the caller.
      QuabevikUI.getModel().setQuabevik1Prefs(loopDuration,
                                       		  loopTimeout,
                                       		  inactivityTimeout,
                                       		  notesRate,
                                       		  songRate,
                                       		  recordingControl,
                                       		  inputMonitorMode,
                                       		  windFilterMode,
                                       		  songButtonMode,
                                       		  dualPressMode);
    }
    catch(UpdateException e)
    {
      // saveState returns nothing, so this dialog is the only sign of a failed save; callers
      // cannot tell from the method whether it took effect.
      String msg = e.getMessage();
      JOptionPane.showMessageDialog(this,
                                    msg,
                                    Resources.getInstance().getString("PrefsDialog.Error.Title"),
                                    JOptionPane.ERROR_MESSAGE,
                                    QuabevikUI.getErrorIcon());
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // initializers
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Initialize the various JTabbedPane tabs
   * @param tabbedPane the tab pane we are working with
   */
  @Override
  protected void initTabs(JTabbedPane tabbedPane)
  {
    // The panel builders run here, so this is where loopTimeoutBox, notesRateBox, songRateBox,
    // inputMonitorBox, dualPressControlBox and windBox get assigned.
    tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.LoopTab.Title"),
                      new ImageIcon(Resources.getResource("images/loop.gif")),
                      initLoopPanel(),
                      Resources.getInstance().getString("PrefsDialog.LoopTab.TooltipText"));

    tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.PowerTab.Title"),
			          new ImageIcon(Resources.getResource("images/power2.gif")),
			          initPowerPanel(),
			          Resources.getInstance().getString("PrefsDialog.PowerTab.TooltipText"));

    tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.ButtonsTab.Title"),
			          new ImageIcon(Resources.getResource("images/button.gif")),
			          initButtonsPanel(),
			          Resources.getInstance().getString("PrefsDialog.ButtonsTab.TooltipText"));

    tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.OptionsTab.Title"),
			          new ImageIcon(Resources.getResource("images/songNote.gif")),
			          initOptionsPanel(),
			          Resources.getInstance().getString("PrefsDialog.OptionsTab.TooltipText"));

    // Indices 0 to 3 follow the addTab order above, Loop, Power, Buttons, Options; adding or
    // reordering a tab means updating these indices as well.
    tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
    tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
    tabbedPane.setBackgroundAt(2, Colors.LIGHT_GREY);
    tabbedPane.setBackgroundAt(3, Colors.LIGHT_GREY);
  }

  /**
   * Build the Loop Records panel
   * @return JPanel for loop records
   */
  protected JPanel initLoopPanel()
  {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    p.setLayout(layout);

    // Each setting takes a header and its box on one row, then a description spanning two cells on
    // the next row; the clear panel added last is given weight 1 both ways with BOTH fill.
    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.LoopTab.Duration.Title")), 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    add(p, getLoopDurationComboBox(), 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.LoopTab.Duration.Text"), 0, 1, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,       layout, constraints);

    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.LoopTab.Timeout.Title")), 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    // Calling this builder is what assigns loopTimeoutBox, which saveState and the enable methods
    // read.
    add(p, getLoopTimeoutComboBox(), 1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.LoopTab.Timeout.Text"), 0, 3, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    add(p, getClearPanel(), 0, 4, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,   layout, constraints);

    return p;
  }

  /**
   * Build the Loop Timeout combo box
   * @return JComboBox for loop timeout
   */
  protected JComboBox getLoopTimeoutComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    // The resource string is split on commas and entry i labels the i-th Selection; the numbers
    // themselves are fixed here, not read from the resource.
    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.LoopTab.Timeout.Options"), ",");

    // timeout in seconds, 0 for the last option
    cb.addItem(new Selection(5,  getOption(options, 0)));
    cb.addItem(new Selection(10, getOption(options, 1)));
    cb.addItem(new Selection(15, getOption(options, 2)));
    cb.addItem(new Selection(30, getOption(options, 3)));
    cb.addItem(new Selection(60, getOption(options, 4)));
    cb.addItem(new Selection(0,  getOption(options, 5)));

    // Later code reaches the box only through this field, so each call to this builder replaces
    // the box that was stored before.
    loopTimeoutBox = cb;

    return cb;
  }

  /**
   * Build the silence/power tab
   * @return JPanel for the tab
   */
  @Override
  protected JPanel initPowerPanel()
  {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    p.setLayout(layout);

    // Same layout pattern as the loop tab, except the description row is added with a weight of 0
    // where the loop tab passes 1.
    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.PowerTab.Inactivity.Title")), 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,   layout, constraints);
    add(p, getInactivityComboBox(), 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.PowerTab.Inactivity.Text"), 0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,       layout, constraints);

    add(p, getClearPanel(), 0, 2, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,   layout, constraints);

    return p;
  }

  /**
   * Build the compression panel
   * @return JPanel for song/note compression
   */
  protected JPanel initOptionsPanel()
  {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    p.setLayout(layout);

    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.OptionsTab.CompressionRate.Notes.Title")), 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    // Both compression boxes share the single description placed on row 2.
    add(p, getNotesCompressionRateComboBox(), 1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.OptionsTab.CompressionRate.Song.Title")), 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    // songRateBox comes from the inherited getCompressionRateComboBox with the song options key
    // and is assigned inline here rather than inside a builder.
    add(p, songRateBox = getCompressionRateComboBox("PrefsDialog.OptionsTab.CompressionRate.Song.Options"), 1, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);

    add(p, getDescriptionPanel("PrefsDialog.OptionsTab.CompressionRate.Text"), 0, 2, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,       layout, constraints);

    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.OptionsTab.InputMonitor.Title")), 0,  3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    add(p, getInputMonitorComboBox(), 1, 3, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.OptionsTab.InputMonitor.Text"), 0, 4, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // windBox is assigned inline the same way; its label key sits under ButtonsTab even though the
    // box is placed on this tab.
    add(p, windBox = getCheckBox(Resources.getInstance().getString("PrefsDialog.ButtonsTab.WindFilter.Title")), 0,  5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);

    add(p, getClearPanel(), 0, 7, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,   layout, constraints);

    return p;
  }

  /**
   * Build the Buttons panel
   * @return JPanel for buttons
   */
  protected JPanel initButtonsPanel()
  {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    p.setLayout(layout);

    // Rows in this tab start at 2; getSongButtonControlComboBox also sets the inherited
    // songButtonControlBox field that setPrefs and saveState use.
    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.OptionsTab.SongButtonControl.Title")), 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    add(p, getSongButtonControlComboBox(), 1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.OptionsTab.SongButtonControl.Text"), 0, 3, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,       layout, constraints);

    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.OptionsTab.DualPressControl.Title")), 0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,           layout, constraints);
    add(p, getDualPressControlComboBox(), 1, 4, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.OptionsTab.DualPressControl.Text"), 0, 5, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,       layout, constraints);

    add(p, getClearPanel(), 0, 6, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,   layout, constraints);

    return p;
  }

  /**
   * Build the combo box for Dual Press Control mode
   * @return JComboBox for dual press mode selection
   */
  protected JComboBox getDualPressControlComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.DualPressControl.Options"), ",");

    // Entry order fixes the mapping: the first label saves 0 and the second saves 1, the two
    // values setPrefs matches against.
    cb.addItem(new Selection(0, getOption(options, 0)));
    cb.addItem(new Selection(1, getOption(options, 1)));

    dualPressControlBox = cb;

    return cb;
  }

  /**
   * Build the combo box for Song Button Control mode
   * @return JComboBox for song button mode selection
   */
  protected JComboBox getSongButtonControlComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.SongButtonControl.Options"), ",");

    // Same two-value mapping, 0 then 1, for the song button mode stored in songButtonControlBox.
    cb.addItem(new Selection(0, getOption(options, 0)));
    cb.addItem(new Selection(1, getOption(options, 1)));

    songButtonControlBox = cb;

    return cb;
  }

  /**
   * Build the combo box for Note Compression Rate
   * @return JComboBox for note rate selection
   */
  protected JComboBox getNotesCompressionRateComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.CompressionRate.Notes.Options"), ",");

    // Values 1 to 8 sit against labels 0 to 7, so a saved rate is always one more than its label
    // index; e.g. the default 3 is the third label.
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

  /**
   * Build the combo box for Song Compression Rate
   * @return JComboBox for song rate selection
   */
  protected JComboBox getSongCompressionRateComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.CompressionRate.Song.Options"), ",");

    // Values 5 to 14 sit against labels 0 to 9, an offset of 5; e.g. choosing the seventh label
    // saves 11.
    cb.addItem(new Selection(5,  getOption(options, 0)));
    cb.addItem(new Selection(6,  getOption(options, 1)));
    cb.addItem(new Selection(7,  getOption(options, 2)));
    cb.addItem(new Selection(8,  getOption(options, 3)));
    cb.addItem(new Selection(9,  getOption(options, 4)));
    cb.addItem(new Selection(10, getOption(options, 5)));
    cb.addItem(new Selection(11, getOption(options, 6)));
    cb.addItem(new Selection(12, getOption(options, 7)));
    cb.addItem(new Selection(13, getOption(options, 8)));
    cb.addItem(new Selection(14, getOption(options, 9)));

    // This writes the same songRateBox field that initOptionsPanel assigns inline, so whichever
    // runs last decides which box setPrefs and saveState use.
    songRateBox = cb;

    return songRateBox;
  }

  /**
   * Build the combo box for Recording Control mode
   * @return JComboBox for recording control selection
   */
  @Override
  protected JComboBox getRecordingControlComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.RecordingControl.Options"), ",");

    // Sets the base class's recordingControlBox with the values 0 and 1; saveState here sends a
    // fixed 0 and does not read this box.
    cb.addItem(new Selection(0, getOption(options, 0)));
    cb.addItem(new Selection(1, getOption(options, 1)));

    recordingControlBox = cb;

    return cb;
  }

  /**
   * Build combo box for Input Monitor
   * @return JComboBox for monitor selection
   */
  protected JComboBox getInputMonitorComboBox()
  {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.InputMonitor.Options"), ",");

    // Two fixed values, 0 and 1, which saveState reads back as the input monitor mode and setPrefs
    // matches when loading.
    cb.addItem(new Selection(0, getOption(options, 0)));
    cb.addItem(new Selection(1, getOption(options, 1)));

    inputMonitorBox = cb;

    return cb;
  }
}
