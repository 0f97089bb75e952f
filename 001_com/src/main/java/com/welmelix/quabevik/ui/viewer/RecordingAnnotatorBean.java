/*
 * Builds and runs a Swing panel for annotating one recording: a time label and clickable waveform
 * on top, then a grid of rating, species, quantity and comment editors, a button that adds rows,
 * and play, save and cancel buttons. setRecording stores the visit and bean and calls init, which
 * first releases the previous components and then lays everything out in one GridBagLayout through
 * a shared constraints object. Each annotation row's editors are kept in widgetsList at index row
 * minus 2. Saving reads every row back through createAnnotation, drops blank rows and passes the
 * result to the model. Species typed by hand are added to the model when their editor loses focus,
 * or at save time.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.ElementExistsException;
import com.welmelix.quabevik.data.lang.Waveform;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.VoiceNote;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

public class RecordingAnnotatorBean extends JPanel implements ActionListener {

    /**
     * Preferred pixel width of the waveform panel; its height is fixed at 25 in initProgressBar.
     */
    public static final int PROGRESS_WIDTH = 400;

    protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);

    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * One Insets instance is shared by every cell, so it must not be mutated.
     */
    protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

    /**
     * Four star icons whose index equals the star count (0 to 3). Every rating combo box uses this
     * array, so the selected index is the rating that gets saved.
     */
    protected static final Object[] STARS_LIST;

    static
    {
        STARS_LIST = new Object[4];
        STARS_LIST[0] = new ImageIcon(Resources.getResource("images/0star.gif"));
        STARS_LIST[1] = new ImageIcon(Resources.getResource("images/1star.gif"));
        STARS_LIST[2] = new ImageIcon(Resources.getResource("images/2star.gif"));
        STARS_LIST[3] = new ImageIcon(Resources.getResource("images/3star.gif"));
    }

    /**
     * Built in init from a resource pattern before any label is made; initTimeLabel and
     * initNotePanel format with it, so they must run after it is set.
     */
    protected DateFormat timeFormat;

    protected Recording recording;

    /**
     * Set by the add helpers when isFirst is true: the rating box of the first annotation, or of
     * the blank row when there are none.
     */
    protected JComponent firstComponent;

    /**
     * Grid row of the newest blank annotation row; the more button shares this row and the button
     * panel sits one row below.
     */
    protected int lastEditRow;

    protected GridBagLayout layout;
    protected GridBagConstraints constraints;
    protected JButton moreButton;
    protected JPanel buttonPanel;
    protected JPanel container;
    /**
     * Holds one AnnotationWidgets per annotation row, in row order; position i belongs to grid row
     * i + 2.
     */
    protected List widgetsList = new ArrayList();
    /**
     * Passed back to the model together with the recording id when annotations are saved.
     */
    protected long visitId;

    protected PlayPauseButton playPauseButton;
    protected WaveformPanel progressBar;
    protected RecordingBean recordingBean;

    /**
     * Constructor.
     */
    public RecordingAnnotatorBean() {
        // Focusable so the panel itself can receive key events for its own KeyHandler.
        setMinimumSize(new Dimension(430, 80));
        setFocusable(true);
        addKeyListener(new KeyHandler(0));
    }

    /**
     * Sets the recording for this annotator bean.
     *
     * @param visitId
     * @param timeZone
     * @param recordingBean
     */
    public void setRecording(long visitId, String timeZone, RecordingBean recordingBean) {
        // The recording is taken from the bean rather than passed in, so the bean must already
        // hold it; init then rebuilds the whole panel for it.
        this.visitId = visitId;
        this.recordingBean = recordingBean;
        this.recording = recordingBean.getRecording();
        init(this.recording, timeZone, recordingBean.getTask());
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent e) {
        // The only command handled; the event source must be a Waveform, which then replaces
        // whatever the progress bar was built with (possibly null).
        if (e.getActionCommand().equals("INITIALIZED"))
        {
            progressBar.setWaveform((Waveform)e.getSource());
        }
    }

    /**
     * Sets the first component to receive focus.
     */
    public void initFocus() {
        // Requires init to have run, since firstComponent is only set while rows are added.
        firstComponent.requestFocusInWindow();
    }

    /**
     * Gets the recording
     *
     * @return the recording
     */
    public Recording getRecording() {
        return recording;
    }

    public void setPlayPauseButton(String cmd) {
        // Null after release and before init builds the button panel, so calls in that window are
        // ignored.
        if (playPauseButton != null) {
            playPauseButton.set(cmd);
        }
    }

    public void rewind() {
        // The null checks make rewind and setValue no-ops while the panel is between release and
        // init.
        if(progressBar != null)
            progressBar.setValue(0);
    }

    public void setValue(int value) {
        if(progressBar != null)
            progressBar.setValue(value);
    }

    /**
     * Initializes this ui component
     */
    protected void init(Recording recording, String timeZone, Task task) {
        // Removes the old components and widgets first, so rows rebuilt below start at widgetsList
        // index 0 and are appended in order.
        release();
        timeFormat = new SimpleDateFormat(
                Resources.getInstance().getString(
                        "RecordingAnnotator.TimeFormat"));
        // With no zone given, the format keeps the JVM default time zone.
        if (timeZone != null)
            timeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));

        setLayout(new BorderLayout());
        setBackground(Colors.SMELON);
        setBorder(new LineBorder(Colors.DMELON, 1));

        container = new JPanel();
        container.setBorder(new EmptyBorder(5,5,5,5));
        container.setOpaque(false);
        add(container, BorderLayout.NORTH);

        layout = new GridBagLayout();
        container.setLayout(layout);
        constraints = new GridBagConstraints();

        // Created before the grid so the mouse handler and the playback methods can reach it
        // through the field.
        progressBar = initProgressBar(task, recording.getNote());
        // Row 0: label panel in column 0, waveform spanning columns 1 to 4. Row 1 holds the
        // headers, and annotations start at row 2.
        add(container, initLabelPanel(recording), 0, 0, layout, constraints, false);
        add(container, progressBar, 1, 0, 4, 1, layout, constraints, false);
        // The wrapped panel is not added to this container here.
        AwtUtil.wrap(initNotePanel(recording), BorderLayout.WEST);

        add(container, getHeaderLabel(Resources.getInstance()
                .getString("RecordingAnnotator.RatingLabel")), 0, 1, layout, constraints, false);
        add(container, getHeaderLabel(Resources.getInstance()
               .getString("RecordingAnnotator.SpeciesLabel")), 1, 1, layout, constraints, false);
        add(container, getHeaderLabel(Resources.getInstance()
                .getString("RecordingAnnotator.QuantityLabel")), 2, 1, layout, constraints, false);
        add(container, getHeaderLabel(Resources.getInstance()
                .getString("RecordingAnnotator.CommentLabel")), 3, 1, layout, constraints, false);
        Annotation[] annotations = recording.getAnnotations();
        // A null annotation array is treated as empty, so only the blank row is built.
        int len = (annotations == null) ? 0 : annotations.length;

        if(annotations != null) {
            for(int i = 0;i < len;i++) {
                Annotation a = annotations[i];
                // Only the first existing annotation gets initial focus.
                addAnnotation(container, i + 2, a, layout, constraints, (i == 0));
            }
        }

        // Example: with 2 annotations in rows 2 and 3, the blank row is row 4, the more button
        // sits at column 5 of row 4 and the button panel at row 5.
        lastEditRow = len + 2;
        addAnnotation(container, lastEditRow, createEmptyAnnotation(), layout, constraints, len == 0);

        moreButton = getMoreButton();
        add(container, moreButton, 5, lastEditRow, layout, constraints, false);

        buttonPanel = initButtonPanel();
        addRow(container, buttonPanel, lastEditRow + 1, layout, constraints);

        // Components were added after the panel may already be showing, so layout is recomputed.
        revalidate();
    }

    protected JPanel initLabelPanel(Recording recording) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout());
        p.add(initTimeLabel(recording));
        // Note type decides whether an icon or an empty label follows the time.
        p.add(initNoteLabel(recording.getNote()));
        return p;
    }

    protected JLabel initTimeLabel(Recording recording) {
        JLabel timeLabel = new JLabel(timeFormat.format(recording
                .getStartDate()));
        timeLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        timeLabel.setBorder(new EmptyBorder(0, 0, 0, 0));

        return timeLabel;
    }

    protected JLabel initNoteLabel(Note note) {
        // Song notes get one icon and voice notes another; any other note, including null, gets an
        // empty label so the flow layout keeps its slot.
        if (note instanceof SongNote) {
            return new JLabel(new ImageIcon(Resources
                    .getResource("images/songNote.gif")));
        } else if (note instanceof VoiceNote) {
            return new JLabel(new ImageIcon(Resources
                    .getResource("images/textNote.gif")));
        } else {
            return new JLabel("");
        }
    }

    protected WaveformPanel initProgressBar(Task task, Note note) {
        // Default colors apply to every note except SongNote, which switches to the green pair.
        Color color = Colors.DGREY_BLUE;
        Color visitedColor = Colors.DPURPLE;
        if (note instanceof SongNote) {
            color = Colors.GREEN;
            visitedColor = Colors.DARK_GREEN;
        }
        // With no player on the task the panel starts without a waveform; actionPerformed can
        // supply one later.
        Waveform waveform = (task.getPlayer() == null ? null : task.getPlayer().getWaveform());
        WaveformPanel wp = new WaveformPanel(waveform, color, visitedColor);
        wp.setPreferredSize(new Dimension(PROGRESS_WIDTH, 25));
        wp.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                handleMousePressed(e);
            }
        });
        return wp;
    }

    /**
     * Converts a single left click into a fraction of the bar's width. Example: x = 100 on a 400
     * pixel bar gives 0.25, which the recording bean receives. Double clicks and other buttons are
     * ignored.
     */
    protected void handleMousePressed(MouseEvent e) {
        int cc = e.getClickCount();
        if (cc == 1 && e.getButton() == MouseEvent.BUTTON1) {
            int x = e.getX();
            int w = progressBar.getWidth();
            double percent = (double)x / w;
            Resources.log("Mouse click at " + x + "/" + w + " = " + percent);
            if (recordingBean != null)
                recordingBean.setPercent(percent);
        }
    }

    /**
     * Called just before initializing a new recording.
     * Removes all components, releases the annotation widgets
     * and drops the references to the play button and progress bar.
     */
    protected void release() {
        // Nulling the button and bar makes the playback setters no-ops until init creates new
        // ones.
        removeAll();
        releaseWidgets();
        playPauseButton = null;
        progressBar = null;
    }

    /**
     * Releases the current set of widgets and removes references to them.
     */
    protected void releaseWidgets() {
        // Each row releases its species box before the list is emptied, so no row keeps references
        // after a rebuild.
        for(int i = 0;i < widgetsList.size();i++) {
            AnnotationWidgets widgets = (AnnotationWidgets)widgetsList.get(i);
            widgets.release();
        }
    
        widgetsList.clear();
    }

    /**
     * Adds a new annotation row.
     */
    protected void newAnnotationRow() {
        // The new row gets isFirst true, so focus moves to its rating box. The more button and
        // button panel are then moved down by updating their constraints, not by re-adding them.
        lastEditRow++;
        addAnnotation(container, lastEditRow, createEmptyAnnotation(), layout, constraints, true);
        setConstraints(moreButton, 5, lastEditRow, 1, 1, layout, constraints);
        setRowConstraints(buttonPanel, lastEditRow + 1, layout, constraints);
        // Deferred so the dialog is resized and focus requested after the new components have been
        // added.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                QuabevikUI.getView().resizeRecordingDialog();
                RecordingAnnotatorBean.this.initFocus();
            }
        });
    }

    protected JPanel initButtonPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0));
        // The controller receives the PLAY command; later setPlayPauseButton calls change the
        // button through set.
        playPauseButton = createPlayPauseButton("RecordingAnnotator.PlayButton", "images/play.gif", "PLAY", QuabevikUI.getController(), true);
        p.add(playPauseButton);
        p.add(getOKButton());
        p.add(getCancelButton());
        return p;
    }

    protected JPanel initNotePanel(Recording recording) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout(3, 3));
        // Same label setup as initTimeLabel, wrapped at the west of a BorderLayout panel.
        JLabel timeLabel = new JLabel(timeFormat.format(recording.getStartDate()));
        timeLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        timeLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        p.add(timeLabel, BorderLayout.WEST);
        return p;
    }

    /**
     * Creates a table header label.
     */
    protected JLabel getHeaderLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(HEADER_FONT);
        return l;
    }

    /**
     * Adds a new annotation row at the specified row index.
     *
     * @param row Row index to add comonent.
     * @param a Annotation to add.
     * @param isFirst If true, this will be the first component to focus.
     */
    protected void addAnnotation(JPanel p, int row, Annotation a, GridBagLayout layout, GridBagConstraints constraints, boolean isFirst) {
        // Widget index is row - 2 because rows 0 and 1 are the waveform and header rows.
        AnnotationWidgets widgets = getAnnotationWidgets(a, row - 2);
        add(p, widgets.rating, 0, row, layout, constraints, isFirst);
        add(p, widgets.species, 1, row, layout, constraints, false);
        add(p, widgets.quantity, 2, row, layout, constraints, false);
        add(p, widgets.comment, 3, row, layout, constraints, false);
    }

    /**
     * Gets an AnnotationWidgets for an Annotation.
     *
     * @param a
     * @return AnnotationWidgets for a
     */
    protected AnnotationWidgets getAnnotationWidgets(Annotation a, int index) {
        // Builds fresh editors from the annotation's current values. A free position is replaced,
        // the next position appends, and a gap beyond the list end only logs, leaving the widgets
        // unsaved.
        AnnotationWidgets aw = new AnnotationWidgets(a, getStarsEditor(a.getStars()),
                getSpeciesEditor(a.getSpecies()), getQuantityEditor(a.getQuantity()), getCommentEditor(a.getComment()));
        if(widgetsList.size() > index) {
            widgetsList.set(index, aw);
        } else if(widgetsList.size() == index) {
            widgetsList.add(aw);
        } else {
            Resources.log("Error in RecordingAnnotatorBean: widgetsList.size=" + widgetsList.size() + " index=" + index + " huh?");
        }

        return aw;
    }

    /**
     * Gets the combo box for editing the number of stars.
     *
     * @param stars
     * @return JComboBox for the stars
     */
    protected JComboBox getStarsEditor(int stars) {
        JComboBox cb = new JComboBox(STARS_LIST);
        // Values outside 0 to 3 leave the combo box on its default first item, so for example 5
        // stars is shown as 0 stars and saved as 0 if untouched.
        if (stars >= 0 && stars < STARS_LIST.length)
            cb.setSelectedIndex(stars);
        cb.setEditable(false);
        cb.setBackground(Colors.SMELON);
        cb.setPreferredSize(new Dimension(69, 20));
        cb.setBorder(new EmptyBorder(0, 0, 0, 0));
        addKeyListener(cb);
        return cb;
    }

    /**
     * Gets the SpeciesComboBox for editing a species
     * @param species species to select
     * @return SpeciesComboBox
     */
    protected SpeciesComboBox getSpeciesEditor(Species species) {
        // Auto-complete is turned off on Mac.
        boolean useAutoComplete = !Resources.isMac();
        SpeciesComboBox scb = new SpeciesComboBox(species, useAutoComplete);
        scb.setEditable(true);
        Component c = scb.getEditor().getEditorComponent();
        // The cast chain needs the editor component to be a text component whose document is a
        // SpeciesEditorDocument; anything else throws ClassCastException on focus loss.
        c.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                // A typed species that is not in the list yet gets added
                JTextComponent c = (JTextComponent) e.getSource();
                SpeciesEditorDocument doc = (SpeciesEditorDocument) c.getDocument();
                addSpeciesLater(doc.getComboBox());
            }
        });
        // The key handler goes on the editor's text component, where typing happens, not on the
        // combo box.
        addKeyListener(scb.getEditor().getEditorComponent());
        return scb;
    }

    /**
     * Gets the quantity editor.
     *
     * @param quantity
     * @return JTextField for the quantity editor
     */
    protected JTextField getQuantityEditor(String quantity) {
        JTextField t = new JTextField(5);
        t.setText(quantity);
        t.setFont(FONT);
        addKeyListener(t);
        return t;
    }

    /**
     * Gets the comment editor.
     *
     * @param comment
     * @return JTextField for the comment.
     */
    protected JTextField getCommentEditor(String comment) {
        JTextField t = new JTextField(25);
        t.setText(comment);
        t.setFont(FONT);
        addKeyListener(t);
        return t;
    }

    /**
     * Adds a KeyListener to the component, after removing its own
     * bindings for the right, left and F5 keys.
     *
     * @param c Component to add the KeyListener.
     */
    protected void addKeyListener(Component c) {
        // Only JComponents have input maps; other components just get the key handler.
        if(c instanceof JComponent) {
            JComponent jc = (JComponent)c;
            InputMap im = jc.getInputMap();
            if(im != null) {
                // Removes the right, left and F5 bindings from the component's focused-state input
                // map before the KeyHandler is attached.
                im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
                im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
                im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            }
        }

        c.addKeyListener(new KeyHandler(0));
    }

    protected void addSpeciesLater(SpeciesComboBox cb) {
        // Names that are empty after trimming, or already in the box, are not added.
        String speciesName = cb.getSelectedSpecies().getDescription().trim();
        Resources.log("selected " + speciesName + ", combo.contains(" + speciesName + ")=" + cb.contains(speciesName));
        if (!speciesName.equals("") && !cb.contains(speciesName))
            AwtUtil.invokeLater(this, "addSpecies", speciesName);
    }

    /**
     * Adds a new species to the model.
     *
     * @param speciesName
     */
    public void addSpecies(String speciesName) {
        Resources.log("adding Species " + speciesName);
        try {
            // Both failure paths show a dialog and return normally, so a caller such as
            // createAnnotation carries on afterwards.
            QuabevikUI.getModel().addSpecies(speciesName, true);
        } catch (ElementExistsException e) {
            Object[] args = new Object[1];
            args[0] = speciesName;
            // The species name fills placeholder {0} of the localized message.
            String msg = MessageFormat.format(Resources.getInstance().getString("RecordingAnnotator.SaveError.SpeciesAlreadyExits"), args);
            JOptionPane.showMessageDialog(this, msg, Resources.getInstance().getString("RecordingAnnotator.ErrorDialog.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
        }
        catch (Exception e) {
            Resources.logStackTrace(e);
            JOptionPane.showMessageDialog(this, Resources.getInstance().getString("RecordingAnnotator.SaveError.NewSpeciesGeneral"), Resources.getInstance().getString("RecordingAnnotator.ErrorDialog.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
        }
    }

    protected JButton getMoreButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newAnnotationRow();
            }
        };
        return createButton("RecordingAnnotator.MoreButton", "images/newAnnotation.gif", "MORE", l, true);
    }

    protected JButton getOKButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog closes only when saving succeeds; on failure it stays open with the
                // edits intact.
                if (saveAnnotations()) {
                    QuabevikUI.getView().closeDialog();
                }
            }
        };
        return createButton("RecordingAnnotator.OKButton", "images/save.gif", "SAVE", l, true);
    }

    protected JButton getCancelButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                QuabevikUI.getView().closeDialog();
            }
        };
        return createButton("RecordingAnnotator.CancelButton", "images/cancel.gif", "CANCEL", l, true);
    }

    protected boolean saveAnnotations() {
        try {
            // Rows for which createAnnotation returns null are skipped, so an all-blank grid saves
            // an empty array.
            List l = new ArrayList();
            for (int i = 0; i < widgetsList.size(); i++) {
                AnnotationWidgets widgets = (AnnotationWidgets) widgetsList.get(i);
                Annotation a = createAnnotation(widgets);
                if(a != null)
                    l.add(a);                
            }

            Annotation[] annotations = new Annotation[l.size()];
            l.toArray(annotations);

            // The whole set replaces the recording's annotations in one call; any exception is
            // logged and reported, and false is returned.
            QuabevikUI.getModel().updateAnnotations(visitId, recording.getId(), annotations);

            return true;
        } catch (Exception e) {
            Resources.logStackTrace(e);
            JOptionPane.showMessageDialog(this, Resources.getInstance().getString("RecordingAnnotator.SaveError.General"), Resources.getInstance().getString("RecordingAnnotator.ErrorDialog.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
            return false;
        }
    }

    protected Annotation createAnnotation(AnnotationWidgets widgets) {
        // The row's existing Annotation object is updated in place and returned, not copied.
        Annotation annotation = widgets.annotation;
        int rating = widgets.rating.getSelectedIndex();
        Species s = (Species) widgets.species.getSelectedItem();
        // An id of 0 marks a species not found in the list, so it is first looked up by
        // description in the combo model.
        if (s.getId() == 0)
            s = widgets.species.getSpeciesComboBoxModel().findByDescription(s);
        if (s.getId() == 0) {
            // typed and saved before the box lost focus: joins the list as it does then
            addSpecies(s.getDescription());
            // Looks the species up again after addSpecies, so the saved annotation carries the id
            // assigned by the model.
            s = widgets.species.getSpeciesComboBoxModel().findByDescription(s);
        }
        String quantity = widgets.quantity.getText().trim();
        String comment = widgets.comment.getText().trim();
        // A row with blank quantity and comment and a species id of -99 is not saved.
        if (quantity.equals("") && comment.equals("") && s.getId() == -99L)
            return null;
        annotation.setStars(rating);
        // A species id of -99 is stored as a null species.
        if (s.getId() != -99L) {
            annotation.setSpecies(s);
        } else {
            annotation.setSpecies(null);
        }
        annotation.setQuantity(quantity);
        annotation.setComment(comment);
        return annotation;
    }

    protected Annotation createEmptyAnnotation() {
        // Each blank row gets its own new instance, so rows never share an Annotation when saved.
        return new Annotation(0, Species.valueOf(""), "", "", 0);
    }

    /**
     * Creates a new button for this panel.
     *
     * @param key Resource key to use for button properties.
     * @param icon Path to button icon.
     * @param cmd ActionCommand of the button.
     * @param listener ActionListener for the button.
     * @param fireOnEnter True if the button fires when enter is pressed.
     * @return JButton
     */
    protected PlayPauseButton createPlayPauseButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
        // PlayPauseButton goes through the same setup as plain buttons, which requires it to be a
        // JButton subtype.
        PlayPauseButton b = new PlayPauseButton();
        initButton(b, key, icon, cmd, listener, fireOnEnter);
        return b;
    }

    /**
     * Creates a new button for this panel.
     *
     * @param key Resource key to use for button properties.
     * @param icon Path to button icon.
     * @param cmd ActionCommand of the button.
     * @param listener ActionListener for the button.
     * @param fireOnEnter True if the button fires when enter is pressed.
     * @return JButton
     */
    protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
        return initButton(new JButton(), key, icon, cmd, listener, fireOnEnter);
    }

    protected JButton initButton(JButton button, String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter) {
        // Properties come from the key plus a suffix, for example
        // RecordingAnnotator.OKButton.Text. A missing value leaves that property unset.
        String text = Resources.getInstance().getString(key + ".Text", true);
        String description = Resources.getInstance().getString(key + ".TooltipText", true);
        String value = Resources.getInstance().getString(key + ".Mnemonic", true);
        // -1 marks "no mnemonic" and skips setMnemonic below.
        int mnemonic = (value == null ? -1 : AwtUtil.getKeyCode(value));

        button.setActionCommand(cmd);
        button.setToolTipText(description);
        button.addActionListener(listener);
        if (icon != null)
            button.setIcon(new ImageIcon(Resources.getResource(icon), description));
        if (text != null)
            button.setText(text);
        if (mnemonic != -1)
            button.setMnemonic(mnemonic);
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 2, 1, 3));
        button.setBackground(Colors.SMELON);

        // Makes Enter press the focused button through doClick, so its action listeners run as on
        // a mouse click.
        if (fireOnEnter) {
            button.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        JButton b = (JButton) e.getSource();
                        b.doClick();
                    }
                }
            });
        }
        return button;
    }

    /**
     * Always one cell wide and tall; isFirst records the component as the initial focus target.
     */
    protected void add(JPanel container, JComponent c, int x, int y, GridBagLayout layout, GridBagConstraints constraints, boolean isFirst) {
        setConstraints(c, x, y, 1, 1, layout, constraints);
        container.add(c);
        if(isFirst)
            firstComponent = c;
    }

    protected void add(JPanel container, JComponent c, int x, int y, int w, int h, GridBagLayout layout, GridBagConstraints constraints, boolean isFirst) {
        setConstraints(c, x, y, w, h, layout, constraints);
        container.add(c);
        if(isFirst)
            firstComponent = c;
    }

    /**
     * Sets GridBagLayout constraints on the component.
     */
    protected void setConstraints(JComponent c, int x, int y, int w, int h, GridBagLayout layout, GridBagConstraints constraints) {
        // The shared constraints object is reused for every component;
        // GridBagLayout.setConstraints keeps its own copy, so later changes do not affect
        // components already placed.
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = w;
        constraints.gridheight = h;
        // Column weights: 0, 2 and 5 get .3, 1 gets .2, 3 gets .5 and 4 gets 0. The w == 4 case is
        // only reached when x is not 1, 3 or 4; the waveform at x = 1 with w = 4 therefore gets
        // .2.
        double wtx = .3;
        if(x == 1) {
            wtx = .2;
        } else if(x == 3) {
            wtx = .5;
        } else if(x == 4) {
            wtx = 0.0;
        } else if(w == 4) {
            wtx = .7;
        }

        constraints.weightx = wtx;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets = CELL_INSETS;
        layout.setConstraints(c, constraints);
    }

    /**
     * Adds a component as an entire row.
     */
    protected void addRow(JPanel container, JComponent c, int r, GridBagLayout layout, GridBagConstraints constraints) {
        setRowConstraints(c, r, layout, constraints);
        container.add(c);
    }

    /**
     * Sets GridBagLayout constraints on the component so it
     * occupies the entire table.
     */
    protected void setRowConstraints(JComponent c, int r, GridBagLayout layout, GridBagConstraints constraints) {
        // Six columns wide so the row spans every column, including the more button's column 5.
        constraints.gridx = 0;
        constraints.gridy = r;
        constraints.gridwidth = 6;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets = CELL_INSETS;
        layout.setConstraints(c, constraints);
    }

    /**
     * Class that maps an Annotation to UI components.
     */
    public class AnnotationWidgets {

        public Annotation annotation;
        public JComboBox rating;
        public SpeciesComboBox species;
        public JTextField quantity;
        public JTextField comment;

        public AnnotationWidgets(Annotation annotation, JComboBox rating, SpeciesComboBox species, JTextField quantity, JTextField comment) {
            this.annotation = annotation;
            this.rating = rating;
            this.species = species;
            this.quantity = quantity;
            this.comment = comment;
        }

        /**
         * Releases resources and references.
         */
        public void release() {
            // Releases the species box before dropping every reference; the row cannot be used
            // afterwards.
            species.release();
            annotation = null;
            rating = null;
            species = null;
            quantity = null;
            comment = null;
        }
    }
}
