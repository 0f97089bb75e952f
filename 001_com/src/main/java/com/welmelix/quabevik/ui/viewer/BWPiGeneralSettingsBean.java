/*
 * Holds the first wizard card, where the user types or browses to an install directory that is
 * stored as the "BWPiRoot" UI property. The constructor builds the grid, loads the current path
 * from CrexProperties into the text field, and then creates a directory-only file chooser. The
 * chooser button copies the chosen directory into the field. When the wizard leaves this card,
 * postProcess saves the field and, if the property reads back non-null, calls newInstance on
 * CrexProperties and BWPiSpeciesHelper. The other wizard hooks do nothing, and the card is always
 * enabled.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.Invocation;
import com.welmelix.quabevik.util.bwpi.BWPiSpeciesHelper;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BWPiGeneralSettingsBean extends JPanel implements BWPiWizardPanel {

    /**
     * Padding that add() applies to every grid cell.
     */
    protected final static Insets CELL_INSETS = new Insets(3, 3, 3, 3);
    protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

    protected JTextField installField;
    protected JButton chooserButton;
    protected JFileChooser chooser;

    /**
     * Saving comes first so the property check below sees the field's current text. This
     * implementation never throws the veto itself, so leaving the card only fails if saving or the
     * newInstance calls throw.
     */
    public void postProcess() throws BWPiWizardNavigationVeto {
        savePrefs();
        // The two helpers are recreated only when the root property is present after the save.
        if (Resources.getInstance().getUIProperty("BWPiRoot") != null) {
            CrexProperties.newInstance();
            BWPiSpeciesHelper.newInstance();
        }
    }

    public void setCallback(Invocation i) {
        // noop
    }

    public void preProcess() {
        // noop
    }

    /**
     * Always true, so the wizard's side button for this card is never disabled by
     * reinitButtonStates.
     */
    public boolean isEnabled() {
        return true;
    }

    public BWPiGeneralSettingsBean() {
        init();
    }

    protected void showError(String msg) {
        QuabevikUI.showError(this, msg,
                Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Title"));
    }

    /**
     * Order matters: initBWPiPanel creates installField and chooserButton, and loadPrefs then
     * writes into them. Running loadPrefs first would dereference null fields.
     */
    protected void init() {
        setOpaque(false);
        setLayout(new BorderLayout());
        add(initBWPiPanel(), BorderLayout.CENTER);
        loadPrefs();
        initFileChooser();
    }

    /**
     * The enabled flag is read but only logged by initComponents; both controls are enabled
     * whatever its value.
     */
    public void loadPrefs() {
        CrexProperties crex = CrexProperties.getInstance();
        boolean bwpiEnabled = Resources.getInstance().isSet("IsBWPiEnabled", false);
        String installPath = crex.getInstallPath();

        initComponents(bwpiEnabled, installPath);
    }

    protected void initComponents(boolean bwpiEnabled, String installPath) {
        Resources.log("BWPiPrefs loading BWPiEnabled=" + bwpiEnabled + " installPath=" + installPath);
        installField.setText(installPath);
        installField.setEnabled(true);
        chooserButton.setEnabled(true);
    }

    /**
     * Stores the field text unchecked, so an empty field is saved as an empty string.
     */
    public void savePrefs() {
        String installPath = installField.getText();
        Resources.log("BWPiPrefs saving installPath=" + installPath);
        Resources.getInstance().setUIProperty("BWPiRoot", installPath, false);

    }

    /**
     * Builds a two-column grid. Row 2 holds the header in column 0 and the field plus button in
     * column 1, which takes spare width (weightx 1). Row 3 is the description spanning both
     * columns. Row 4 is an empty panel with weighty 1 that absorbs spare height and keeps the rows
     * above at the top. Rows 0 and 1 hold nothing and take no space.
     */
    protected JPanel initBWPiPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        p.setLayout(layout);
        add(p, getHeaderLabel(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.InstallDir.Title")), 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, layout, constraints);
        add(p, getInstallPanel(), 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
        add(p, getDescriptionPanel("Plugins.PrefsDialog.BWPiTab.InstallDir.Text"), 0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, layout, constraints);
        add(p, getClearPanel(), 0, 4, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
        return p;
    }

    /**
     * Side effect: it stores the new field in installField, which loadPrefs, savePrefs and
     * showFileChooser use. A second call would replace that reference.
     */
    protected JTextField getInstallField() {
        JTextField tf = new JTextField(20);
        tf.setFont(FONT);
        installField = tf;
        return tf;
    }

    protected JPanel getInstallPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
        p.add(getInstallField());
        p.add(getChooserButton());
        return p;
    }

    /**
     * Likewise stores the button in chooserButton so initComponents can enable it.
     */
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
        // Using the same icon when disabled keeps the button looking the same in both states.
        button.setDisabledIcon(icon);
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setContentAreaFilled(true);
        chooserButton = button;

        return button;
    }

    /**
     * Starts at the filesystem root and allows only directories, so getSelectedFile yields a
     * directory path.
     */
    protected void initFileChooser() {
        File root = new File("/");
        chooser = new JFileChooser(root);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }

    protected void showFileChooser() {
        int ret = chooser.showOpenDialog(this);
        // Only an approved dialog changes the field; cancelling leaves the existing text.
        if (ret == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            installField.setText(dir.getPath());
        }
    }

    /**
     * One constraints object is reused for every component, so each call sets every field the
     * layout reads. GridBagLayout.setConstraints copies the object, so later calls do not alter
     * earlier cells.
     */
    protected void add(JPanel container, JComponent c, int x, int y, int colspan,
            int rowspan, double wtx, double wty, int anchor, int fill, GridBagLayout layout,
            GridBagConstraints constraints) {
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

    protected JLabel getHeaderLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(HEADER_FONT);
        l.setForeground(Colors.DGREY);
        return l;
    }

    protected JLabel getLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(FONT);
        return l;
    }

    protected JPanel getClearPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        return p;
    }

    /**
     * Looks up the localized text by key and wraps it in a non-opaque panel inset by a 5-pixel
     * empty border.
     */
    protected JPanel getDescriptionPanel(String key) {
        String msg = Resources.getInstance().getString(key);
        JPanel p = AwtUtil.getTextPanel(msg, 80, Font.PLAIN, 11, Colors.DARK_BLUE_GREY);
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 5, 5, 5));
        p.setFont(FONT);
        return p;
    }
}
