/*
 * Builds a preferences dialog body: a tab pane holding an application tab and a Quabevik tab, with
 * OK and Cancel buttons beneath. Switching tabs calls reset on the tab's bean, and the Quabevik
 * tab is reset only while no successful load has been recorded. The quabevikConnected flag is the
 * shared state: loadedState sets it, reset clears it, and savePrefs writes the Quabevik tab's
 * state only when it is true. OK saves and then closes the dialog through the application view;
 * Cancel closes it without saving.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Preferences panel with application and Quabevik tabs and OK/Cancel buttons.
 */
public class PropertiesBean extends JPanel implements ChangeListener, QuabevikPrefsListener {
    protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);
    /**
     * Bold 11-point font for getHeaderLabel; FONT is the plain counterpart used for the tab titles
     * and getLabel.
     */
    protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

    protected QuabevikPropertiesBean rbPrefs;
    protected ApplicationPropertiesBean uiPrefs;
    protected JTabbedPane tabbedPane;
    
    /**
     * True only after loadedState reports success; cleared by reset.
     */
    protected boolean quabevikConnected = false;
    
    public PropertiesBean() {
        init();
    }

    /**
     * Clears the flag and returns to the application tab. If the Quabevik tab was showing, the
     * index change fires stateChanged, which resets the application tab's bean.
     */
    public void reset() {
        quabevikConnected = false;
        tabbedPane.setSelectedIndex(0);
    }

    /**
     * Application preferences are always saved, but Quabevik state is written only after a
     * successful load. The dialog closes in both cases.
     */
    public void savePrefs() {
        uiPrefs.savePrefs();
        if (quabevikConnected) {
            rbPrefs.saveState();            
        }
        QuabevikUI.getView().closeDialog();
    }

    public void stateChanged(ChangeEvent e) {
        // Selecting tab 1 while connected does nothing, so an already loaded Quabevik tab is not
        // reset. Returning to tab 0 always resets the application tab.
        if (tabbedPane.getSelectedIndex() == 1 && !quabevikConnected) {
            Resources.log("Quabevik tab selected");
            rbPrefs.reset();
        } else if (tabbedPane.getSelectedIndex() == 0) {
            Resources.log("Application tab selected");
            uiPrefs.reset();
        }
    }

    /**
     * On failure the flag stays false and reset is scheduled through AwtUtil.invokeLater under the
     * method name, which moves the dialog back to the application tab.
     */
    public void loadedState(boolean successful) {
        this.quabevikConnected = successful;
        if (!successful) {
            AwtUtil.invokeLater(this, "reset");
        }
    }

    protected void init() {
        setBackground(Colors.LIGHT_GREY);
        setLayout(new BorderLayout());

        add(initTabs(), BorderLayout.CENTER);
        add(initButtons(), BorderLayout.SOUTH);
    }

    protected JPanel initTabs() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.setLayout(new BorderLayout());

        // Both tab beans are created while their addTab arguments are evaluated, and the change
        // listener is attached last. The first tab's selection during addTab therefore never
        // reaches stateChanged, and both beans exist before it can fire.
        tabbedPane = new JTabbedPane();
        tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.UIPrefsTab.Title"),
                new ImageIcon(Resources.getResource("images/edit.gif")), initUIPanel(),
                Resources.getInstance().getString("PrefsDialog.UIPrefsTab.TooltipText"));
        tabbedPane.addTab(Resources.getInstance().getString("PrefsDialog.UIQuabevikTab.Title"),
                new ImageIcon(Resources.getResource("images/rbird.gif")), initQuabevikPanel(),
                Resources.getInstance().getString("PrefsDialog.UIQuabevikTab.TooltipText"));
        tabbedPane.setFont(FONT);
        tabbedPane.setBackgroundAt(0, Colors.LIGHT_GREY);
        tabbedPane.setBackgroundAt(1, Colors.LIGHT_GREY);
        tabbedPane.addChangeListener(this);
        panel.add(tabbedPane, BorderLayout.CENTER);
        return panel;
    }

    protected JPanel initUIPanel() {
        uiPrefs = new ApplicationPropertiesBean();
        return uiPrefs;
    }

    protected JPanel initQuabevikPanel() {
        // Hands this bean to the Quabevik tab's constructor; this class implements
        // QuabevikPrefsListener.
        rbPrefs = new QuabevikPropertiesBean(this);
        return rbPrefs;
    }

    protected JPanel initButtons() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
        panel.add(getOKButton());
        panel.add(getCancelButton());
        return panel;
    }

    protected JButton getOKButton() {
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resources.log("OK");
                savePrefs();
            }
        };
        return createButton("PrefsDialog.OKButton", "images/save.gif", "SAVE", listener, true);
    }
    
    protected JButton getCancelButton() {
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resources.log("CANCEL");
                // Closes without saving, leaving quabevikConnected and the tab beans unchanged.
                QuabevikUI.getView().closeDialog();
            }
        };
        return createButton("PrefsDialog.CancelButton", "images/cancel.gif", "CANCEL", listener, true);
    }
    
    protected JButton createButton(String resourceId, String image, String actionCommand, ActionListener listener,
            boolean isDefault) {
        // Keys are the resource id plus a suffix. For example, PrefsDialog.OKButton gives
        // PrefsDialog.OKButton.Text, .TooltipText and .Mnemonic; each may come back null, which
        // the checks below allow for.
        String text = Resources.getInstance().getString(resourceId + ".Text", true);
        String toolTipText = Resources.getInstance().getString(resourceId + ".TooltipText", true);
        String mnemonic = Resources.getInstance().getString(resourceId + ".Mnemonic", true);
        // -1 marks a missing mnemonic, so setMnemonic is skipped below.
        int code = mnemonic == null ? -1 : AwtUtil.getKeyCode(mnemonic);

        JButton button = new JButton();
        button.setActionCommand(actionCommand);
        // Puts the text to the left of the icon.
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setToolTipText(toolTipText);
        
        if (listener != null) {
            button.addActionListener(listener);
        }
        
        if (image != null) {
            // The tooltip text doubles as the icon's description.
            button.setIcon(new ImageIcon(Resources.getResource(image), toolTipText));
        }

        if (text != null) {
            button.setText(text);
        }

        if (code != -1) {
            button.setMnemonic(code);
        }

        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 2, 1, 3));

        // No button background is painted, so only the text, icon and border show over the parent.
        button.setContentAreaFilled(false);
        if (isDefault) {
            // Pressing Enter while the button has focus clicks it
            button.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Uses the event source rather than a captured button, so the listener
                        // works for whichever button it is attached to. doClick fires the same
                        // action listeners as a mouse click.
                        JButton button = (JButton) e.getSource();
                        button.doClick();
                    }
                }
            });
        }
        return button;
    }
    
    /**
     * Bold grey label in HEADER_FONT; getLabel gives the plain FONT version.
     */
    protected JLabel getHeaderLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(HEADER_FONT);
        label.setForeground(Colors.DGREY);
        return label;
    }

    protected JLabel getLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(FONT);
        return label;
    }
}
