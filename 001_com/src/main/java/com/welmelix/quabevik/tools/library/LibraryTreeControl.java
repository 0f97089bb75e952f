/*
 * Shows a library as a Swing tree, passes the user's node selections to a single listener, and
 * plays a node's announcement followed by its recording in the background. The `Library` object is
 * itself the root of the tree model. `valueChanged` routes each selection through
 * `fireNodeSelected`, which stays quiet while `okToFire` is false during selections made by code.
 * Playback goes from `play` to `playLater`, which stops any running `PlayTask`, chooses the
 * announcement file and either beeps or schedules a new task. Only the task held in `task` can be
 * stopped later.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import javazoom.jl.player.Player;

public class LibraryTreeControl extends JPanel implements TreeSelectionListener {
    protected Library library;
    protected File recordingsRoot;
    protected File announcementsRoot;

    protected LibraryNodeSelectionListener listener;
    protected JTree tree;
    protected PlayTask task;
    /**
     * Set to false only for the length of `setSelectionSilently` and `selectFirst`. `JTree` sends
     * its selection event from inside `setSelectionPath`, so the flag is already false when
     * `valueChanged` runs.
     */
    protected boolean okToFire = true;
    /**
     * Passed to the cell renderer, and used by `getAnnouncement` to prefer a .raw announcement
     * over an .mp3 one.
     */
    protected boolean recording = false;

    public LibraryTreeControl(String fname, String recordingsDir, String announcementsDir, boolean recording) throws Exception {
        this.library = new Library(fname);
        this.recordingsRoot = new File(recordingsDir);
        this.announcementsRoot = new File(announcementsDir);
        this.recording=recording;
        // Collapses the library before `initUI`, so the tree is built from the collapsed
        // structure.
        this.library.collapseForDisplay();
        initUI(recording);
    }

    public LibraryTreeControl(Library library, File recordingsRoot, File announcementsRoot, boolean recording) {
        this.library = library;
        this.recordingsRoot = recordingsRoot;
        this.announcementsRoot = announcementsRoot;
        this.recording = recording;
        initUI(recording);
    }

    public LibraryTreeControl(Library library, boolean recording) {
        this(library, null, null, recording);
    }

    public void setLibrary(Library library) {
        this.library = library;
        // Only the model changes; the renderer keeps the roots and recording flag given at
        // construction.
        this.tree.setModel(new DefaultTreeModel(library));
    }

    public void treeChangedAbove(LibraryNode node) {
        // Need to cause tree to refresh.
        DefaultTreeModel m = (DefaultTreeModel) this.tree.getModel();

        // Walks from the node up to the root, so each ancestor row is redrawn as well as the node
        // itself.
        for(LibraryNode n=node; n != null; n = (LibraryNode) n.getParent())
            m.nodeChanged(n);

        this.tree.repaint();
    }

    public boolean restoreFocus() {
        return this.tree.requestFocusInWindow();
    }

    public void addKeyShortcuts(KeyListener l) {
        this.tree.addKeyListener(l);
    }

    public void setSelectionSilently(LibraryNode n) {
        try {
            this.okToFire = false;
            this.setSelection(n);
        } finally {
            // Reset in `finally`, so an exception during selection cannot leave the listener muted
            // for good.
            this.okToFire = true;
        }
    }

    public LibraryNode selectFirst() {
        try {
            this.okToFire = false;
            this.setSelection(this.library);
            return this.library;
        } finally {
            this.okToFire = true;
        }
    }

    public void setSelection(LibraryNode n) {
        // A null node is ignored, leaving the current selection as it is.
        if (n == null)
            return;
        TreePath tp = new TreePath(n.getPath());
        setAndScroll(tp);
    }

    public void setAndScroll(TreePath tp) {
        tree.setSelectionPath(tp);
        // Scrolling is queued by passing the method name "scrollTree" to `AwtUtil`, so that
        // method's name and parameter must stay as they are.
        AwtUtil.invokeLater(this, "scrollTree", tp);
    }

    public void scrollTree(TreePath tp) {
        tree.scrollPathToVisible(tp);
    }

    protected void initUI(boolean recording) {
        setLayout(new BorderLayout());
        tree = new JTree(this.library);

        tree.setCellRenderer(new LibraryTreeCellRenderer(recordingsRoot, announcementsRoot, recording));
        tree.addTreeSelectionListener(this);
        JScrollPane scroller = new JScrollPane(tree);
        add(scroller, BorderLayout.CENTER);
    }

    public void showUI() {
        JFrame f = new JFrame("QuabeVik Library Browser");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(this);
        f.pack();
        f.setIconImage(new ImageIcon(LibraryWizard.getResource("images/frameLogo.gif")).getImage());
        f.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {

            }
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        f.setSize(300, 400);
        f.show();
    }

    public void valueChanged(TreeSelectionEvent e) {
        Object node = tree.getLastSelectedPathComponent();

        if (node != null) {
            // Assumes every node in the tree is a `LibraryNode`. A null node means the selection
            // was cleared, and nothing is fired.
            LibraryNode ln = (LibraryNode) node;
            this.fireNodeSelected(ln);
        }
    }

    protected void fireNodeSelected(LibraryNode n) {
        if (this.listener != null && this.okToFire)
            this.listener.nodeSelected(n);
    }

    public void setNodeSelectionListener(LibraryNodeSelectionListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if(this.task != null) {
            this.task.stop();
            this.task = null;
        }
    }

    public void play(LibraryNode n, PlayListener listener) {
        playLater(n, listener);
    }

    protected void playLater(LibraryNode n, PlayListener listener) {
        // The recording file may be null. `getAnnouncement` always returns a .raw or .mp3
        // candidate, which may not exist.
        File recordingFile = n.getRecordingFile(this.recordingsRoot);
        File announcement = getAnnouncement(n);
        Resources.log("playLater " + announcement);
        // Stopping the old task first sends `playCancelled` to the old listener before the new
        // task starts.
        if (this.task != null) {
            this.task.stop();
            this.task = null;
        }

        // If neither file exists, the user hears a beep and no task is created.
        if(!announcement.exists() && (recordingFile==null || !recordingFile.exists())) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            this.task = new PlayTask(recordingFile, announcement, listener);
            this.task.start();
        }
    }

    protected File getAnnouncement(LibraryNode n) {
        File raw = n.getAnnouncementFile(this.announcementsRoot, ".raw");
        File mp3 = n.getAnnouncementFile(this.announcementsRoot, ".mp3");
        // Example: recording mode with the .raw file present returns the .raw file; in any other
        // case the .mp3 path is returned, even if that file is missing.
        return (this.recording && raw.exists()) ? raw : mp3;
    }

    protected void center(JFrame frame) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        // On a 1024x768 screen, x = 512-160 = 352 and y = (384-175)/2 = 104; both values are kept
        // at 10 or more.
        int x = Math.max(10, d.width / 2 - 160);
        int y = Math.max(10,(d.height / 2- 175)/2);
        frame.setLocation(x, y);
    }

    /**
     * A one-shot task. Each instance owns its own `Timer` thread, which `stop` cancels.
     */
    private class PlayTask extends TimerTask {
        Timer timer = new Timer();
        File recording;
        File announcement;
        Player player;
        RePlayer replayer;
        PlayListener listener;
        /**
         * Written by the thread that calls `stop` and read on the timer thread, hence volatile.
         */
        volatile boolean cancelled = false;

        public PlayTask(File recording, File announcement, PlayListener listener) {
            this.recording = recording;
            this.announcement = announcement;
            this.listener = listener;
        }

        public void start() {
            timer.schedule(this, 500l);
        }

        /**
         * Sets `cancelled` before closing the players, so `run` skips the recording and the
         * completion callback. `playCancelled` is sent on every call.
         */
        public void stop() {
            cancelled = true;
            timer.cancel();
            if(player != null)
               player.close();

            if(replayer != null)
               replayer.stop();

            if(listener != null)
               listener.playCancelled();
        }

        /**
         * Plays the announcement and then the recording, each by its extension; other extensions
         * are skipped. If an exception occurs, it is only logged, and the listener gets neither
         * completion nor cancellation.
         */
        public void run() {
            try {
                if(listener != null)
                   listener.playStarted();

                if (this.announcement != null && this.announcement.exists()) {
                    if (announcement.getName().endsWith(".mp3")) {
                        playMp3(this.announcement);
                    } else if (announcement.getName().endsWith(".raw")) {
                        playRaw(this.announcement);
                    }
                }

                if (!cancelled && this.recording != null && this.recording.exists()) {
                    if (recording.getName().endsWith(".mp3")) {
                        playMp3(this.recording);
                    } else if (recording.getName().endsWith(".raw")) {
                        playRaw(this.recording);
                    }
                }

                if(listener != null && !cancelled)
                   listener.playComplete();

            } catch(Exception e) {
                Resources.logStackTrace(e);
            }
        }

        protected void playMp3(File sound) throws Exception {
            player = new Player(new FileInputStream(sound));
            // `Player.play` blocks until the stream ends or `close` is called from `stop`.
            player.play();
        }

        protected void playRaw(File sound) throws Exception {
            replayer = new RePlayer(sound);
            replayer.play();
        }
    }

    public static void main(String args[]) {
        try {
            // With one argument, a library file is loaded without roots; otherwise the arguments
            // are the library file name, the recordings folder and the announcements folder.
            LibraryTreeControl ltc = (args.length == 1) ?
                    new LibraryTreeControl(new Library(new File(args[0])), null, null, false
                    ) : new LibraryTreeControl(args[0], args[1], args[2], false);
            ltc.showUI();
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

}
