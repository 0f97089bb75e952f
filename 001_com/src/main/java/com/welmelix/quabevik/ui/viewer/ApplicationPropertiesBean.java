/*
 * Loads application preferences from Resources into Swing controls on three tabs (Language,
 * Playback, General) and writes them back from those controls. The get* factories build each
 * control and also store it in a field. loadPrefs and savePrefs read those fields, so they depend
 * on the tabs having been built first. Each combo box stores a non-default choice as its option at
 * index 1. initComponents selects index 1 when the stored value is non-default, and savePrefs
 * turns index 1 back into that value and any other index into null. The replay delay is stored in
 * milliseconds but edited in whole seconds.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * ApplicationPropertiesBean manages user interface preferences for the application.
 */
public class ApplicationPropertiesBean extends TabbedPropertiesBean {

  /**
   * The ResourceBundle value written when the terminology box is at index 1; on load, only an
   * exact match selects index 1 again.
   */
  protected static final String BS = "BehavioralScienceResources";
  /**
   * Language id that stands for the default choice: loadPrefs falls back to it when Locale is
   * unset, and savePrefs stores null instead of it.
   */
  protected static final String DEFAULT = "$";

  /**
   * These fields stay null until the matching get* factory runs while the tab panels are built.
   */
  protected JComboBox languageComboBox;
  protected JComboBox clicksComboBox;
  protected JComboBox terminologyComboBox;
  protected JComboBox eraseComboBox;
  protected JTextField playbackField;
  protected JCheckBox betaBox;
  protected JCheckBox alertsBox;

  /**
   * Empty constructor.
   */
  public ApplicationPropertiesBean() {
  }

  /**
   * Discards unsaved edits by reading the stored values back into the controls.
   */
  @Override
  public void reset() {
    loadPrefs();
  }

  @Override
  public void loadPrefs() {
    String language = Resources.getInstance().getUIProperty("Locale", DEFAULT);
    boolean breakOnClick = Resources.getInstance().isSet("BreakOnClick");
    String terminology = Resources.getInstance().getUIProperty("ResourceBundle");
    // Integer division truncates, so a stored 2500 shows as 2 seconds; a missing value shows as 0.
    int replayDelaySecs = Resources.getInstance().getIntProperty("PlaybackDelayMillis", 0) / 1000;
    String eraseOnUpload = Resources.getInstance().getUIProperty("EraseOnUpload");
    // Alerts default to on and beta updates to off when the property was never written.
    boolean showAlerts = Resources.getInstance().isSet("ShowAlertsOnStartup", true);
    boolean useBeta = Resources.getInstance().isSet("UseBetaUpdates", false);

    initComponents(
        language, breakOnClick, terminology, replayDelaySecs, eraseOnUpload, showAlerts, useBeta);
  }


  /////////////////////////////////////////////////////////////////////////////
  // Protected Behavior
  //

  protected void initComponents(String language,
                                boolean breakOnClick,
                                String terminology,
                                int replaySecs,
                                String eraseOnUpload,
                                boolean showAlerts,
                                boolean useBeta) {

    Resources.log("ApplicationPrefs loading language=" + language
        + ", breakOnClick=" + breakOnClick
        + ", terminology=" + terminology
        + ", replay=" + replaySecs
        + ", eraseOnUpload=" + eraseOnUpload
        + ", showAlerts=" + showAlerts
        + ", useBeta=" + useBeta
    );

    // Only the non-default cases below change a combo selection; otherwise the box keeps its
    // current item, which is the first item on a freshly built box.
    setSelection(languageComboBox, language);

    if (breakOnClick) {
      // Option 1 is the entry savePrefs reads back as breakOnClick = true.
      setSelection(
          clicksComboBox, getOption("PrefsDialog.PlaybackTab.Clicks.Options", 1));

    }
    // The null check covers an unset ResourceBundle, which keeps the current terminology
    // selection.
    if (terminology != null && terminology.equals(BS)) {
      setSelection(
          terminologyComboBox, getOption("PrefsDialog.LanguageTab.Terminology.Options", 1));
    }
    playbackField.setText(String.valueOf(replaySecs));
    // The case-insensitive match also accepts a stored "FALSE"; null or any other value keeps the
    // current selection.
    if (eraseOnUpload != null && eraseOnUpload.equalsIgnoreCase("false")) {
      setSelection(
          eraseComboBox, getOption("PrefsDialog.PlaybackTab.EraseOnUpload.Options", 1));
    }

    alertsBox.setSelected(showAlerts);
    betaBox.setSelected(useBeta);
  }

  /**
   * Reads the UI components and then calls
   * {@link #savePrefs(String, boolean, String, int, String, boolean, boolean)}.
   */
  public void savePrefs() {
    // Language items are Selection objects whose stringValue is the id paired with the label in
    // getLanguageComboBox.
    String language = ((Selection) languageComboBox.getSelectedItem()).stringValue;
    boolean breakOnClick = (clicksComboBox.getSelectedIndex() == 1);
    String terminology = terminologyComboBox.getSelectedIndex() == 1 ? BS : null;
    // Empty or non-numeric text keeps 0. "3" becomes 3000. Negative numbers are accepted, and
    // entries above 2147483 seconds overflow int and wrap.
    int replayMillis = 0;
    try {
      replayMillis = Integer.parseInt(playbackField.getText()) * 1000;
    } catch (NumberFormatException nfe) {
    }
    // Mirrors the load rule: index 1 writes "false" and any other index writes null.
    String eraseOnUpload = eraseComboBox.getSelectedIndex() == 1 ? "false" : null;
    boolean showAlerts = alertsBox.isSelected();
    boolean useBeta = betaBox.isSelected();

    savePrefs(
        language, breakOnClick, terminology, replayMillis, eraseOnUpload, showAlerts, useBeta);
  }

  protected void savePrefs(String lang,
                           boolean breakOnClick,
                           String terminology,
                           int replayMillis,
                           String eraseOnUpload,
                           boolean showAlerts,
                           boolean useBeta) {

    Resources.log("ApplicationPrefs saving language=" + lang
        + ", breakOnClick=" + breakOnClick
        + ", terminology=" + terminology
        + ", replay=" + replayMillis
        + ", eraseOnUpload=" + eraseOnUpload
        + ", showAlerts=" + showAlerts
        + ", useBeta=" + useBeta
    );

    // Storing null for the default id makes loadPrefs fall back to DEFAULT next time.
    Resources.getInstance().setUIProperty("Locale", lang.equals(DEFAULT) ? null : lang, false);
    // Written as "true" or null, matching the isSet check in loadPrefs.
    Resources.getInstance().setUIProperty("BreakOnClick", breakOnClick ? "true" : null, false);
    Resources.getInstance().setUIProperty("ResourceBundle", terminology, false);
    Resources.getInstance().setUIProperty("EraseOnUpload", eraseOnUpload, false);
    // Both booleans are written as explicit strings in either state, so the loadPrefs defaults
    // apply only when these keys were never saved.
    Resources.getInstance().setUIProperty("ShowAlertsOnStartup", String.valueOf(showAlerts), false);
    Resources.getInstance().setUIProperty("UseBetaUpdates", String.valueOf(useBeta), false);

    // Only this final write passes true; the six writes above pass false.
    Resources.getInstance().setUIProperty("PlaybackDelayMillis", String.valueOf(replayMillis), true);
  }

  @Override
  protected JPanel initLabel() {
    String msg = Resources.getInstance().getString("PrefsDialog.Application.Message.Text");
    JPanel p = AwtUtil.getTextPanel(msg, 70);
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    return p;
  }

  @Override
  protected JPanel initTabs() {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    p.setLayout(new BorderLayout());

    JTabbedPane tabbedPane = new JTabbedPane();

    // The addTab order fixes the tab indices: Language is 0, Playback is 1 and General is 2.
    tabbedPane.addTab(
        Resources.getInstance().getString("PrefsDialog.LanguageTab.Title"),
        new ImageIcon(Resources.getResource("images/language.gif")),
        initLanguagePanel(),
        Resources.getInstance().getString("PrefsDialog.LanguageTab.TooltipText"));

    tabbedPane.addTab(
        Resources.getInstance().getString("PrefsDialog.PlaybackTab.Title"),
        new ImageIcon(Resources.getResource("images/play.gif")),
        initPlaybackPanel(),
        Resources.getInstance().getString("PrefsDialog.PlaybackTab.TooltipText"));

    tabbedPane.addTab(
        Resources.getInstance().getString("PrefsDialog.GeneralTab.Title"),
        new ImageIcon(Resources.getResource("images/tools.gif")),
        initGeneralPanel(),
        Resources.getInstance().getString("PrefsDialog.GeneralTab.TooltipText"));

    tabbedPane.setFont(FONT);
    // Only indices 0 and 1 get this background; the General tab at index 2 is left as is.
    tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
    tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
    p.add(tabbedPane, BorderLayout.CENTER);
    return p;
  }


  protected JPanel initLanguagePanel() {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    p.setLayout(layout);

    // Each setting takes two grid rows. The header sits in column 0 and the control in column 1,
    // anchored east. The description spans both columns on the next row. That is why row advances
    // by 2.
    int row = 0;
    add(p, getHeaderLabel(
            Resources.getInstance().getString("PrefsDialog.LanguageTab.Language.Title")), 0, row,
        1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(
        p, getLanguageComboBox(), 1, row, 1, 1, 1.0, 0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, layout, constraints);
    add(
        p, getDescriptionPanel("PrefsDialog.LanguageTab.Language.Text"), 0, row + 1, 2, 1,
        1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    row += 2;
    add(p,
        getHeaderLabel(
            Resources.getInstance().getString("PrefsDialog.LanguageTab.Terminology.Title")),
        0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getTerminologyComboBox(),
        1, row, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
        constraints);
    add(p, getDescriptionPanel("PrefsDialog.LanguageTab.Terminology.Text"),
        0, row + 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout,
        constraints);

    row += 2;
    // The last row is filled with a panel that stretches both ways under the settings.
    add(p, getClearPanel(),
        0, row, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout,
        constraints);
    return p;
  }

  protected JPanel initPlaybackPanel() {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    p.setLayout(layout);

    int row = 0;
    // Same two-row pattern as the Language tab, here for three settings: clicks, replay delay and
    // erase on upload.
    add(p, getHeaderLabel(Resources.getInstance().getString("PrefsDialog.PlaybackTab.Clicks.Title")),
        0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getClicksComboBox(),
        1, row, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
        constraints);
    add(p, getDescriptionPanel("PrefsDialog.PlaybackTab.Clicks.Text"),
        0, row + 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout,
        constraints);

    row += 2;
    add(p,
        getHeaderLabel(Resources.getInstance().getString("PrefsDialog.PlaybackTab.ReplayDelay.Title")),
        0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getPlaybackField(), 1, row, 1, 1, 1.0, 0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.PlaybackTab.ReplayDelay.Text"), 0, row + 1, 2, 1, 1.0,
        1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    row += 2;
    add(p,
        getHeaderLabel(Resources.getInstance().getString("PrefsDialog.PlaybackTab.EraseOnUpload.Title")),
        0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getEraseComboBox(),
        1, row, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, layout,
        constraints);
    add(p, getDescriptionPanel("PrefsDialog.PlaybackTab.EraseOnUpload.Text"), 0, row + 1, 2, 1,
        1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    row += 2;
    add(p, getClearPanel(), 0, row, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, layout, constraints);
    return p;
  }

  protected JPanel initGeneralPanel() {
    JPanel p = new JPanel();
    p.setBackground(Colors.FAINT_GREY);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    p.setLayout(layout);

    int row = 0;
    // The check box carries its own label, so this row has no separate header.
    add(p,
        getBetaCheckBox(Resources.getInstance().getString("PrefsDialog.GeneralTab.EnableBeta.Title")),
        0, row, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.GeneralTab.EnableBeta.Text"),
        0, row + 1, 2, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    row += 2;
    add(p, getAlertsCheckBox(Resources.getInstance().getString("PrefsDialog.GeneralTab.ShowAlerts.Title")),
        0, row, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getDescriptionPanel("PrefsDialog.GeneralTab.ShowAlerts.Text"),
        0, row + 1, 2, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    row += 2;
    // The same filler row closes the General tab.
    add(p, getClearPanel(), 0, row, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, layout, constraints);
    return p;
  }

  /**
   * Builds the language box with the display labels and a parallel list of ids. The ids list needs
   * at least as many entries as the options list; otherwise the loop throws
   * ArrayIndexOutOfBoundsException.
   */
  protected JComboBox getLanguageComboBox() {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(
        Resources.getInstance().getString("PrefsDialog.LanguageTab.Language.Options"), ",");
    String[] ids = StringUtil.toArray(
        Resources.getInstance().getString("PrefsDialog.LanguageTab.Language.Options.Ids"), ",");

    for (int i = 0; i < options.length; i++) {
      cb.addItem(new Selection(ids[i], options[i]));
    }
    languageComboBox = cb;
    return cb;
  }

  /**
   * Value and label are the same string here; savePrefs uses only the selected index of this box.
   */
  protected JComboBox getTerminologyComboBox() {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(
        Resources.getInstance().getString("PrefsDialog.LanguageTab.Terminology.Options"), ",");
    for (int i = 0; i < options.length; i++) {
      cb.addItem(new Selection(options[i], options[i]));
    }
    terminologyComboBox = cb;
    return cb;
  }

  /**
   * Same pattern as the terminology box; index 1 means break on click.
   */
  protected JComboBox getClicksComboBox() {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(
        Resources.getInstance().getString("PrefsDialog.PlaybackTab.Clicks.Options"), ",");
    for (int i = 0; i < options.length; i++) {
      cb.addItem(new Selection(options[i], options[i]));
    }
    clicksComboBox = cb;
    return cb;
  }

  /**
   * Same pattern; index 1 is saved as EraseOnUpload "false".
   */
  protected JComboBox getEraseComboBox() {
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);

    String[] options = StringUtil.toArray(
        Resources.getInstance().getString("PrefsDialog.PlaybackTab.EraseOnUpload.Options"), ",");
    for (int i = 0; i < options.length; i++) {
      cb.addItem(new Selection(options[i], options[i]));
    }
    eraseComboBox = cb;
    return cb;
  }

  /**
   * Creating the box also stores it in betaBox, which loadPrefs and savePrefs later read.
   */
  protected JCheckBox getBetaCheckBox(String label) {
    JCheckBox cb = new JCheckBox(label);
    cb.setFont(HEADER_FONT);
    cb.setForeground(Colors.DGREY);
    cb.setOpaque(false);

    betaBox = cb;
    return cb;
  }

  /**
   * Creating the box also stores it in alertsBox for loadPrefs and savePrefs.
   */
  protected JCheckBox getAlertsCheckBox(String label) {
    JCheckBox cb = new JCheckBox(label);
    cb.setFont(HEADER_FONT);
    cb.setForeground(Colors.DGREY);
    cb.setOpaque(false);

    alertsBox = cb;
    return cb;
  }

  /**
   * Returns a wrapper panel holding the five-column text field and its unit label. Only the field
   * itself is kept in playbackField.
   */
  protected JPanel getPlaybackField() {
    JTextField tf = new JTextField(5);
    tf.setFont(FONT);
    playbackField = tf;

    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 1));
    p.add(tf);
    p.add(getLabel(Resources.getInstance().getString("PrefsDialog.PlaybackTab.ReplayDelay.Unit")));
    return p;
  }

}
