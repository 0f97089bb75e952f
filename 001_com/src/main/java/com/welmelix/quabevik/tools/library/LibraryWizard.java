/*
 * A five-step wizard for setting up, annotating, recording announcements for, building and
 * downloading a library, with each step shown as an `AbstractWizardPanel` card. Toggle buttons on
 * the left and the next/previous navigation panel both call `go`. `go` lets the current panel
 * finish, prepares the target panel, shows its card and refreshes the enabled state of the
 * buttons. The `panels`, `buttons` and `keyPairs` maps share the same five key strings, and
 * `currentKey` stays null until the first `go`. As a `LibraryListener`, the wizard passes new
 * properties to every panel and suspends navigation while the library is busy. The constructor
 * must load the properties before it builds the panels, because each panel receives them at
 * creation.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.lame.LameEncoderFactory;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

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

public class LibraryWizard extends JPanel implements ActionListener,
                                                     LibraryListener {
    public final static Color WHITE = new Color(255, 255, 255);
    public final static Color GREY = new Color(155, 155, 155);
    public final static Color DARK_GREY = new Color(100, 100, 100);
    public final static Color BLACK = new Color(0, 0, 0);
    public final static Color LIGHT_GREY = new Color(233, 233, 233);
    public final static Color LIGHT_MELON = new Color(255, 255, 214);
    public final static Color BLUE_GREY = new Color(112, 111, 145);
    public final static Color LIGHT_BLUE_GREY = new Color(168, 167, 191);
    public final static Color PURPLE_HAZE = new Color(210, 210, 233);

    protected JProgressBar progressBar;
    protected JLabel statusLabel;
    /**
     * Maps each step key to its toggle button.
     */
    protected Map buttons = new HashMap();
    protected WizardNavigationPanel navigationPanel;
    /**
     * Maps each step key to its panel; the same keys name the cards in the `CardLayout`.
     */
    protected Map panels = new HashMap();
    protected JPanel cards;
    /**
     * Maps each step key to a `KeyPair` holding its previous and next step keys.
     */
    protected Map keyPairs = new HashMap();
    protected String currentKey = null;
    protected Properties props;
    /**
     * When true, closing the window releases the frame instead of exiting the VM, and
     * `Resources.setReference` is skipped.
     */
    protected boolean launchedFromGUI = false;
    protected JFrame frame;
    protected Icon errorIcon;

    public LibraryWizard() throws IOException {
        this(false);
    }

    /**
     * The order matters: `initProps` fills `props` before `initUI` hands it to the panels, and
     * `initKeys` must run before `go`, because `go` looks up the `KeyPair` of the step it shows.
     */
    public LibraryWizard(boolean launchedFromGUI) throws IOException {
        this.launchedFromGUI = launchedFromGUI;
        if(!launchedFromGUI)
            Resources.setReference(this);
        errorIcon = new ImageIcon(LibraryWizard.getResource("images/tools-error.gif"),
                                                        Resources.getInstance().getString("Wizard.Frame.ErrorIconDescription"));
        initLame();
        initProps();
        initUI();
        initKeys();
        go("GeneralSettings");
    }

    /**
     * The DLL encoder (type 1) is chosen only when LameEncoderType is exactly "DLL", matching
     * case. Its path is then the bin folder; otherwise the LameExecutable property is used.
     * reverseBits is true for "true" in any case.
     */
    protected static void initLame() throws IOException {
        Resources resources = Resources.getInstance();

        // 1 = DLL encoder, 0 = external executable
        int type = (resources.getUIProperty("LameEncoderType") != null &&
                    resources.getUIProperty("LameEncoderType").equals("DLL")) ? 1 : 0;
        String path = (type == 1) ? resources.getBinDir().getAbsolutePath() : resources.getUIProperty("LameExecutable");
        boolean reverseBits = (resources.getUIProperty("LameEncoderReverseBits") != null &&
                    resources.getUIProperty("LameEncoderReverseBits").equalsIgnoreCase("true"));
        LameEncoderFactory.init(type, path, reverseBits);
    }

    protected void initKeys() {
        // A straight chain of steps: the first step has no previous step and the last has no next
        // step.
        keyPairs.put("GeneralSettings", new KeyPair("GeneralSettings", null, "AnnotateRecordings"));
        keyPairs.put("AnnotateRecordings", new KeyPair("AnnotateRecordings", "GeneralSettings", "RecordAnnouncements"));
        keyPairs.put("RecordAnnouncements", new KeyPair("RecordAnnouncements", "AnnotateRecordings", "BuildLibrary"));
        keyPairs.put("BuildLibrary", new KeyPair("BuildLibrary", "RecordAnnouncements", "DownloadLibrary"));
        keyPairs.put("DownloadLibrary", new KeyPair("DownloadLibrary", "BuildLibrary", null));
    }

    protected void initProps() throws IOException {
        this.props = new Properties();
        String libraryId= Resources.getInstance().getUIProperty("LibraryId");
        File propsFile = null;
        // With no LibraryId, or with no matching .bird file in the libraries folder, `props` stays
        // empty and no error is raised. Other I/O errors reach the constructor.
        if(libraryId != null) {
            try {
                propsFile = new File(Resources.getInstance().getLibrariesDir(), libraryId + ".bird");
                InputStream in = new FileInputStream(propsFile);
                props.load(in);
                in.close();
            } catch(FileNotFoundException e) {
            }
        }
        Resources.log("Opening Library: " + libraryId);
        Resources.log("Using Library Properties: " + propsFile);
        Resources.log("Properties=" + props);
    }

    /**
     * Replaces the shared properties and reinitialises every panel; button states are not
     * refreshed here.
     */
    public void libraryChanged(Properties props) {
        this.props = props;
        Iterator i = this.panels.values().iterator();
        while(i.hasNext()) {
            AbstractWizardPanel panel = (AbstractWizardPanel)i.next();
            panel.reinit(props);
        }
    }

    public void libraryBuilt() {
        this.reinitButtonStates();
    }

    public void libraryBusy(boolean busy) {
        if(busy)
            this.navigationPanel.suspend();
        else
            this.navigationPanel.resume();
    }

    /**
     * "NEXT" and "PREV" come from the navigation panel. Any other command is a step key set as a
     * toggle button's action command, and the highlight moves only when `go` succeeds.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        Resources.log(cmd);
        if(cmd.equals("NEXT"))
            goNext();
        else if(cmd.equals("PREV"))
            goPrev();
        else if(this.go(cmd)) {
            this.clearButtons();
            this.selectButton((AbstractButton)e.getSource());
        }
    }

    protected void goNext() {
        KeyPair kp = (KeyPair)keyPairs.get(currentKey);
        // On the last step `next` is null, so the call does nothing. For example, from
        // "BuildLibrary" it moves to "DownloadLibrary".
        if(kp.next != null) {
            if(go(kp.next)) {
                this.clearButtons();
                this.selectButton(kp.next);
            }
        }
    }

    protected void goPrev() {
        KeyPair kp = (KeyPair)keyPairs.get(currentKey);
        // Mirrors `goNext`; on the first step, "GeneralSettings", there is no previous step to go
        // to.
        if(kp.prev != null) {
            if(go(kp.prev)) {
                this.clearButtons();
                this.selectButton(kp.prev);
            }
        }
    }

    protected boolean go(String key) {
        try {
            if(currentKey != null) {
                AbstractWizardPanel current = (AbstractWizardPanel)panels.get(currentKey);
                AbstractWizardPanel next = (AbstractWizardPanel)panels.get(key);
                // If `postProcess` or `preProcess` throws, `currentKey` and the visible card stay
                // unchanged and an error dialog appears. This is how a panel blocks leaving or
                // entering a step.
                current.postProcess();
                next.preProcess();
            }
            else
                ((AbstractWizardPanel)panels.get(key)).preProcess();
            CardLayout layout = (CardLayout)cards.getLayout();
            layout.show(cards, key);
            currentKey = key;
            // The navigation panel and button states are refreshed only after the move succeeds.
            navigationPanel.reinit((KeyPair)keyPairs.get(currentKey));
            this.reinitButtonStates();
            return true;
        }
        catch(Exception e) {
            Resources.logStackTrace(e);
            this.showError(e.getMessage());
            return false;
        }
    }

    public void showError(String msg) {
        String title = Resources.getInstance().getString("Wizard.Frame.Error.Title");
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE, errorIcon);
    }

    public void showUI() {
        showUI(null);
    }

    public void showUI(Component parent) {
        // Called again from the host GUI while the frame is open, it brings that frame to the
        // front instead of building a second one.
        if(launchedFromGUI && frame != null)
            frame.toFront();
        else {
            frame = new JFrame(Resources.getInstance().getString("Wizard.Frame.Title"));
            // Only a wizard with no parent ends the VM through the close operation.
            if(parent == null)
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(this);
            frame.pack();
            frame.setIconImage(new ImageIcon(LibraryWizard.getResource("images/frameLogo.gif")).getImage());
            frame.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {

                }
                public void windowClosing(WindowEvent e) {
                    // The current step's `postProcess` runs before the window closes.
                    promptSave();
                    if(launchedFromGUI)
                        releaseUI();
                    else
                        System.exit(0);
                }
            });
            frame.setSize(800,600);
            if(parent != null)
                frame.setLocationRelativeTo(parent);
            frame.show();
        }
    }

    protected void releaseUI() {
        // Clearing the frame makes the next `showUI` build a new window.
        this.frame = null;
    }

    /**
     * Runs the current panel's `postProcess` when a step is showing. Failures are only logged, so
     * closing goes ahead regardless.
     */
    protected void promptSave() {
        if(currentKey != null) {
            try {
                AbstractWizardPanel current = (AbstractWizardPanel)panels.get(currentKey);
                current.postProcess();
            }
            catch(Exception e) {
                Resources.logStackTrace(e);
            }
        }
    }

    protected void initUI() {
       setBackground(WHITE);
       setLayout(new BorderLayout(0, 0));

       JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
       // Gives the left button column a width of 130 pixels.
       sp.setDividerLocation(130);
       sp.setBackground(WHITE);
       sp.setOneTouchExpandable(false);
       // The content panel must be built before the button panel: `initButtonBar` calls
       // `reinitButtonStates`, which reads `isEnabled` from every panel in `panels`.
       sp.setRightComponent(initContentPanel());
       sp.setLeftComponent(initButtonPanel());
       add(sp, BorderLayout.CENTER);
    }

    protected JComponent initProgressPanel() {
        progressBar = new JProgressBar(0, 100);
        progressBar.setBackground(WHITE);
        progressBar.setBorder(new EmptyBorder(0,0,0,0));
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
        // Every panel gets the same `props`, this wizard and the `launchedFromGUI` flag.
        AbstractWizardPanel settingsPanel = new SettingsPanel(this.props, this, this.launchedFromGUI);
        AbstractWizardPanel annotatePanel = new AnnotatePanel(this.props, this, this.launchedFromGUI);
        AbstractWizardPanel recordPanel = new RecordPanel(this.props, this, this.launchedFromGUI);
        AbstractWizardPanel buildPanel = new BuildPanel(this.props, this, this.launchedFromGUI);
        AbstractWizardPanel downloadPanel = new DownloadPanel(this.props, this, this.launchedFromGUI);

        panels.put("GeneralSettings", settingsPanel);
        panels.put("AnnotateRecordings", annotatePanel);
        panels.put("RecordAnnouncements", recordPanel);
        panels.put("BuildLibrary", buildPanel);
        panels.put("DownloadLibrary", downloadPanel);

        cards = new JPanel(new CardLayout());
        cards.setBackground(WHITE);

        // Card names must equal the keys used in `panels`, `keyPairs` and the button action
        // commands, or `go` will show the wrong card or fail.
        cards.add(settingsPanel, "GeneralSettings");
        cards.add(annotatePanel, "AnnotateRecordings");
        cards.add(recordPanel, "RecordAnnouncements");
        cards.add(buildPanel, "BuildLibrary");
        cards.add(downloadPanel, "DownloadLibrary");

        return cards;
    }

    protected JPanel initNavigationPanel() {
        navigationPanel = new WizardNavigationPanel("Wizard", this);
        return navigationPanel;
    }

    protected JPanel initButtonPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.add(initButtonBar(), BorderLayout.NORTH);
        p.add(new GradientPanel(WHITE, PURPLE_HAZE, SwingConstants.VERTICAL), BorderLayout.CENTER);
        return p;
    }

    protected JPanel initButtonBar() {
        JPanel tb = new JPanel();
        // Seven equal-height rows for five buttons and one filler, so the last cell stays empty
        // and the buttons keep a fixed height.
        tb.setLayout(new GridLayout(7, 1, 5, 5));
        tb.setBackground(WHITE);
        // The button group keeps only one step toggle selected at a time.
        ButtonGroup bg = new ButtonGroup();
        // Sets the selected toggle colour in the global UIManager defaults, which affects toggle
        // buttons created after this call.
        UIManager.put("ToggleButton.select", PURPLE_HAZE);
        addButton("GeneralSettings", "tools-settings.gif", tb, bg);
        addButton("AnnotateRecordings", "tools-annotate.gif", tb, bg);
        addButton("RecordAnnouncements", "tools-announce.gif", tb, bg);
        addButton("BuildLibrary", "tools-run.gif", tb, bg);
        addButton("DownloadLibrary", "tools-download-lib.gif", tb, bg);
        tb.add(new EmptyPanel());
        // Runs before any step is shown; `currentKey` is still null, so only the step buttons are
        // updated.
        this.reinitButtonStates();
        return tb;
    }

    protected JPanel initStatusPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new GridLayout(0,1));
        p.add(initStatusLabel());
        // Both `initStatusPanel` and `initProgressPanel` assign `progressBar`, so whichever is
        // called last owns the field.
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
     * The label and tooltip are read from the resource keys "Wizard.<key>.Title" and
     * "Wizard.<key>.Tooltip".
     */
    protected AbstractButton addButton(String key, String icon, JComponent toolComponent, ButtonGroup bg) {
        JToggleButton button = new JToggleButton();
        String text = Resources.getInstance().getString("Wizard." + key + ".Title");
        String description = Resources.getInstance().getString("Wizard." + key + ".Tooltip");
        _addButton(button, text, description, icon, null, key, toolComponent);
        bg.add(button);
        return button;
    }

    protected void _addButton(AbstractButton button, String text, String description, String icon, String sicon, String key, JComponent toolComponent) {
        // The action command is the step key, which `actionPerformed` passes straight to `go`.
        button.setActionCommand(key);
        button.setToolTipText(description);
        button.addActionListener(this);
        button.setIcon(new ImageIcon(LibraryWizard.getResource("images/" + icon), description));
        if(sicon != null)
            button.setSelectedIcon(new ImageIcon(LibraryWizard.getResource("images/" + sicon), description));
        if(text != null)
            button.setText(text);
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 2, 1, 3));
        // Unselected buttons paint neither their content area nor their border; `selectButton`
        // turns both on to show the current step.
        button.setContentAreaFilled(false);
        button.setEnabled(true);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setBackground(PURPLE_HAZE);
        toolComponent.add(button);
        this.buttons.put(key, button);
    }

    protected void clearButtons() {
        Iterator i = buttons.values().iterator();
        while(i.hasNext()) {
            AbstractButton b = (AbstractButton)i.next();
            b.setContentAreaFilled(false);
            b.setBorderPainted(false);
        }
    }

    protected void reinitButtonStates() {
        Iterator i = this.buttons.keySet().iterator();
        while(i.hasNext()) {
            String key = (String)i.next();
            AbstractButton b = (AbstractButton)this.buttons.get(key);
            AbstractWizardPanel awp = (AbstractWizardPanel)this.panels.get(key);
            // Each step button follows its panel's `isEnabled`, so a step can stay locked until
            // earlier work is done; `libraryBuilt` calls this method again.
            b.setEnabled(awp.isEnabled());
        }
        reinitNextButtonState();
    }

    protected void reinitNextButtonState()
    {
        // `HashMap.get(null)` returns null before the first `go`, so the next button is left alone
        // until a step is showing.
        AbstractWizardPanel current = (AbstractWizardPanel)this.panels.get(this.currentKey);
        if(current != null)
            this.navigationPanel.setEnabledNext(current.isNextEnabled());
    }

    protected void selectButton(AbstractButton button) {
        button.setContentAreaFilled(true);
        button.setBorderPainted(true);
    }

    protected void selectButton(String key) {
        AbstractButton b = (AbstractButton)buttons.get(key);
        // An unknown key is ignored without error.
        if(b != null)
            selectButton(b);
    }

    private class EmptyPanel extends JPanel {
        public EmptyPanel() {
            // A transparent filler that takes up a grid cell under the step buttons.
            setOpaque(false);
        }
    }

    private class LabelPanel extends JPanel {
        /**
         * A white, opaque panel showing a single label in its centre.
         */
        public LabelPanel(String label) {
            setBackground(LibraryWizard.WHITE);
            setOpaque(true);
            setLayout(new BorderLayout());
            add(new JLabel(label), BorderLayout.CENTER);
        }
    }

    public static URL getResource(String name) {
        // Resolves image paths such as "images/frameLogo.gif" through `Resources`.
        return Resources.getResource(name);
    }

    public static void main(String args[]) {
        try {
            // Standalone start: `launchedFromGUI` is false, so closing the window exits the VM.
            LibraryWizard wiz = new LibraryWizard();
            wiz.showUI();
        }
        catch(Exception e) {
            Resources.logStackTrace(e);
        }
    }
}
