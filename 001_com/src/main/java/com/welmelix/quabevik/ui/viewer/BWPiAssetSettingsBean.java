/*
 * Provides a wizard step where the user picks an enabled data source and ticks a checkbox to run a
 * background species export, with progress shown as the export reports back. Components exist only
 * once an install path is known, either from the constructor or a later preProcess call. init
 * builds the grid, then loadPrefs reads the stored preferences and fills the data-source combo
 * once. Ticking the box calls run on a new thread, which hands the chosen source id and this
 * panel, as export listener, to the asset factory. The listener methods update the shared
 * counters, bar and label, and postProcess writes the checkbox and source back to UI properties.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.Invocation;
import com.welmelix.quabevik.util.StringUtil;
import com.welmelix.quabevik.util.bwpi.BWPiAssetFactory;
import com.welmelix.quabevik.util.bwpi.BWPiExportListener;
import com.welmelix.quabevik.util.bwpi.CrexDataSource;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class BWPiAssetSettingsBean extends JPanel implements BWPiExportListener, Runnable, BWPiWizardPanel
{
  // styles
  protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);
  protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
  protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

  // utils
  protected JCheckBox synchBox;
  /**
   * These component fields are assigned as side effects of the factory methods called from
   * initBWPiPanel, so they stay null until init has run.
   */
  protected JProgressBar progressBar;
  protected JLabel progressLabel;
  protected JComboBox dataSourceBox;
  /**
   * Count of species reported since exportStarted; progressMax is the divisor for the percentage
   * and stays 100 until speciesCount supplies a total.
   */
  protected int progressCount = 0;
  protected int progressMax = 100;
  /**
   * Cached from preferences by loadPrefs; savePrefs reads the checkbox instead of this field.
   */
  protected boolean synchAnnotations;
  /**
   * Set only at the end of init and checked by preProcess, so the panel is built at most once
   * through that path.
   */
  protected boolean initialized = false;

  /**
   * With no install path the panel stays empty, and preProcess retries the build each time the
   * step is shown.
   */
  public BWPiAssetSettingsBean()
  {
    if (CrexProperties.getInstance().getInstallPath() != null)
    {
      init();
    }
  }

  /**
   * Only saves preferences; it never throws the veto, so leaving this step is never blocked.
   */
  public void postProcess() throws BWPiWizardNavigationVeto
  {
    savePrefs();
  }

  public void setCallback(Invocation callback)
  {
  }

  public void preProcess()
  {
    // re-check every time they load the tab
    if (!initialized && CrexProperties.getInstance().getInstallPath() != null)
    {
      init();
    }
  }

  /**
   * This also overrides Component.isEnabled, so the panel reports itself enabled from the install
   * path regardless of setEnabled.
   */
  public boolean isEnabled()
  {
    return CrexProperties.getInstance().getInstallPath() != null;
  }

  protected void startExport()
  {
    // Each call with the box ticked starts a fresh thread running run; nothing here checks whether
    // an earlier export is still going.
    if(synchBox.isSelected()) {
       Thread t = new Thread(this);
       t.start();
    }
  }
 
  public void run() {
     try
     {
       setCursor(new Cursor(Cursor.WAIT_CURSOR));
       // With an empty combo the id falls back to the stored BWPiDataSourceId preference,
       // defaulting to "user", the same rule savePrefs uses.
       Object selected = dataSourceBox.getSelectedItem();
       String dataSourceId = selected != null ? ((Selection) selected).stringValue :
         Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
       // This panel is passed as the export listener, so progress reported by the factory comes
       // back through the listener methods below on this worker thread.
       BWPiAssetFactory.getInstance().reinitSpeciesHtml(dataSourceId, QuabevikUI.getModel(), this);
     }
     catch (final Exception e)
     {
       // Any failure is logged and ends the run; the finally block still restores the cursor on
       // this path.
       Resources.logStackTrace(e);
       return;
     }
     finally
     {
       setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     }
  }
  
  protected void showError(String msg)
  {
    QuabevikUI.showError(this, msg, Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Title"));
  }

  // BWPiExportListener methods
  public void exportStarted()
  {
    Resources.log("Export started");
    // Resetting both the bar and the counter lets a repeated export start again from zero.
    progressBar.setValue(0);
    progressLabel.setText(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.ProgressStarting"));
    progressCount = 0;
  }

  public void speciesCount(int count)
  {
    Resources.log("Species count " + count);
    // Replaces the default divisor of 100 that speciesExported uses.
    progressMax = count;
  }

  public void speciesExported(String name)
  {
    progressCount++;
    // Multiplying by 100.0 first keeps the division in floating point: 3 exported of 12 gives
    // 300.0 / 12 = 25.0, rounded to 25, where integer division would give 0.
    progressBar.setValue((int) Math.round(100.0 * progressCount / progressMax));
    progressLabel.setText(getProgressMessage(name));
  }

  public void exportComplete()
  {
    Resources.log("Export complete");
    // Forces the bar to full whatever the last computed percentage was.
    progressBar.setValue(100);
    progressLabel.setText(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.ProgressComplete"));
  }

  protected String getProgressMessage(String name)
  {
    String des = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Progressing");
    Object[] args = new Object[1];
    args[0] = name;
    // The species name fills argument {0} of the localized pattern.
    String msg = MessageFormat.format(des, args);
    return msg;
  }

  protected void setSelection(JComboBox cb, String val)
  {
    // Without a match the first item is selected; for an empty combo the index becomes -1, which
    // clears the selection.
    int selection = 0;

    for (int i = 0; i < cb.getItemCount(); i++)
    {
      // Every item must be a Selection built with a string value, since stringValue is
      // dereferenced for the comparison.
      BWPiAssetSettingsBean.Selection s = (BWPiAssetSettingsBean.Selection) cb.getItemAt(i);

      if (s.stringValue.equals(val))
      {
        selection = i;
        break;
      }
    }
    cb.setSelectedIndex(cb.getItemCount() > 0 ? selection : -1);
  }

  protected void setSelection(JComboBox cb, int val)
  {
    // Same search by intValue; with no match the first item is selected, and unlike the string
    // version there is no empty-combo case.
    int selection = 0;

    for (int i = 0; i < cb.getItemCount(); i++)
    {
      BWPiAssetSettingsBean.Selection s = (BWPiAssetSettingsBean.Selection) cb.getItemAt(i);

      if (s.intValue == val)
      {
        selection = i;
        break;
      }
    }
    cb.setSelectedIndex(selection);
  }

  protected String getOption(String key, int index)
  {
    // The resource string is split on commas via StringUtil.toArray and the index is looked up in
    // the result.
    String[] options = StringUtil.toArray(Resources.getInstance().getString(key), ",");

    return getOption(options, index);
  }

  protected String getOption(String[] options, int index)
  {
    // Out-of-range indexes yield null rather than throwing: for options {"a","b"}, index 1 gives
    // "b", while 2 or -1 give null.
    if (index >= 0 && index < options.length)
    {
      return options[index];
    }
    return null;
  }

  protected void init()
  {
    // initBWPiPanel must run before loadPrefs, because initComponents uses the checkbox, label and
    // combo that the panel build creates.
    setOpaque(false);
    setLayout(new BorderLayout());
    add(initBWPiPanel(), BorderLayout.CENTER);
    loadPrefs();
    initialized = true;
  }

  public void reset()
  {
    // Re-applies the checkbox, but the combo selection is not re-read here, since initDataSources
    // only fills and selects when the combo is empty.
    loadPrefs();
  }

  public void loadPrefs()
  {
    // make sure the crex properties are loaded
    CrexProperties.getInstance();

    // get boolean values
    synchAnnotations = Resources.getInstance().isSet("BWPiSynchAnnotations", false);

    // get datasource
    String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");

    // dataSourceId is only logged downstream; initDataSources reads the preference again itself to
    // choose the selected entry.
    initComponents(synchAnnotations, dataSourceId);
  }

  protected void initComponents(boolean synchAnnotations, String dataSourceId)
  {
    Resources.log("BWPiPrefs loading synchAnnotations=" + synchAnnotations + " dataSourceId=" + dataSourceId);
    synchBox.setSelected(synchAnnotations);
    progressLabel.setText("");
    initDataSources();
  }

  protected void initDataSources()
  {
    // The combo is filled only once; later calls keep the existing items and whatever the user
    // selected.
    if (dataSourceBox.getItemCount() == 0)
    {
      CrexProperties crex = CrexProperties.getInstance();
      CrexDataSource[] sources = crex.getDataSources();

      for (int i = 0; i < sources.length; i++)
      {
        CrexDataSource ds = sources[i];

        // Disabled sources are skipped, so the combo can end up empty, in which case setSelection
        // clears the selection.
        if (ds.isEnabled())
        {
          dataSourceBox.addItem(new Selection(ds.getId(), ds.getName()));
        }
      }

      String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");

      setSelection(dataSourceBox, dataSourceId);
    }
  }

  public void savePrefs()
  {
    // save checkbox values
    boolean synchAnnotations = synchBox.isSelected();

    // save combo values
    Object selected = dataSourceBox.getSelectedItem();
    // With nothing selected the stored id is written back unchanged, so an empty list never
    // overwrites the saved source.
    String dataSourceId = selected != null ? ((Selection) selected).stringValue :
      Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");

    Resources.log("BWPiPrefs saving synchAnnotations=" + synchAnnotations + " dataSourceId=" + dataSourceId);
    Resources.getInstance().setUIProperty("BWPiSynchAnnotations", String.valueOf(synchAnnotations), false);
    Resources.getInstance().setUIProperty("BWPiDataSourceId", dataSourceId, false);
  }

  protected JPanel initBWPiPanel()
  {
    // The cells occupy rows 4 to 9 in two columns; GridBagLayout gives unused rows no height, so
    // starting at 4 leaves no gap.
    JPanel p = new JPanel();
    p.setOpaque(false);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    p.setLayout(layout);

    // data sources label
    add(p,getHeaderLabel(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.DataSources.Title")),
        0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);

    // combo
    add(p, getDataSourceBox(), 1, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // description
    add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.DataSources.Text"), 0, 5, 2, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // enable synchronization checkbox
    add(p, getSynchCheckBox(
        Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.EnableSynch.Title")),
        0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);

    // enable synchronization description
    add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.EnableSynch.Text"), 0, 7, 2, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // progress bar label
    add(p, getHeaderLabel(
        Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.EnableSynch.ProgressBarLabel")),
        0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
    add(p, getProgressPanel(), 1, 8, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

    // clear
    add(p, getClearPanel(), 0, 9, 2, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);

    // The clear panel in row 9 is the only cell with weighty 1.0 and BOTH fill, so it takes all
    // spare height and keeps the rows above packed at the top.
    return p;
  }

  protected JComboBox getDataSourceBox()
  {
    // datasources in combo box
    JComboBox cb = new JComboBox();
    cb.setFont(FONT);
    dataSourceBox = cb;
    return cb;
  }

  protected JPanel getProgressPanel()
  {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new GridLayout(2, 1, 1, 1));
    p.add(getProgressBar());
    p.add(getProgressLabel());
    return p;
  }

  protected JProgressBar getProgressBar()
  {
    // The first argument is SwingConstants.HORIZONTAL (0), and the 0 to 100 range is why
    // speciesExported sets percentages.
    JProgressBar jp = new JProgressBar(0, 0, 100);
    jp.setValue(0);

    jp.setBackground(Colors.FAINT_BLUE);
    progressBar = jp;
    return jp;
  }
  
  protected JCheckBox getSynchCheckBox(String label)
  {
    JCheckBox cb = new JCheckBox(label);
    cb.setFont(HEADER_FONT);
    cb.setForeground(Colors.DGREY);
    cb.setOpaque(false);
    // Only a tick starts an export; unticking does nothing to an export already running.
    cb.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {     
        if (synchBox != null && synchBox.isSelected())
           startExport();
      }
    });
    synchBox = cb;
    return cb;
  }

  protected JLabel getProgressLabel()
  {
    JLabel l = new JLabel("");
    l.setForeground(Colors.MGREY);
    l.setFont(FONT);
    progressLabel = l;
    return l;
  }

  /**
   * The constraints object is shared by every call, so each field used is overwritten here;
   * GridBagLayout.setConstraints stores a copy, so later reuse does not affect components already
   * added.
   */
  protected void add(JPanel container, JComponent c, int x, int y, int colspan, int rowspan,
                     double wtx, double wty, int anchor, int fill, GridBagLayout layout,
                     GridBagConstraints constraints)
  {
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

  protected JLabel getHeaderLabel(String s)
  {
    JLabel l = new JLabel(s);
    l.setFont(HEADER_FONT);
    l.setForeground(Colors.DGREY);
    return l;
  }

  protected JLabel getLabel(String s)
  {
    JLabel l = new JLabel(s);
    l.setFont(FONT);
    return l;
  }

  protected JPanel getClearPanel()
  {
    JPanel p = new JPanel();
    p.setOpaque(false);
    return p;
  }

  protected JPanel getDescriptionPanel(String key)
  {
    String msg = Resources.getInstance().getString(key);
    JPanel p = AwtUtil.getTextPanel(msg, 80, 0, 11, Colors.DARK_BLUE_GREY);
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));

    p.setFont(FONT);
    return p;
  }

  /**
   * Holds either an int key or a string key plus display text, which toString supplies to the
   * combo renderer.
   */
  protected class Selection
  {
    public int intValue;
    public String stringValue;
    public String text;

    public Selection(int intValue, String text)
    {
      this.intValue = intValue;
      this.text = text;
    }

    public Selection(String stringValue, String text)
    {
      this.stringValue = stringValue;
      this.text = text;
    }

    public String toString()
    {
      return text;
    }

    /**
     * Compares by stringValue when this item has one, otherwise by intValue; the argument must be
     * a Selection, since it is cast without a check.
     */
    public boolean equals(Object o)
    {
      Selection s = (Selection) o;

      if (stringValue == null)
      {
        return s.intValue == intValue;
      }
      else
      {
        return s.stringValue.equals(stringValue);
      }
    }
  }
}
