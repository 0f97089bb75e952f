/*
 * Abstract base for a tabbed preferences panel that builds shared Swing pieces (an intro text
 * panel, the tab container, a power panel, and combo boxes of value/label Selection items) and
 * leaves tab contents, loading and saving to subclasses. Combo box labels come from
 * comma-separated resource strings, and each label is paired with a fixed numeric value chosen
 * here. reset runs the subclass's loadState on a new thread while the panel is disabled and shows
 * a wait cursor. The controls are re-enabled only when loading succeeds, and an optional listener
 * is told the outcome.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public abstract class RBPropertiesBean extends TabbedPropertiesBean {

  //the preferences we need to change should anything be modified here
  protected QuabevikPrefsListener listener;

  //Loop combo boxes
  protected JComboBox<Selection> loopDurationBox;

  //Power combo boxes
  protected JComboBox<Selection> inactivityTimeoutBox;

  //Options combo boxes
  protected JComboBox<Selection> songButtonControlBox;
  protected JComboBox<Selection> recordingControlBox;


  /**
   * Leaves listener null, so reset loads state without notifying anyone.
   */
  public RBPropertiesBean() {
    this(null);
  }

  protected RBPropertiesBean(QuabevikPrefsListener listener) {
    this.listener = listener;
  }

  /**
   * Lets the anonymous Runnable in reset hand this bean to resetCursor, because inside the
   * Runnable plain this means the Runnable.
   */
  public RBPropertiesBean getThis() {
    return this;
  }

  /**
   * Disabling happens on the calling thread before the worker starts, so the user cannot edit
   * values while loadState replaces them.
   */
  public void reset() {
    QuabevikUI.getView().setWaitCursor(this);
    disableAll();

    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          // The single boolean drives both re-enabling the controls and what the listener
          // receives, so a failed load leaves the boxes disabled.
          boolean loadedState = loadState();

          if (loadedState) {
            enableAll();
          }

          if (listener != null) {
            listener.loadedState(loadedState);
          }
        } finally {
          QuabevikUI.getView().resetCursor(getThis());
        }
      }
    });

    t.start();
  }
  
  /**
   * Empty hook; subclasses may override it.
   */
  public void loadPrefs() { }
  
  public abstract boolean loadState();

  /**
   * Covers only the boxes that the factory methods store in fields; enableAll mirrors the same
   * set.
   */
  protected void disableAll() {
    setEnabled(loopDurationBox, false);
    setEnabled(inactivityTimeoutBox, false);
    setEnabled(songButtonControlBox, false);
  }

  protected void enableAll() {
    setEnabled(loopDurationBox, true);
    setEnabled(inactivityTimeoutBox, true);
    setEnabled(songButtonControlBox, true);
  }

  public abstract void saveState();

  protected JPanel initLabel() {
    String msg = Resources.getInstance().getString("PrefsDialog.Quabevik.Message.Text");
    JPanel p = AwtUtil.getTextPanel(msg, 70);
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    return p;
  }

  protected JPanel initTabs() {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    p.setLayout(new BorderLayout());

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.setFont(FONT);
    // Calls the abstract overload to fill the tabs before the pane is placed in the centre of the
    // padded panel.
    initTabs(tabbedPane);
    p.add(tabbedPane, "Center");

    return p;
  }

  protected abstract void initTabs(JTabbedPane tabs);

  /*Loop combo box*/

  protected JComboBox<Selection> getLoopDurationComboBox() {
    JComboBox<Selection> cb = new JComboBox<Selection>();
    cb.setFont(FONT);
    // Label i of the resource list pairs with value i of the fixed sequence 0, 2, 4, 6, 8, so the
    // third label is shown for value 4.
    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.LoopTab.Duration.Options"), ",");
    cb.addItem(new Selection(0, getOption(options, 0)));
    cb.addItem(new Selection(2, getOption(options, 1)));
    cb.addItem(new Selection(4, getOption(options, 2)));
    cb.addItem(new Selection(6, getOption(options, 3)));
    cb.addItem(new Selection(8, getOption(options, 4)));
    loopDurationBox = cb;
    return cb;
  }

  /*Power Panel*/

  protected JPanel initPowerPanel() {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    p.setLayout(layout);

    // Row 0 holds the header and the combo box; the combo box's weightx of 1.0 gives its cell the
    // spare width and the EAST anchor pins it right. Row 1 spans both columns with the
    // description, and row 2's clear panel has weighty 1.0, so it soaks up extra height and keeps
    // the rows above at the top.
    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.PowerTab.Inactivity.Title")), 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getInactivityComboBox(), 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.PowerTab.Inactivity.Text"), 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getClearPanel(), 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);

    return p;
  }

  /*Inactivity combo box*/

  protected JComboBox<Selection> getInactivityComboBox() {
    JComboBox<Selection> cb = new JComboBox<Selection>();
    cb.setFont(FONT);
    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.PowerTab.Inactivity.Options"), ",");
    cb.addItem(new Selection(15, getOption(options, 0)));
    cb.addItem(new Selection(30, getOption(options, 1)));
    cb.addItem(new Selection(45, getOption(options, 2)));
    cb.addItem(new Selection(60, getOption(options, 3)));
    cb.addItem(new Selection(90, getOption(options, 4)));
    // Value 0 is listed last, after 90, and is paired with the sixth label.
    cb.addItem(new Selection(0, getOption(options, 5)));
    inactivityTimeoutBox = cb;
    return cb;
  }

  /* UI Components */

  protected JCheckBox getCheckBox(String label) {
    JCheckBox cb = new JCheckBox(label);
    cb.setFont(HEADER_FONT);
    cb.setForeground(Colors.DGREY);
    cb.setOpaque(false);
    return cb;
  }

  /**
   * The caller supplies the resource key, so different label sets share the values 5 through 14 in
   * order; this box is not kept in a field.
   */
  protected JComboBox<Selection> getCompressionRateComboBox(String resource) {
    JComboBox<Selection> cb = new JComboBox<Selection>();
    cb.setFont(FONT);
    String[] options = StringUtil.toArray(Resources.getInstance().getString(resource), ",");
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
    return cb;
  }

  /**
   * Two entries, values 0 and 1, taken from the first two labels.
   */
  protected JComboBox<Selection> getRecordingControlComboBox() {
    JComboBox<Selection> cb = new JComboBox<Selection>();
    cb.setFont(FONT);
    String[] options = StringUtil.toArray(Resources.getInstance().getString("PrefsDialog.OptionsTab.RecordingControl.Options"), ",");
    cb.addItem(new Selection(0, getOption(options, 0)));
    cb.addItem(new Selection(1, getOption(options, 1)));
    return cb;
  }

  /* Misc */

  protected void add(JPanel container, JComponent c, int x, int y, int colspan, int rowspan, double wtx, double wty, int anchor, int fill, GridBagLayout layout, GridBagConstraints constraints) {
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.gridwidth = colspan;
    constraints.gridheight = rowspan;
    constraints.weightx = wtx;
    constraints.weighty = wty;
    constraints.fill = fill;
    constraints.anchor = anchor;
    constraints.ipadx = 0;
    constraints.ipady = 0;
    constraints.insets = CELL_INSETS;
    layout.setConstraints(c, constraints);
    container.add(c);
  }

	/**
	 * Same header font and dark grey foreground as getCheckBox.
	 */
	protected JLabel getHeaderLabel(String s) {
    JLabel l = new JLabel(s);
    l.setFont(HEADER_FONT);
    l.setForeground(Colors.DGREY);	
    return l;
  }

	/**
	 * Uses the regular FONT and the default foreground.
	 */
	protected JLabel getLabel(String s) {
    JLabel l = new JLabel(s);
    l.setFont(FONT);
    return l;
  }
}
