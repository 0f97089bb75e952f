/*
 * A Swing row that shows one recording of a visit in one of three forms: an empty placeholder when
 * the recording is null, a gap message with a location button, or a note row with start time, note
 * icon, progress bar, annotations and action buttons. Playback runs through a Task. play gets a
 * Player from the model on first use, hands it to the task, starts it and starts a 250 ms Timer.
 * Each tick copies the task's position into the progress bar and the optional annotator, and calls
 * stop once the task reports done. Clicks seek through setPercent or go to the shared
 * VisitDetailBean and the controller. divide, select and clear switch the row's border and
 * background, and release drops references so the row can be discarded.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.SeparatorBorder;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.TextNote;
import com.welmelix.quabevik.ui.lang.VoiceNote;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.EventUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Used for displaying recordings of a visit.
 *
 */
public class RecordingBean extends JPanel {

    /**
     * Pixel width of the progress column; each bar is scaled to PROGRESS_WIDTH * duration / task
     * maximum, so only a recording as long as the maximum fills it. CHAR_WIDTH is the width
     * argument passed to AwtUtil.getTextPanel for annotation text.
     */
    public static final int PROGRESS_WIDTH = 200;
    public static final int CHAR_WIDTH = 47;

    protected static final Border EMPTY_BORDER = new CompoundBorder(new EmptyBorder(1, 1, 1, 1),
        new EmptyBorder(1, 3, 0, 3));
    /**
     * Each style pairs an outer line with inner padding; divide, clear and select swap among these
     * together with a background colour.
     */
    protected static final Border SEPARATOR_BORDER = new CompoundBorder(new SeparatorBorder(Colors.SMELON, 1),
        new EmptyBorder(2, 4, 0, 4));
    protected static final Border LIGHT_BORDER = new CompoundBorder(new SeparatorBorder(Colors.MELON, 1),
        new EmptyBorder(2, 4, 0, 4));
    protected static final Border SELECT_BORDER = new CompoundBorder(new LineBorder(Colors.DMELON, 1),
        new EmptyBorder(1, 3, 0, 3));

    /**
     * Created only when the constructor gets a time zone; initTimeLabel formats with it, so a bean
     * for a note recording needs a non-null time zone.
     */
    protected DateFormat timeFormat;

    protected Recording recording;
    protected VisitDetailBean visitDetailBean;
    /**
     * timer and progressBar are set only by initNote, task by initNote or initGap; all three stay
     * null for a placeholder row.
     */
    protected Timer timer;
    protected Task task;
    protected TaskListener taskListener;
    protected JProgressBar progressBar;
    /**
     * Set by play only after the task has started without throwing, cleared by stop, and used by
     * stop to ignore repeated calls.
     */
    protected boolean isPlaying = false;
    protected JButton locationButton;
    protected JLabel timeLabel;
    protected boolean isGap = false;
    protected RecordingAnnotatorBean annotator;
    /**
     * Set while getAnnotationsPanel scans annotations and read by getNoteButtonPanel, so the
     * annotations panel has to be built first, as initNote does.
     */
    protected boolean hasBWPiSpecies = false;

    public RecordingBean(VisitDetailBean visitDetailBean){
        this(null, null, visitDetailBean, null);
    }

    /**
     * The task listener is handed to whichever task init creates. The bean is made focusable so
     * that select can make it the keyboard target; the key listener is attached only when there is
     * a recording.
     */
    public RecordingBean(Recording recording, TaskListener taskListener, VisitDetailBean visitDetailBean, String timeZone){
        this.recording = recording;
        this.visitDetailBean = visitDetailBean;
        this.taskListener = taskListener;

        if(timeZone != null){
            timeFormat = new SimpleDateFormat(Resources.getInstance().getString("RecordingBean.TimeFormat"));
            if(timeZone != null){
                timeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            }
        }

        init(recording, taskListener);

        setFocusable(true);
        if(recording != null){
            addKeyListener(new KeyHandler(1));
        }
    }

    public boolean isLast(){
        // A bean with no VisitDetailBean counts as the last one.
        return visitDetailBean == null ? true : visitDetailBean.isLast(this);
    }

    public VisitDetailBean getVisitDetailBean(){
        return visitDetailBean;
    }

    public void setAnnotator(RecordingAnnotatorBean annotator){
        this.annotator = annotator;
    }

    /**
     * Lets the anonymous listeners below reach this bean, since this inside them is the listener.
     */
    public RecordingBean getBean(){
        return this;
    }

    public JProgressBar getProgressBar(){
        return progressBar;
    }

    public Task getTask(){
        return task;
    }

    public Recording getRecording(){
        return recording;
    }

    public boolean isGap(){
        // Reads the recording itself, not the isGap field.
        return recording != null && recording.isGap();
    }

    /**
     * The player is kept by the task, so only the first play asks the model for one by recording
     * id and passes the annotator to getWaveformLater. The timer then polls the task. If any step
     * throws, the exception is logged and isPlaying stays false.
     */
    public void play(){
        try{
            if(task != null){
                System.currentTimeMillis();

                Player player = task.getPlayer();
                if(player == null){
                    player = QuabevikUI.getModel().getPlayer(recording.getId());
                    if(annotator != null){
                        player.getWaveformLater(annotator);
                    }
                }
                task.setPlayer(player);
                task.start();

                if(timer != null){
                    timer.start();
                }
                isPlaying = true;
            }
        }catch(Exception e){
            Resources.logStackTrace(e);
        }
    }

    public void stop(){
        // Stopping the timer ends the ticks, so nothing writes the task's position into the bar
        // after playback halts.
        if(isPlaying){
            isPlaying = false;
            if(timer != null){
                timer.stop();
            }
            if(task != null){
                task.stop();
            }
        }
    }

    public void rewind(){
        // Moves the task, bar and annotator back to zero; with a RecordingTask a playing player
        // jumps to the start, and a stopped one starts from there on the next play.
        task.reset();
        if(progressBar != null){
            progressBar.setValue(0);
        }
        if(annotator != null){
            annotator.rewind();
        }
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    public void divide(){
        setBorder(SEPARATOR_BORDER);
        setBackground(Colors.MELON);
    }

    public void select(){
        setBorder(SELECT_BORDER);
        setBackground(Colors.SMELON);

        // Focus lets the key listener added in the constructor receive keys for the selected row.
        requestFocusInWindow();
    }

    public void clear(){
        setBorder(LIGHT_BORDER);
        setBackground(Colors.WHITE);
    }

    public void reinit(Recording recording){
        // Stops first so the old timer and task halt before their components are removed. The new
        // content is built with the existing task listener.
        stop();
        removeAll();
        init(recording, taskListener);
        this.recording = recording;
    }

    protected void init(Recording recording, TaskListener taskListener){
        setBorder(LIGHT_BORDER);
        setLayout(new BorderLayout(3,0));
        setBackground(Colors.WHITE);

        // Chooses the layout: a null recording gives a placeholder, a gap recording a gap row, and
        // anything else a note row.
        if(recording == null){
            initVoid();
        }else if(recording.isGap()){
            initGap(recording, taskListener);
        }else{
            initNote(recording, taskListener);
        }
    }

    protected void initVoid(){
        // A placeholder gets no task, so play does nothing on it.
        setPreferredSize(new Dimension(10, 100));
    }

    protected void initGap(Recording recording, TaskListener taskListener){
        // Whole minutes, truncated: a gap of 150 000 ms shows as 2.
        Object[] args = new Object[]{new Integer((int) (recording.getDuration() / (60 * 1000L)))};
        String msg = MessageFormat.format(Resources.getInstance().getString("RecordingBean.RecordingGapMessage"), args);
        JLabel gapLabel = new JLabel(msg, JLabel.CENTER);
        gapLabel.setFont(new Font("SansSerif", Font.ITALIC, 10));
        gapLabel.setForeground(Colors.GAP_TEXT);
        gapLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(gapLabel, BorderLayout.CENTER);
        add(getGapButtonPanel(), BorderLayout.EAST);

        // An EmptyTask gives play and rewind a task to act on in a gap row.
        task = new EmptyTask(taskListener);
    }

    protected void initNote(Recording recording, TaskListener taskListener){
        // The task comes first because the bar's range and width are taken from its duration and
        // maximum, and the timer polls it.
        task = getPlayerTask(recording, taskListener);
        progressBar = initProgressBar(task, recording.getNote());
        timer = initTimer(task);

        JPanel p = new JPanel();
        p.setOpaque(false);
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        p.setLayout(gb);

        // The five cells sit in one row at gridx 0 to 4. Only the button panel has weight 1, so
        // spare width goes to it, and its NORTHEAST anchor keeps the buttons at the right. The
        // annotations cell is built before the button cell, which sets hasBWPiSpecies in time.
        add(p, initTimeLabel(recording), 0, 0, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, gb, gbc);
        add(p, initNoteLabel(recording.getNote()), 1, 0, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, gb, gbc);
        add(p, initProgressBarPanel(progressBar), 2, 0, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, gb, gbc);
        add(p, getAnnotationsPanel(recording.getAnnotations()), 3, 0, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, gb, gbc);
        add(p, getNoteButtonPanel(), 4, 0, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, gb, gbc);

        add(p, BorderLayout.CENTER);
    }

    /**
     * initNote calls getPlayerTask, so a subclass overriding it changes the task used for every
     * note row; getCannedTask is the alternative factory.
     */
    protected Task getCannedTask(Recording recording, TaskListener taskListener){
        return new CannedRecordingTask(recording, taskListener);
    }

    protected Task getPlayerTask(Recording recording, TaskListener taskListener){
        return new RecordingTask(recording, taskListener);
    }

    protected JLabel initTimeLabel(Recording recording){
        timeLabel = new JLabel(timeFormat.format(recording.getStartDate()));
        timeLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        timeLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        return timeLabel;
    }

    protected JLabel initNoteLabel(Note note){
        // Each of the three note types gets its own icon; any other note gets an empty label so
        // the cell still exists.
        if(note instanceof SongNote){
            return new JLabel(new ImageIcon(Resources.getResource("images/songNote.gif")));
        }else if(note instanceof VoiceNote){
            return new JLabel(new ImageIcon(Resources.getResource("images/textNote.gif")));
        }else if(note instanceof TextNote){
            return new JLabel(new ImageIcon(Resources.getResource("images/infoNote.gif")));
        }
        return new JLabel("");
    }

    protected JPanel initProgressBarPanel(JProgressBar progressBar){
        // The bar is pinned WEST inside a fixed PROGRESS_WIDTH by 15 panel, so shorter bars line
        // up at the left of a constant-width column. The outer NORTH wrap keeps it at the top of
        // the row.
        JPanel p = AwtUtil.wrap(progressBar, BorderLayout.WEST);
        p.setPreferredSize(new Dimension(PROGRESS_WIDTH, 15));
        p.setBorder(new EmptyBorder(3, 3, 3, 0));
        return AwtUtil.wrap(p, BorderLayout.NORTH);
    }

    protected JProgressBar initProgressBar(Task task, Note note){
        // Range is 0 to the duration in milliseconds. Example with a RecordingTask: 5 000 ms over
        // a maximum of 40 000 gives a width of round(200 * 5000 / 40000) = 25 px.
        JProgressBar jp = new JProgressBar(0, 0, (int) task.getDuration());
        jp.setValue(0);
        int width = (int) Math.round((double) PROGRESS_WIDTH * task.getDuration() / task.getMaximum());
        jp.setPreferredSize(new Dimension(width, 15));
        jp.setMaximumSize(new Dimension(width, 15));
        if(note instanceof SongNote){
            jp.setBackground(Colors.GREEN);
            jp.setForeground(Colors.DARK_GREEN);
        }else{
            jp.setBackground(Colors.FAINT_BLUE);
        }

        jp.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                handleMousePressed(e);
            }
        });
        return jp;
    }

    protected void handleMousePressed(MouseEvent e){
        // The VisitDetailBean sees the press first. Only an unconsumed single left click seeks;
        // for example x = 50 on a 200 px bar gives 0.25.
        boolean consumed = visitDetailBean.handleMousePressed(e, getBean());

        int cc = e.getClickCount();
        if(cc == 1 && e.getButton() == MouseEvent.BUTTON1 && !consumed){
            int x = e.getX();
            int w = this.progressBar.getWidth();
            double percent = ((double) x) / ((double) w);
            setPercent(percent);
        }

        // Play mode is requested after every press, consumed or not.
        AwtUtil.invokeLater(QuabevikUI.getController(), "ensurePlayMode");
    }

    public void setPercent(double percent){
        // Example: 0.25 of 70 000 ms gives 17 500; ceil rounds any fractional millisecond up. The
        // task, bar and annotator all receive the same value.
        long val = (long) Math.ceil(percent * task.getDuration());
        task.setCurrent(val);
        progressBar.setValue((int) val);

        if(annotator != null){
            annotator.setValue((int) val);
        }
    }

    public void reinitProgressBar(){
        // Recomputes range and width from the task's current duration and maximum; rows without a
        // bar or task are left alone.
        if(progressBar != null && task != null){
            int width = (int) Math.round((double) PROGRESS_WIDTH * task.getDuration() / task.getMaximum());
            progressBar.setMaximum((int) task.getDuration());
            progressBar.setPreferredSize(new Dimension(width, 15));
            progressBar.setMaximumSize(new Dimension(width, 15));
            progressBar.setValue((int) task.getDuration()); //the value starts at the maximum
        }
    }

    protected Timer initTimer(Task task){
        // The timer is created stopped; play starts it and stop halts it.
        Timer t = new Timer(250, new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                updateProgressBar();
                updateAnnotator();
            }
        });

        return t;
    }

    protected void updateProgressBar(){
        if(task != null){
            // When the task reports done, playback is stopped instead of updating the bar, which
            // also halts the timer.
            if(task.isDone()){
                stop();
            }else{
                getProgressBar().setValue((int) task.getCurrent());
            }
        }
    }

    protected void updateAnnotator(){
        // Keeps the annotator at the same position as the bar.
        if(task != null && annotator != null){
            annotator.setValue((int) task.getCurrent());
        }
    }

    /**
     * Each starred annotation gets its own row with a star icon and its text. The rest are joined
     * with "; " into one final row under a 0-star icon. Example: A(0 stars), B(2), C(0) gives row
     * 0 with B under the 2-star icon and row 1 with "A; C".
     */
    protected JPanel getAnnotationsPanel(Annotation[] annotations){
        JPanel p = new JPanel();
        p.setOpaque(false);
        int len = annotations.length;
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        p.setLayout(gb);

        //split out non-star annotations
        StringBuffer b = new StringBuffer();
        int row = 0;
        for(int i = 0; i < annotations.length; i++){
            Annotation a = annotations[i];
            Species s = a.getSpecies();
            if(s != null && s.getBWPiId() != null){
                hasBWPiSpecies = true;
            }
            String txt = a.toText();
            if(a.getStars() > 0){
                String icon = "images/" + a.getStars() + "star.gif";
                add(p, new JLabel(AwtUtil.getImageIcon(icon)), 0, row, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, gb, gbc);
                // Three-star annotations are shown in bold.
                int style = (a.getStars() == 3 ? Font.BOLD : Font.PLAIN);
                add(p, AwtUtil.getTextPanel(txt, CHAR_WIDTH, style), 1, row, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, gb, gbc);
                row++;
            }else{
                b.append(a.toText());
                if(i < annotations.length - 1){
                    b.append("; ");
                }
            }
        }

        // The catch-all row is always added, with empty text when every annotation is starred or
        // there are none.
        JPanel q = AwtUtil.getTextPanel(b.toString(), CHAR_WIDTH);
        add(p, new JLabel(AwtUtil.getImageIcon("images/0star.gif")), 0, row, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, gb, gbc);
        add(p, q, 1, row, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, gb, gbc);

        p.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                // A single click goes to the VisitDetailBean, and a double click opens annotation
                // editing through the controller.
                if(e.getClickCount() == 1){
                    visitDetailBean.handleMousePressed(e, getBean());
                }else if(e.getClickCount() == 2){
                    QuabevikUI.getController().editAnnotations(getBean());
                }
            }
        });

        return p;
    }

    protected void add(JPanel container, JComponent c, int x, int y, int gx, double wx,
                       int anchor, int fill, GridBagLayout layout, GridBagConstraints constraints){
        // Every field set here is reassigned on each call, so one GridBagConstraints reused across
        // a panel's cells carries no values from one cell to the next.
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = gx;
        constraints.gridheight = 1;
        constraints.weightx = wx;
        constraints.weighty = wx;
        constraints.fill = fill;
        constraints.anchor = anchor;
        constraints.ipadx = 5;
        constraints.ipady = 0;
        layout.setConstraints(c, constraints);
        container.add(c);
    }

    /**
     * Fixed 43 by 15 panel with the star icon right-aligned; it stays empty for zero or fewer
     * stars.
     */
    protected JPanel getStarsIcon(int stars){
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());
        p.setPreferredSize(new Dimension(43, 15));

        if(stars > 0){
            String icon = "images/" + stars + "star.gif";
            JLabel l = new JLabel(new ImageIcon(Resources.getResource(icon)));
            p.add(l, BorderLayout.EAST);
        }

        return p;
    }

    protected JPanel getEmptyPanel(int stars){
        JPanel p = new JPanel();
        p.setOpaque(false);
        return p;
    }

    protected JPanel getNoteButtonPanel(){
        JPanel p = new JPanel();
        p.setOpaque(false);
        // The BWPi button takes a fourth grid column ahead of delete, split and edit.
        if(hasBWPiSpecies){
            p.setLayout(new GridLayout(1, 4, 0, 0));
            p.add(getButton("RecordingBean.BWPiButton", "images/bwpiLite.gif", "PLUGINS_SHOW_BWPI"));
        }else{
            p.setLayout(new GridLayout(1, 3, 0, 0));
        }
        p.add(getButton("RecordingBean.DeleteButton", "images/delete_sm.gif", "DELETE"));
        p.add(getButton("RecordingBean.ChopButton", "images/cut_sm.gif", "SPLIT-RECORDING"));
        p.add(getButton("RecordingBean.EditButton", "images/pencil_sm.gif", "EDIT-ANNOTATIONS"));
        return AwtUtil.wrap(p, BorderLayout.EAST);
    }

    protected JPanel getGapButtonPanel(){
        JPanel p = new JPanel();
        p.setLayout(new GridLayout(1, 1, 0, 0));
        p.setOpaque(false);

        p.add(getLocationButton(Resources.getInstance().getString("RecordingBean.RefineLocationButton.TooltipText"), "images/location_down.gif", "REFINE_LOCATION", KeyEvent.VK_L));
        return p;
    }

    protected JButton getButton(String key, String icon, String cmd){
        // The tooltip text comes from key + ".Text". Clicks reach the controller with cmd as the
        // action command, and the RecordingBeanButton lets the controller find the row that owns
        // the button.
        String description = Resources.getInstance().getString(key + ".Text");
        JButton button = new RecordingBeanButton(this);
        button.setActionCommand(cmd);
        button.setToolTipText(description);

        button.setIcon(new ImageIcon(Resources.getResource(icon), description));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setBackground(Colors.FAINT_BLUE);
        // Content area and border are painted only while the pointer is over the button.
        button.addMouseListener(new MouseAdapter(){
            public void mouseEntered(MouseEvent e){
                JButton b = (JButton) e.getComponent();
                b.setContentAreaFilled(true);
                b.setBorderPainted(true);
            }

            public void mouseExited(MouseEvent e){
                JButton b = (JButton) e.getComponent();
                b.setContentAreaFilled(false);
                b.setBorderPainted(false);
            }
        });
        button.addActionListener(QuabevikUI.getController());

        return button;
    }

    protected JButton getLocationButton(String description, String icon, String cmd, int keyCode){
        JButton button = new RecordingBeanButton(this);
        button.setActionCommand(cmd);
        button.setToolTipText(description);

        button.setIcon(new ImageIcon(Resources.getResource(icon), description));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setBackground(Colors.FAINT_BLUE);
        button.addMouseListener(new MouseAdapter(){
            public void mouseEntered(MouseEvent e){
                JButton b = (JButton) e.getComponent();
                b.setContentAreaFilled(true);
                b.setBorderPainted(true);
            }

            public void mouseExited(MouseEvent e){
                JButton b = (JButton) e.getComponent();
                b.setContentAreaFilled(false);
                b.setBorderPainted(false);
            }

            public void mousePressed(MouseEvent e){
                // Converts the button's position to this bean's coordinates, makes this bean the
                // controller's pivot and opens the recording popup there.
                Point p = SwingUtilities.convertPoint(locationButton, locationButton.getX(), locationButton.getY(), getBean());
                QuabevikUI.getController().setPivotBean(getBean());
                visitDetailBean.showRecordingPopup(getBean(), p.x, p.y);
            }
        });
        // The press handler above reads this field, which is assigned before the button can
        // receive a press.
        locationButton = button;
        return button;
    }

    public void release(){
        //remove as many references as possible

        recording = null;
        visitDetailBean = null;
        // Afterwards most fields are null, so only methods that check for null, such as play and
        // stop, still do nothing harmful.
        EventUtil.releaseMouseListeners(this);
        taskListener = null;
        timer = null;

        if(task != null){
            task.release();
        }
        task = null;

        // Removing the children drops the buttons, which hold this bean.
        removeAll(); //lets go of references to buttons

        progressBar = null;
        locationButton = null;
        timeLabel = null;
    }

    //---------------------------------------------------------------------------------
    public String toString(){
        // Shows the start time, or "?" for placeholder and gap rows, which have no time label.
        return timeLabel != null ? timeLabel.getText() : "?";
    }
}
