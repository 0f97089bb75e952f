/*
 * Builds a preferences panel with one tab for the BWPi plugin: an enable box, an install directory
 * chooser, a data source list, an auto-synch box and a progress bar with a label. Loading and
 * saving map these widgets to UI properties held by Resources. Ticking the enable box runs checks
 * on the install, then turns the plugin's menu items and model support on. Ticking the synch box
 * starts a species export on a background thread, and this panel, as the export listener, moves
 * the progress bar from the callbacks. The widget factories assign the fields that every other
 * method uses, so init must build the widgets before loading prefs.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.bwpi.BWPiAssetFactory;
import com.welmelix.quabevik.util.bwpi.BWPiExportListener;
import com.welmelix.quabevik.util.bwpi.BWPiModelListener;
import com.welmelix.quabevik.util.bwpi.CrexDataSource;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Acts both as the export listener passed to the asset factory and as the Runnable that the export
 * thread executes.
 */
public class PluginPropertiesBean extends TabbedPropertiesBean implements BWPiExportListener, Runnable {
    
    /**
     * Each widget field is null until its factory method (getSynchCheckBox, getDataSourceBox and
     * so on) runs during init.
     */
    protected JCheckBox synchBox;
    protected JCheckBox enableBox;
    protected JTextField installField;
    protected JProgressBar progressBar;
    protected JLabel progressLabel;
    protected JButton chooserButton;
    protected JComboBox dataSourceBox;
    /**
     * progressCount counts speciesExported calls in the current export, and progressMax is the
     * divisor for the percentage; it stays 100 until speciesCount reports a real total.
     */
    protected int progressCount = 0;
    protected int progressMax = 100;
    /**
     * Tracks whether the model listener has been added, so enableSynchAnnotations adds or removes
     * it only when the state changes.
     */
    protected boolean synchAnnotations;

    // Used when the enableBox is ticked and after an install directory is chosen
    public void enableBwpi() {
        CrexProperties crex = CrexProperties.newInstance();
        // The three branches run in order: a missing install path re-enables the chooser so the
        // user can pick a directory, a failed version check just unticks the box, and only the
        // last branch turns the plugin on.
        if (crex.getInstallPath() == null) {
            showError(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.InstallNotFound"));
            chooserButton.setEnabled(true);
            enableBox.setSelected(false);
            
        } else if (!CrexProperties.hasVersion20()) {
            showError(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.BadVersion"));
            enableBox.setSelected(false);

        } else {
            // A missing Quicktime is only a warning; unlike the two checks above it does not stop
            // the plugin from being enabled.
            if (!crex.hasQuicktime()) {
                showError(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.NoQuicktime"));
            }
            synchBox.setEnabled(true);
            dataSourceBox.setEnabled(true);
            initDataSources();
            QuabevikUI.getView().enableBWPiMenuItems(true);
            QuabevikUI.getModel().enableBWPi(true);
            promptImport();
        }
    }

    public void disableBwpi() {
        // Unticking and disabling the synch box here keeps it from staying selected while the
        // plugin is off; enableSynchAnnotations(false) removes the model listener only if synch
        // was active.
        synchBox.setSelected(false);
        synchBox.setEnabled(false);
        enableSynchAnnotations(false);
        dataSourceBox.setEnabled(false);
        QuabevikUI.getView().enableBWPiMenuItems(false);
        QuabevikUI.getModel().enableBWPi(false);
    }

    public void enableSynchAnnotations(boolean enable) {
        // If auto synch enabled, add a model listener that listens to changes
        if (!synchAnnotations && enable) {
            promptImport();
            addModelListener();

            // If auto synch disabled, remove the model listener
        } else if (synchAnnotations && !enable) {
            removeModelListener();
        }
        // The flag is stored after the branches, because each branch compares the new value with
        // the old one.
        synchAnnotations = enable;
    }

    protected void promptImport() {
        // The prompt appears only when no species have been imported; choosing the first option
        // (rc 0) opens the import view, and any other answer, such as closing the dialog, does
        // nothing.
        if (!QuabevikUI.getModel().isBWPiSpeciesImported()) {
            String title = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.EnableBWPi.Title");
            String option0 = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.SpeciesNotImported.OK");
            String option1 = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.SpeciesNotImported.Cancel");
            String msg = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.SpeciesNotImported.Message");
            int rc = QuabevikUI.showOption(msg, title, option0, option1);
            if (rc == 0) {
                QuabevikUI.getView().showBWPiImport();
            }
        }
    }

    protected void startExport() {
        // Does nothing if the synch box is not ticked; otherwise each call starts a new thread
        // whose run method performs the export.
        if (synchBox.isSelected()) {
            Thread t = new Thread(this);
            t.start();
        }
    }

    // Runs the export in its own thread
    public void run() {
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // The data source comes from the stored property, defaulting to "user", and not from
            // the combo box, so a choice made in the box counts only after savePrefs.
            String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
            // Passes this panel as the listener, so the export's progress reaches exportStarted,
            // speciesCount, speciesExported and exportComplete.
            BWPiAssetFactory.getInstance().reinitSpeciesHtml(dataSourceId, QuabevikUI.getModel(), this);

        } catch (Exception e) {
            Resources.logStackTrace(e);

        } finally {
            // The finally block puts the default cursor back whether the export succeeds or
            // throws.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    protected void showError(String msg) {
        QuabevikUI.showError(this, msg, Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Title"));
    }

    // BWPiExportListener
    public void exportStarted() {
        Resources.log("Export started");
        progressBar.setValue(0);
        progressLabel.setText(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.ProgressStarting"));
        // Resetting the count here keeps a second export from continuing the percentage left by
        // the first.
        progressCount = 0;
    }

    public void speciesCount(int count) {
        Resources.log("Species count " + count);
        // Example: a count of 40 makes each exported species add 2.5 percent to the bar.
        progressMax = count;
    }

    public void speciesExported(String name) {
        progressCount++;
        // Example: with progressMax 40 and progressCount 10 the bar is set to round(100.0 * 10 /
        // 40) = 25. The 100.0 makes the division use floating point, so it is not cut to zero.
        progressBar.setValue((int) Math.round(100.0 * progressCount / progressMax));
        progressLabel.setText(getProgressMessage(name));
    }

    public void exportComplete() {
        Resources.log("Export complete");
        // The bar is forced to 100 at the end, even if rounding or a wrong species count left it
        // short.
        progressBar.setValue(100);
        progressLabel.setText(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.ProgressComplete"));
    }
    
    protected String getProgressMessage(String name) {
        // The resource string is a MessageFormat pattern, and the species name fills argument 0.
        String des = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Progressing");
        Object[] args = new Object[1];
        args[0] = name;
        String msg = MessageFormat.format(des, args);
        return msg;
    }

    // Standard init method
    protected void init() {
        setBackground(Colors.LIGHT_GREY);
        // The tabs must be added before loadPrefs, because initTabs runs the factories that create
        // the widgets initComponents writes to; in the other order those fields would still be
        // null.
        setLayout(new BorderLayout());
        add(initTabs(), BorderLayout.CENTER);
        add(initButtons(), BorderLayout.SOUTH);
        add(initLabel(), BorderLayout.NORTH);
        loadPrefs();
    }
    
    public void reset() {
        // Puts every widget back to the stored values, throwing away any edits that have not been
        // saved.
        loadPrefs();
    }
    
    // Overridden methods
    public void loadPrefs() {
        CrexProperties crex = CrexProperties.getInstance();
        // Both flags default to false when the property is not set.
        boolean bwpiEnabled = Resources.getInstance().isSet("IsBWPiEnabled", false);
        synchAnnotations = Resources.getInstance().isSet("BWPiSynchAnnotations", false);
        String installPath = crex.getInstallPath();
        String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
        // Passes the stored synch flag to the widgets; the synchAnnotations field is also set from
        // it above without adding a model listener.
        initComponents(bwpiEnabled, synchAnnotations, installPath, dataSourceId);
    }
    
    protected void initComponents(boolean bwpiEnabled, boolean synchAnnotations, String installPath, String dataSourceId) {
        Resources.log("BWPiPrefs loading BWPiEnabled=" + bwpiEnabled + " synchAnnotations=" + synchAnnotations + " installPath=" + installPath + " dataSourceId=" + dataSourceId);
        enableBox.setSelected(bwpiEnabled);
        synchBox.setSelected(synchAnnotations);
        installField.setText(installPath);
        // Clears any message left by an earlier export.
        progressLabel.setText("");
        
        synchBox.setEnabled(bwpiEnabled);
        // The install field is always read-only, so the path can change only through the chooser
        // button.
        installField.setEnabled(false);
        chooserButton.setEnabled(bwpiEnabled);
        dataSourceBox.setEnabled(bwpiEnabled);
        
        // The data source list is filled only once the plugin is enabled; until then the combo box
        // stays empty.
        if (bwpiEnabled) {
            initDataSources();
        }
    }

    protected void initDataSources() {
        // Fills the box only while it is empty, so calling this again after enableBwpi or reset
        // does not add duplicate entries.
        if (dataSourceBox.getItemCount() == 0) {
            CrexProperties crex = CrexProperties.getInstance();
            CrexDataSource[] sources = crex.getDataSources();
            for (int i=0; i<sources.length; i++) {
                CrexDataSource ds = sources[i];
                // Disabled data sources are left out, so a stored id that refers to one may match
                // no entry.
                if (ds.isEnabled()) {
                    dataSourceBox.addItem(new Selection(ds.getId(), ds.getName()));
                }
            }
            String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
            // Selects the entry whose id equals the stored property, defaulting to "user".
            setSelection(dataSourceBox, dataSourceId);
        }
    }

    public void savePrefs() {
        boolean bwpiEnabled = enableBox.isSelected();
        boolean synchAnnotations = synchBox.isSelected();
        String installPath = installField.getText();
        // The box is empty until BWPi has been enabled; keep the stored data source then
        Selection selection = (Selection)dataSourceBox.getSelectedItem();
        // Reads the selection's stringValue field, which holds the data source id.
        String dataSourceId = selection != null ? selection.stringValue : Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
        Resources.log("BWPiPrefs saving BWPiEnabled=" + bwpiEnabled + " synchAnnotations=" + synchAnnotations + " installPath=" + installPath + " dataSourceId=" + dataSourceId);
        Resources.getInstance().setUIProperty("IsBWPiEnabled", String.valueOf(bwpiEnabled), false);
        Resources.getInstance().setUIProperty("BWPiSynchAnnotations", String.valueOf(synchAnnotations), false);
        Resources.getInstance().setUIProperty("BWPiRoot", installPath, false);
        // Of the four writes, only this last one passes true.
        Resources.getInstance().setUIProperty("BWPiDataSourceId", dataSourceId, true);
        
        // Applies the saved synch choice to the model listener, so unticking synch only takes
        // effect when the user presses OK.
        enableSynchAnnotations(synchAnnotations);
    }
    
    protected void addModelListener() {
        DataModel model = QuabevikUI.getModel();
        // The listener is looked up from the model in both add and remove, so removeModelListener
        // is given the listener obtained for the same model.
        BWPiModelListener listener  = BWPiModelListener.getInstance(model);
        model.addModelListener(listener);
    }

    protected void removeModelListener() {
        DataModel model = QuabevikUI.getModel();
        BWPiModelListener listener  = BWPiModelListener.getInstance(model);
        model.removeModelListener(listener);
    }

    // Widget methods    
    protected JPanel initLabel() { 
        String msg = Resources.getInstance().getString("Plugins.PrefsDialog.General.Message.Text");
        // Wraps the general message text in a panel, with 70 passed as the width argument.
        JPanel p = AwtUtil.getTextPanel(msg, 70);
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        return p;
    }

    // Setup tabs.
    protected JPanel initTabs() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        p.setLayout(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Title"),
                          new ImageIcon(Resources.getResource("images/bwpi.gif")),
                          initBwpiPanel(),
                          Resources.getInstance().getString("PrefsDialog.LanguageTab.TooltipText"));
        tabbedPane.setFont(FONT);
        // Index 0 is the single BWPi tab added above.
        tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
        
        p.add(tabbedPane, BorderLayout.CENTER);
        return p;
    }

    protected JPanel initBwpiPanel() {
        JPanel p = new JPanel();
        p.setBackground(Colors.FAINT_GREY);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);
        // Each add places a widget at a column and row of the grid bag. Labels sit in column 0 and
        // inputs in column 1, description panels span both columns, and the rows go down from 0 to
        // 9.
        add(p, getEnabledCheckBox(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.EnableBWPi.Title")),
               0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
        add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.EnableBWPi.Text"),
               0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
        add(p, getHeaderLabel(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.InstallDir.Title")),
               0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
        add(p, getChooserPanel(),
               1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
        add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.InstallDir.Text"),               0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

        add(p, getHeaderLabel(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.DataSources.Title")),
               0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
        add(p, getDataSourceBox(),
               1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
        add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.DataSources.Text"),
               0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
               
        add(p, getSynchCheckBox(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.EnableSynch.Title")),
               0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
        add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.EnableSynch.Text"),
               0, 7, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
        add(p, getHeaderLabel(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.EnableSynch.ProgressBarLabel")),
               0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
        add(p, getProgressPanel(),
               1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);

        // The final clear panel fills BOTH ways with weight 1.0, taking up the spare space so the
        // rows above stay together at the top.
        add(p, getClearPanel(), 0, 9, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
        return p;
    }

    protected JComboBox getDataSourceBox() {
        JComboBox cb = new JComboBox();
        cb.setFont(FONT);
        // Stores the box in the field used by initDataSources, savePrefs and the enable logic.
        dataSourceBox = cb;
        return cb;
    }

    protected JPanel getProgressPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        // Two rows: the bar above the label that shows the current species.
        p.setLayout(new GridLayout(2, 1, 1, 1));
        p.add(getProgressBar());
        p.add(getProgressLabel());
        return p;
    }
    
    protected JPanel getChooserPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
        p.add(getInstallField());
        p.add(getChooserButton());
        return p;
    }
    
    protected JTextField getInstallField() {
        JTextField tf = new JTextField(20);
        tf.setFont(FONT);
        installField = tf;
        return tf;
    }
    
    protected JProgressBar getProgressBar() {
        // The range 0 to 100 matches the percentages worked out in speciesExported.
        JProgressBar jp = new JProgressBar(0, 0, 100);
        jp.setValue(0);
        jp.setBackground(Colors.FAINT_BLUE);
        progressBar = jp;
        return jp;
    }
    
    protected JCheckBox getEnabledCheckBox(String label) {
        JCheckBox cb = new JCheckBox(label);
        cb.setFont(HEADER_FONT);
        cb.setForeground(Colors.DGREY);
        cb.setOpaque(false);
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The null check covers a click that arrives before the field is assigned; a tick
                // defers the checks to the event queue, while an untick disables at once.
                if (enableBox != null && enableBox.isSelected()) {
                    enableBwpiLater();
                } else {
                    disableBwpi();
                }
            }
        });
        enableBox = cb;
        return cb;
    }

    // Enable BWPi later on the event queue
    protected void enableBwpiLater() {
        // Passes the method name enableBwpi to AwtUtil, so the checks and any error dialogs run on
        // a later event after this click handler returns.
        AwtUtil.invokeLater(this, "enableBwpi");
    }

    protected JCheckBox getSynchCheckBox(String label) {
        JCheckBox cb = new JCheckBox(label);
        cb.setFont(HEADER_FONT);
        cb.setForeground(Colors.DGREY);
        cb.setOpaque(false);
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only a tick starts an export; unticking does nothing here, and the listener is
                // removed only when the prefs are saved.
                if (synchBox != null && synchBox.isSelected()) {
                    startExport();
                }
            }
        });
        synchBox = cb;
        return cb;
    }

    protected JPanel initButtons() { 
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
        p.add(getOKButton());
        p.add(getCancelButton());
        return p;
    }
    
    protected JButton getOKButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resources.log("OK");
                // Saves before closing, so the stored values and the listener state are updated
                // while the dialog is still open.
                savePrefs();
                QuabevikUI.getView().closeDialog();
            }
        };
        return createButton("PrefsDialog.OKButton", "images/save.gif", "SAVE", l, true);
    }
    
    protected JButton getCancelButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resources.log("CANCEL");
                // Closes without saving; the widget changes are dropped and are reloaded by the
                // next loadPrefs or reset.
                QuabevikUI.getView().closeDialog();
            }
        };
        return createButton("PrefsDialog.CancelButton", "images/cancel.gif", "CANCEL", l, true);
    }
    
    protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
        String text = Resources.getInstance().getString(key + ".Text", true);
        String description = Resources.getInstance().getString(key + ".TooltipText", true);
        String value = Resources.getInstance().getString(key + ".Mnemonic", true);
        // A missing mnemonic resource gives -1, which stands for no mnemonic, and the button then
        // skips setMnemonic.
        int mnemonic = value == null ? -1 : AwtUtil.getKeyCode(value);
        
        JButton button = new JButton();
        button.setActionCommand(cmd);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setToolTipText(description);
        
        if (listener != null) {
            button.addActionListener(listener);
        }
        if (icon != null) {
            button.setIcon(new ImageIcon(Resources.getResource(icon), description));
        }
        // Text, tooltip and mnemonic are each looked up under the key with a suffix, for example
        // PrefsDialog.OKButton.Text, and each is applied only when found.
        if (text != null) {
            button.setText(text);
        }
        if (mnemonic != -1) {
            button.setMnemonic(mnemonic);
        }
        
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 2, 1, 3));
        button.setContentAreaFilled(false);
        
        if (fireOnEnter) {
            // Makes Enter on a focused button act like a click by calling doClick on the source
            // button.
            button.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        JButton b = (JButton)e.getSource();
                        b.doClick();
                    }
                }
            });
        }
        return button;
    }
    
    protected JLabel getProgressLabel() {
        JLabel l = new JLabel("");
        l.setForeground(Colors.MGREY);
        l.setFont(FONT);
        progressLabel = l;
        return l;
    }
    
    protected JButton getChooserButton() {
        String tooltip = Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.FileChooserButton.Tooltip");

        JButton button = new JButton();
        button.setActionCommand("CHOOSE");
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setToolTipText(tooltip);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showFileChooser();
            }
        });
        
        ImageIcon icon = new ImageIcon(Resources.getResource("images/tools-more.gif"), tooltip);
        button.setIcon(icon);
        // Uses the same icon when the button is disabled, so it looks the same while the plugin is
        // off.
        button.setDisabledIcon(icon);
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setContentAreaFilled(true);
        chooserButton = button;
        return button;
    }
    
    protected void showFileChooser() {
        // The chooser opens at the file system root and accepts directories only.
        File root = new File("/");
        JFileChooser chooser = new JFileChooser(root);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int rc = chooser.showOpenDialog(this);
        if (rc == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            installField.setText(dir.getPath());
            // The chosen root is stored before enableBwpi runs, so that method's fresh
            // CrexProperties instance can check the new install path.
            Resources.getInstance().setUIProperty("BWPiRoot", dir.getPath());
            enableBwpi();
        }
    }
}
