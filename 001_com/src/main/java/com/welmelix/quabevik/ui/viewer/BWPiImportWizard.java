/*
 * Runs a four-step wizard whose cards are general settings, species import, asset settings and
 * confirmation, shown in a CardLayout beside a column of toggle buttons. Three maps share the same
 * string keys, which also serve as card names and button action commands: keyPairs holds the
 * prev/next chain, panels holds each BWPiWizardPanel, and buttons holds each side button. Every
 * move goes through go(), which runs the leaving card's postProcess and then the entering card's
 * preProcess before showing the card. A veto cancels the move and gives the vetoing panel a
 * callback to importComplete, so the panel can finish the move later.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.tools.library.KeyPair;
import com.welmelix.quabevik.tools.library.LibraryWizard;
import com.welmelix.quabevik.tools.library.WizardNavigationPanel;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.Invocation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Wizard UI for BWPi import
 */
public class BWPiImportWizard extends JPanel implements ActionListener {

    public static final Color WHITE = new Color(0xff, 0xff, 0xff);
    public static final Color GREY = new Color(0x9b, 0x9b, 0x9b);
    public static final Color DARK_GREY = new Color(0x64, 0x64, 0x64);
    public static final Color BLACK = new Color(0x00, 0x00, 0x00);
    public static final Color LIGHT_GREY = new Color(0xe9, 0xe9, 0xe9);
    public static final Color LIGHT_MELON = new Color(0xff, 0xff, 0xd6);
    public static final Color BLUE_GREY = new Color(0x70, 0x6f, 0x91);
    public static final Color LIGHT_BLUE_GREY = new Color(0xa8, 0xa7, 0xbf);
    /**
     * Fill for highlighted toggle buttons and for the gradient below the button column.
     */
    public static final Color PURPLE_HAZE = new Color(0xd2, 0xd2, 0xe9);

    protected JProgressBar progressBar;
    protected JLabel statusLabel;
    protected Map buttons = new HashMap();
    protected WizardNavigationPanel navigationPanel;
    protected Map panels = new HashMap();
    protected JPanel cards;
    protected Map keyPairs = new HashMap();
    /**
     * Stays null until the first card is shown; while it is null, go() skips both hooks.
     */
    protected String currentKey = null;
    protected JFrame frame;
    protected Icon errorIcon = new ImageIcon(LibraryWizard.getResource("images/tools-error.gif"),
        Resources.getInstance().getString("Wizard.Frame.ErrorIconDescription"));

    /**
     * The order is required. initUI fills panels, buttons and navigationPanel, and initKeys fills
     * keyPairs, which showCard passes to navigationPanel.reinit. The first go() runs with
     * currentKey null, so it shows GeneralSettings without calling any panel hook.
     */
    public BWPiImportWizard() {
        initUI();
        initKeys();
        go("GeneralSettings");
    }

    /**
     * Setup wizard navigation
     */
    protected void initKeys() {
        // Linear chain GeneralSettings → ImportSpecies → BWPiAssets → BWPiConfirm, with null prev
        // on the first step and null next on the last.
        keyPairs.put("GeneralSettings", new KeyPair("GeneralSettings", null, "ImportSpecies"));
        keyPairs.put("ImportSpecies", new KeyPair("ImportSpecies", "GeneralSettings", "BWPiAssets"));
        keyPairs.put("BWPiAssets", new KeyPair("BWPiAssets", "ImportSpecies", "BWPiConfirm"));
        keyPairs.put("BWPiConfirm", new KeyPair("BWPiConfirm", "BWPiAssets", null));
    }

    /**
     * Handle navigation
     */
    public void actionPerformed(ActionEvent e) {
        // Any command other than NEXT or PREV is treated as a card key, since each side button
        // uses its key as its action command. The source is then cast to AbstractButton for
        // highlighting.
        String cmd = e.getActionCommand();
        Resources.log(cmd);
        if (cmd.equals("NEXT")) {
            goNext();
        } else if (cmd.equals("PREV")) {
            goPrev();
        } else if (go(cmd)) {
            clearButtons();
            selectButton((AbstractButton) e.getSource());
        }
    }

    protected void goNext() {
        // On the last card kp.next is null and NEXT does nothing. currentKey must be a keyPairs
        // key, or kp is null.
        KeyPair kp = (KeyPair) keyPairs.get(currentKey);
        if (kp.next != null) {
            if (go(kp.next)) {
                clearButtons();
                selectButton(kp.next);
            }
        }
    }

    protected void goPrev() {
        KeyPair kp = (KeyPair) keyPairs.get(currentKey);
        if (kp.prev != null) {
            if (go(kp.prev)) {
                clearButtons();
                selectButton(kp.prev);
            }
        }
    }

    /**
     * Returns true only when the card actually changed. If postProcess throws, the target's
     * preProcess is skipped and the current card stays. A veto registers the resume callback. Any
     * other exception is logged and shown as an error dialog. Both failures return false, so
     * callers leave the button highlight alone.
     */
    protected boolean go(String key) {
        try {
            if (currentKey != null) {
                postProcess(currentKey);
                preProcess(key);
            }
            showCard(key);
            return true;
        } catch (BWPiWizardNavigationVeto v) {
            // The Invocation names this wizard, importComplete and the target key, so the vetoing
            // panel can later resume the same move.
            v.getWizardPanel().setCallback(new Invocation(this, "importComplete", key, null, null));
        } catch (Exception e) {
            Resources.logStackTrace(e);
            showError(e.getMessage());
        }
        return false;
    }

    /**
     * Finishes a vetoed move: it shows the import-complete message, runs the target's preProcess,
     * shows the card and moves the highlight. The previous card's postProcess is not run again.
     */
    public void importComplete(String key) {

        QuabevikUI.showMessage(
            Resources.getInstance().getString("Plugins.BWPiWizard.ImportSpecies.ImportComplete"),
            Resources.getInstance().getString("Plugins.BWPiWizard.ImportSpecies.Title"));

        preProcess(key);
        showCard(key);
        clearButtons();
        selectButton(key);
    }

    protected void showCard(String key) {
        CardLayout layout = (CardLayout) cards.getLayout();
        layout.show(cards, key);
        // currentKey is updated here, so it always names the last card shown. The navigation panel
        // and button states are then refreshed for that card.
        currentKey = key;
        navigationPanel.reinit((KeyPair) keyPairs.get(currentKey));
        reinitButtonStates();
    }

    public void showError(String msg) {
        String title = Resources.getInstance().getString("Wizard.Frame.Error.Title");
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE, errorIcon);
    }

    protected void preProcess(String key) {
        Resources.log("Import Wizard preProcess " + key);
        if (key != null) {
            BWPiWizardPanel p = (BWPiWizardPanel) panels.get(key);
            if (p != null) {
                p.preProcess();
            }
        }
    }

    protected void postProcess(String key) throws BWPiWizardNavigationVeto {
        Resources.log("Import Wizard postProcess " + key);
        if (key != null) {
            BWPiWizardPanel p = (BWPiWizardPanel) panels.get(key);
            if (p != null) {
                p.postProcess();
            }
        }
    }

    /**
     * Keys with no registered panel count as enabled.
     */
    protected boolean isEnabled(String key) {
        Resources.log("Import Wizard isEnabled " + key);
        if (key != null) {
            BWPiWizardPanel p = (BWPiWizardPanel) panels.get(key);
            if (p != null) {
                return p.isEnabled();
            }
        }
        return true;
    }

    /**
     * Next is off only on the final card or before any card is shown.
     */
    protected boolean isNextEnabled(String key) {
        if (key == null || key.equals("BWPiConfirm")) {
            return false;
        }
        return true;
    }

    protected void initUI() {
        setBackground(WHITE);
        setLayout(new BorderLayout(0, 0));
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        sp.setDividerLocation(130);
        sp.setBackground(WHITE);
        sp.setOneTouchExpandable(false);
        // The right side must be built first. initContentPanel creates navigationPanel and the
        // panels map, and initButtonBar's reinitButtonStates then calls
        // navigationPanel.setEnabledNext and looks panels up.
        sp.setRightComponent(initContentPanel());
        sp.setLeftComponent(initButtonPanel());
        add(sp, BorderLayout.CENTER);
    }

    protected JComponent initProgressPanel() {
        progressBar = new JProgressBar(0, 100);
        progressBar.setBackground(WHITE);
        progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
        return progressBar;
    }

    protected JPanel initContentPanel() {
        JPanel p = new JPanel();
        p.setBackground(WHITE);
        p.setLayout(new BorderLayout());
        p.add(initNavigationPanel(), BorderLayout.NORTH);
        p.add(initCards(), BorderLayout.CENTER);
        return p;
    }

    protected JPanel initCards() {
        JPanel settingsPanel = new BWPiGeneralSettingsBean();
        JPanel importPanel = new ImportBWPiSpeciesBean(false);
        JPanel assetPanel = new BWPiAssetSettingsBean();
        JPanel confirmPanel = new BWPiConfirmationBean();
        importPanel.setOpaque(false);
        settingsPanel.setOpaque(false);
        assetPanel.setOpaque(false);
        confirmPanel.setOpaque(false);
        panels.put("GeneralSettings", settingsPanel);
        panels.put("ImportSpecies", importPanel);
        panels.put("BWPiAssets", assetPanel);
        panels.put("BWPiConfirm", confirmPanel);
        cards = new JPanel(new CardLayout());
        cards.setBackground(WHITE);
        cards.add(settingsPanel, "GeneralSettings");
        cards.add(importPanel, "ImportSpecies");
        cards.add(assetPanel, "BWPiAssets");
        cards.add(confirmPanel, "BWPiConfirm");
        return cards;
    }

    protected JPanel initNavigationPanel() {
        navigationPanel = new WizardNavigationPanel("Plugins.BWPiWizard", this);
        return navigationPanel;
    }

    protected JPanel initButtonPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.add(initButtonBar(), BorderLayout.NORTH);
        p.add(new GradientPanel(WHITE, PURPLE_HAZE, 1), BorderLayout.CENTER);
        return p;
    }

    protected JPanel initButtonBar() {
        JPanel tb = new JPanel();
        // Seven rows by one column hold four buttons and one filler, leaving two empty slots. Each
        // row gets one seventh of the bar's height.
        tb.setLayout(new GridLayout(7, 1, 5, 5));
        tb.setBackground(BWPiImportWizard.WHITE);
        ButtonGroup bg = new ButtonGroup();
        // This writes a shared UIManager default, so it reaches beyond this wizard to any toggle
        // button whose look and feel reads that key.
        UIManager.put("ToggleButton.select", PURPLE_HAZE);
        addButton("GeneralSettings", "tools-settings.gif", tb, bg);
        addButton("ImportSpecies", "bwpiImport.gif", tb, bg);
        addButton("BWPiAssets", "bwpiAssets.gif", tb, bg);
        addButton("BWPiConfirm", "bwpiConfirmed.gif", tb, bg);
        tb.add(new EmptyPanel());
        reinitButtonStates();
        return tb;
    }

    protected JPanel initStatusPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new GridLayout(0, 1));
        p.add(initStatusLabel());
        progressBar = new JProgressBar(0, 100);
        progressBar.setBackground(WHITE);
        p.add(progressBar);
        return p;
    }

    protected JLabel initStatusLabel() {
        statusLabel = new JLabel("Status");
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        statusLabel.setForeground(GREY);
        return statusLabel;
    }

    /**
     * Title and tooltip come from "Plugins.BWPiWizard.<key>.Title" and ".Tooltip". For
     * ImportSpecies the title key is Plugins.BWPiWizard.ImportSpecies.Title. The ButtonGroup lets
     * only one toggle be selected at a time.
     */
    protected AbstractButton addButton(String key, String icon, JComponent toolComponent, ButtonGroup bg) {
        JToggleButton button = new JToggleButton();
        String text = Resources.getInstance().getString("Plugins.BWPiWizard." + key + ".Title");
        String description = Resources.getInstance().getString("Plugins.BWPiWizard." + key + ".Tooltip");
        _addButton(button, text, description, icon, null, key, toolComponent);
        bg.add(button);
        return button;
    }

    /**
     * The button is drawn flat, with no content fill and no border; selectButton turns both on to
     * highlight it. buttons.put replaces any earlier button with the same key.
     */
    protected void _addButton(AbstractButton button, String text, String description,
                              String icon, String sicon, String key, JComponent toolComponent) {
        button.setActionCommand(key);
        button.setToolTipText(description);
        button.addActionListener(this);
        button.setIcon(new ImageIcon(getResource("images/" + icon), description));
        if (sicon != null) {
            button.setSelectedIcon(new ImageIcon(getResource("images/" + sicon), description));
        }
        if (text != null) {
            button.setText(text);
        }
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 2, 1, 3));
        button.setContentAreaFilled(false);
        button.setEnabled(true);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setBackground(PURPLE_HAZE);
        toolComponent.add(button);
        buttons.put(key, button);
    }

    /**
     * The highlight is the fill and border only, separate from the ButtonGroup's selection state,
     * so it must be cleared by hand before another button is highlighted.
     */
    protected void clearButtons() {
        Iterator i = buttons.values().iterator();
        while (i.hasNext()) {
            AbstractButton b = (AbstractButton) i.next();
            b.setContentAreaFilled(false);
            b.setBorderPainted(false);
        }
    }

    /**
     * Disables each side button whose panel's isEnabled returns false, then updates the Next
     * button for the current card.
     */
    protected void reinitButtonStates() {
        Iterator i = buttons.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            AbstractButton b = (AbstractButton) buttons.get(key);
            b.setEnabled(isEnabled(key));
        }
        reinitNextButtonState();
    }

    protected void reinitNextButtonState() {
        navigationPanel.setEnabledNext(isNextEnabled(currentKey));
    }

    protected void selectButton(AbstractButton button) {
        button.setContentAreaFilled(true);
        button.setBorderPainted(true);
    }

    /**
     * A key with no button is ignored.
     */
    protected void selectButton(String key) {
        AbstractButton b = (AbstractButton) buttons.get(key);
        if (b != null) {
            selectButton(b);
        }
    }

    /**
     * Transparent filler that occupies the fifth slot of the button bar.
     */
    private class EmptyPanel extends JPanel {
        public EmptyPanel() {
            setOpaque(false);
        }
    }

    private class LabelPanel extends JPanel {

        public LabelPanel(String label) {
            setBackground(WHITE);
            setOpaque(true);
            setLayout(new BorderLayout());
            add(new JLabel(label), BorderLayout.CENTER);
        }
    }

    /**
     * @param resource jar relative path to requested resource
     * @return URL for the resource
     */
    public static URL getResource(String resource) {
        return Resources.getResource(resource);
    }

}
