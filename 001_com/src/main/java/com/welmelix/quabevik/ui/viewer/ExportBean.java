/*
 * Builds the export dialog's contents. The user picks either the whole visit, with optional song
 * and notes audio, or the selected recording, as MP3 or WAV plus an optional BWPi box when that
 * feature is enabled, and the choice is passed to the controller. The constructor calls init,
 * which lays out the panel once; the factory methods it reaches create the controls, store them in
 * fields, and read each initial state from saved UI properties. Choosing a top-level radio button
 * enables only its own sub-options. OK writes every choice back as a UI property and then starts
 * the export, while Cancel closes the dialog.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ExportBean extends GradientPanel {

    protected static final Insets INDENT = new Insets(0, 30, 0, 0);

    protected static final Font HEADER_FONT =
        new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

    /**
     * These control fields are filled only by the factory methods that init reaches, so they stay
     * null until init has run; ok, saveUISettings and setEnableSubButtons all rely on them being
     * set.
     */
    protected JRadioButton visitButton;
    protected JRadioButton recordingButton;
    protected JRadioButton mp3Button;
    protected JRadioButton wavButton;

    protected JCheckBox songBox;
    protected JCheckBox notesBox;
    /**
     * Created only when isBWPiEnabled is true, so every read of this field sits behind that same
     * check.
     */
    protected JCheckBox bwpiBox;

    protected JButton okButton;
    protected JButton cancelButton;

    /**
     * Keeps visit and recording mutually exclusive, just as mp3OrWavGroup does for the two audio
     * formats.
     */
    protected ButtonGroup visitOrRecordingGroup = new ButtonGroup();
    protected ButtonGroup mp3OrWavGroup = new ButtonGroup();

    public ExportBean() {
        // init runs after the super constructor returns, and by then the ButtonGroup field
        // initializers have run, so the button factories can add buttons to the groups.
        super(Colors.LIGHT_GREY, Colors.WHITE, 1);
        init();
    }

    public void cancel() {
        QuabevikUI.getView().closeDialog();
    }

    /**
     * Settings are saved before the export so the next dialog opens with these choices. Any state
     * other than the visit radio being selected takes the recording path.
     */
    public void ok() {
        saveUISettings();
        if (visitButton.isSelected()) {
            ExportOptions options =
                new ExportBeanOptions(
                    songBox.isSelected(),
                    notesBox.isSelected());
            QuabevikUI.getController()
                .exportSelectedVisit(options);
        } else {
            // When BWPi is disabled, bwpiBox was never created, so a constant false is passed
            // instead of reading it.
            if (Resources.getInstance().isBWPiEnabled()) {
                QuabevikUI.getController()
                    .exportSelectedRecording(
                        mp3Button.isSelected(),
                        wavButton.isSelected(),
                        bwpiBox.isSelected());
            } else {
                QuabevikUI.getController()
                    .exportSelectedRecording(
                        mp3Button.isSelected(),
                        wavButton.isSelected(),
                        false);
            }
        }
    }

    /**
     * Stores each control as a "true"/"false" string under its own key. Every write passes false
     * as the last argument except the BWPi one, which passes true and is made only when BWPi is
     * enabled.
     */
    protected void saveUISettings() {
        Resources.getInstance().setUIProperty(
            "ExportBean.ExportVisit",
            isSelected(visitButton), false);
        Resources.getInstance().setUIProperty(
            "ExportBean.ExportRecording",
            isSelected(recordingButton), false);
        Resources.getInstance().setUIProperty(
            "ExportBean.ExportIncludeSong",
            isSelected(songBox), false);
        Resources.getInstance().setUIProperty(
            "ExportBean.ExportIncludeNotes",
            isSelected(notesBox), false);
        Resources.getInstance().setUIProperty(
            "ExportBean.ExportAsMp3",
            isSelected(mp3Button), false);
        Resources.getInstance().setUIProperty(
            "ExportBean.ExportAsWav",
            isSelected(wavButton), false);
        if (Resources.getInstance().isBWPiEnabled()) {
            Resources.getInstance().setUIProperty(
                "ExportBean.ExportAsBWPi",
                isSelected(bwpiBox), true);
        }
    }

    /**
     * String.valueOf turns the selection into the "true"/"false" text that saveUISettings stores.
     */
    protected String isSelected(JToggleButton button) {
        return String.valueOf(button.isSelected());
    }

    /**
     * Places the header at the top, the options in the middle and the buttons at the bottom,
     * inside a transparent padded panel so the gradient background shows through.
     */
    protected void init() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(3, 7, 3, 5));
        p.setLayout(new BorderLayout());
        p.add(getHeaderLabel(Resources.getInstance()
            .getString("ExportBean.SelectOptions")), BorderLayout.NORTH);
        p.add(getOptionsPanel(), BorderLayout.CENTER);
        p.add(getButtonPanel(), BorderLayout.SOUTH);
        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);
    }


    /**
     * With nothing saved, visit defaults to true and recording to false, so song and notes start
     * enabled and MP3/WAV disabled. setEnableSubButtons must come after both sub-panels are built,
     * because it touches the boxes and buttons created inside them.
     */
    protected JPanel getOptionsPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new GridLayout(2,1,0,0));
        boolean visitOptionSelected =
            Resources.getInstance().isSet("ExportBean.ExportVisit", true);
        boolean recordingOptionSelected =
            Resources.getInstance().isSet("ExportBean.ExportRecording", false);
        p.add(getVisitPanel(visitOptionSelected));
        p.add(getRecordingPanel(recordingOptionSelected));

        setEnableSubButtons(visitOptionSelected, recordingOptionSelected);
        return p;
    }

    /**
     * Enables each group of sub-options only under its own parent choice; the BWPi box is touched
     * only when it exists.
     */
    protected void setEnableSubButtons(boolean visitOptionSelected,
            boolean recordingOptionSelected) {
        songBox.setEnabled(visitOptionSelected);
        notesBox.setEnabled(visitOptionSelected);
        mp3Button.setEnabled(recordingOptionSelected);
        wavButton.setEnabled(recordingOptionSelected);
        if (Resources.getInstance().isBWPiEnabled()) {
            bwpiBox.setEnabled(recordingOptionSelected);
        }
    }

    protected JPanel getVisitPanel(boolean selected) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.setBorder(new EmptyBorder(5, 0, 0, 0));
        p.add(getVisitButton(selected), BorderLayout.NORTH);
        p.add(getVisitBoxPanel(), BorderLayout.CENTER);
        return p;
    }

    protected JPanel getRecordingPanel(boolean selected) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.setBorder(new EmptyBorder(5, 0, 0, 0));
        p.add(getRecordingButton(selected), BorderLayout.NORTH);
        p.add(getRecordingBoxPanel(), BorderLayout.CENTER);
        return p;
    }

    protected JRadioButton getVisitButton(boolean selected) {
        visitButton = new JRadioButton(Resources.getInstance()
            .getString("ExportBean.EntireVisit"));
        visitButton.setFont(FONT);
        visitButton.setOpaque(false);
        visitButton.setSelected(selected);
        // Passes fixed flags rather than reading state, because clicking a button in the group
        // always leaves that button selected.
        visitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setEnableSubButtons(true, false);
            }
        });
        visitOrRecordingGroup.add(visitButton);
        return visitButton;
    }

    protected JRadioButton getRecordingButton(boolean selected) {
        recordingButton = new JRadioButton(Resources.getInstance()
            .getString("ExportBean.SelectedRecording"));
        recordingButton.setFont(FONT);
        recordingButton.setOpaque(false);
        recordingButton.setSelected(selected);
        // Mirror of the visit listener: it disables song and notes and enables the format choices.
        recordingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setEnableSubButtons(false, true);
            }
        });
        visitOrRecordingGroup.add(recordingButton);
        return recordingButton;
    }


    protected JCheckBox getSongBox() {
        songBox = new JCheckBox(
            Resources.getInstance().getString("ExportBean.SelectSong"));
        songBox.setFont(FONT);
        songBox.setOpaque(false);
        // Defaults to included when no setting is saved; the 30-pixel left border indents the box
        // under its parent radio button.
        songBox.setSelected(
            Resources.getInstance().isSet("ExportBean.ExportIncludeSong", true));
        songBox.setBorder(new EmptyBorder(0, 30, 0, 0));
        return songBox;
    }

    protected JCheckBox getNotesBox() {
        notesBox = new JCheckBox(
            Resources.getInstance().getString("ExportBean.SelectNotes"));
        notesBox.setFont(FONT);
        notesBox.setOpaque(false);
        notesBox.setSelected(
            Resources.getInstance().isSet("ExportBean.ExportIncludeNotes", true));
        notesBox.setBorder(new EmptyBorder(0, 30, 0, 0));
        return notesBox;
    }

    protected JRadioButton getMp3Button() {
        mp3Button = new JRadioButton(
            Resources.getInstance().getString("ExportBean.ExportAsMp3"));
        mp3Button.setFont(FONT);
        mp3Button.setOpaque(false);
        // With nothing saved, MP3 defaults to selected and WAV to not selected, so a first run
        // exports as MP3.
        mp3Button.setSelected(
            Resources.getInstance().isSet("ExportBean.ExportAsMp3", true));
        mp3Button.setBorder(new EmptyBorder(0, 30, 0, 0));
        mp3OrWavGroup.add(mp3Button);
        return mp3Button;
    }

    protected JRadioButton getWavButton() {
        wavButton = new JRadioButton(
            Resources.getInstance().getString("ExportBean.ExportAsWav"));
        wavButton.setFont(FONT);
        wavButton.setOpaque(false);
        wavButton.setSelected(
            Resources.getInstance().isSet("ExportBean.ExportAsWav", false));
        wavButton.setBorder(new EmptyBorder(0, 30, 0, 0));
        mp3OrWavGroup.add(wavButton);
        return wavButton;
    }

    protected JCheckBox getBWPiBox() {
        bwpiBox = new JCheckBox(
            Resources.getInstance().getString("ExportBean.ExportAsBWPi"));
        bwpiBox.setFont(FONT);
        bwpiBox.setOpaque(false);
        bwpiBox.setSelected(
            Resources.getInstance().isSet("ExportBean.ExportAsBWPi", false));
        bwpiBox.setBorder(new EmptyBorder(0, 30, 0, 0));
        return bwpiBox;
    }

    /**
     * Concatenates the localized text for textKey with an img tag whose src is the given icon path
     * after a classpath: prefix, all wrapped in html tags.
     */
    protected String getHtml(String textKey, String icon) {
        return "<html>" + Resources.getInstance().getString(textKey)
            + "<img src=classpath:" + icon + "></html>";
    }


    protected JPanel getButtonPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        p.add(getOKButton());
        p.add(getCancelButton());
        return p;
    }


    protected JPanel getVisitBoxPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new GridLayout(2, 1, 1, 1));
        p.add(getSongBox());
        p.add(getNotesBox());
        return AwtUtil.wrap(p, BorderLayout.NORTH);
    }

    protected JPanel getRecordingBoxPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        // The grid always has three rows; when BWPi is disabled only two cells are filled and the
        // third row stays empty.
        p.setLayout(new GridLayout(3, 1, 1, 1));
        p.add(getMp3Button());
        p.add(getWavButton());
        if (Resources.getInstance().isBWPiEnabled()) {
            p.add(getBWPiBox());
        }
        return AwtUtil.wrap(p, BorderLayout.NORTH);
    }


    protected JButton getCancelButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        // Both buttons are built by createButton, with Enter handling turned on, so pressing Enter
        // on the focused button has the same effect as clicking it.
        cancelButton =
            createButton(
                "ExportBean.CancelButton",
                "images/cancel.gif", "Cancel", l, true);
        return cancelButton;
    }

    protected JButton getOKButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        };
        okButton = createButton("ExportBean.OKButton",
            "images/ok.gif", "OK", l, true);
        return okButton;
    }

    /**
     * Loads the image from the URL that Resources.getResource returns for the given path.
     */
    protected Icon getIcon(String icon) {
        return new ImageIcon(Resources.getResource(icon));
    }

    /**
     * Reads up to three localized strings from the key: for "ExportBean.OKButton" these are
     * "ExportBean.OKButton.Text", ".TooltipText" and ".Mnemonic". The icon, text and mnemonic are
     * applied only when present, and the listener only when it is not null.
     */
    protected JButton createButton(
        String key, String icon, String cmd, ActionListener listener,
        boolean fireOnEnter) {
        String text =
            Resources.getInstance().getString(key + ".Text");
        String description =
            Resources.getInstance().getString(key + ".TooltipText", true);
        String value =
            Resources.getInstance().getString(key + ".Mnemonic", true);
        // -1 marks "no mnemonic" and is tested below before setMnemonic is called.
        int mnemonic = value == null ? -1 : AwtUtil.getKeyCode(value);

        JButton button = new JButton();
        button.setActionCommand(cmd);
        // Puts the label text to the left of the icon.
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setToolTipText(description);
        if (listener != null) {
            button.addActionListener(listener);
        }
        if (icon != null) {
            button.setIcon(
                new ImageIcon(Resources.getResource(icon), description));
        }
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
            // Make the button fire when user hits Enter key.
            button.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        JButton b = (JButton) e.getSource();
                        // doClick runs the button's action listeners as a real click would, so
                        // Enter on OK calls ok().
                        b.doClick();
                    }
                }
            });
        }
        return button;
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

    /**
     * Captures the two check box states at the moment OK is pressed and serves them to
     * exportSelectedVisit through the ExportOptions interface.
     */
    private class ExportBeanOptions implements ExportOptions {
        boolean includeSong;
        boolean includeNotes;

        public ExportBeanOptions(boolean includeSong, boolean includeNotes) {
            this.includeSong = includeSong;
            this.includeNotes = includeNotes;
        }

        public boolean includeSongAudio() {
            return includeSong;
        }

        public boolean includeNotesAudio() {
            return includeNotes;
        }
    }
}
