/*
 * Builds spoken title announcements for a directory tree of recordings. Scanning walks the source
 * tree and turns each file and folder into a FileNode whose title comes from its name. Titles
 * whose .raw file is not yet in the output directory go into a locale-sorted set. In GUI mode the
 * user records the titles one after another: the Record button sets shared volatile flags, a
 * Recorder thread captures a fixed-length take, normalize trims and scales it in the shared
 * buffer, and a Player thread plays it back before save writes it and moves to the next title. The
 * other modes run once from the constructor: one writes a title list, one runs an external speech
 * synthesizer per title, and one prints the announcement path of each mp3, grouped by its
 * single-letter folder.
 */
package com.welmelix.quabevik.tools;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Acts as the listener for both buttons. All work starts in the constructor, so creating an
 * instance runs the chosen mode straight away.
 */
public class RecordAnnouncements implements ActionListener {

    /*
    ** Colors
    */
    public static final Color WHITE = new Color(0xff,0xff,0xff);
    public static final Color LIGHT_GREY = new Color(0xdf,0xdf,0xdf);
    public static final Color GREY = new Color(0x9b,0x9b,0x9b);

    /**
     * Values for the mode argument. The constructor runs the four GUI steps only for GUI, and
     * exactly one batch method for each of the other three values.
     */
    public static final int GUI = 0;
    public static final int LIST = 1;
    public static final int TRACKS = 2;
    public static final int GENERATE = 3;

    private JFrame frame;
    private JTextArea text;
    private JButton recB;
    private JButton backB;
    private JProgressBar prog;

    /**
     * Capture and playback lines, opened by startRecording with the same format. The Recorder
     * thread reads from tdl and the Player thread writes to sdl.
     */
    private TargetDataLine tdl;
    private SourceDataLine sdl;
    /**
     * Shared between the Swing event thread and the worker threads, hence volatile. recording
     * tells the Recorder to capture a take. busy blocks both buttons from the Record press until
     * the Player has saved the take, and stays set for good once every title is done.
     */
    private volatile boolean recording;
    private volatile boolean busy;

    /**
     * One block of audio is 1152 mono samples, and BPF is its size in bytes at two bytes per
     * 16-bit sample (2304). Capture, playback and the progress bar all move in these blocks.
     */
    private static final int SPF = 1152;
    private static final int BPF = 2 * 1152;

    /**
     * Blocks per announcement second. 40 × 1152 = 46080 samples, which is a little more than the
     * 44100 per second the lines run at, so a two-second setting gives about 2.09 s of audio.
     */
    public static final int FRAMES_PER_SEC = 40;
    public static final int TALK_THRESHOLD = 300;
    /**
     * normalize counts a sample as sound when its magnitude is above SILENCE_THRESHOLD. It ignores
     * sound in the first CLICK_GATE samples when looking for the start, keeps BORDER_SAMPLES of
     * margin on each side, and scales the loudest sample to PEAK_LEVEL.
     */
    public static final int CLICK_GATE = 800;

    public static final float SILENCE_THRESHOLD = 300.0f;
    public static final float PEAK_LEVEL = 32767f;
    public static final int BORDER_SAMPLES = 800;
    /**
     * Value getTicks returns when a name has no numeric suffix after its last underscore.
     */
    public static final int DEFAULT_TICKS = 30;

    /**
     * buffer holds one take as big-endian 16-bit bytes, and processed holds the same take as
     * floats while normalize runs. Both are sized once from frames and reused for every take.
     */
    private byte[] buffer;
    private float[] processed;
    /**
     * list holds the titles still to record, with the next one at index 0. donelist holds the
     * titles saved in this session, most recent last, so Back can step back one at a time.
     */
    private ArrayList list = new ArrayList();
    private ArrayList donelist = new ArrayList();
    /**
     * Sorted by the locale comparator. Being a TreeSet, it keeps only one of any nodes the
     * comparator ranks equal.
     */
    private Set titles;
    private File dest;
    /**
     * The paths are also kept as strings so they can go to and from the properties file even while
     * the File fields are still null.
     */
    private String destSrc;
    private File src;
    private String srcSrc;
    /**
     * Length in samples of the trimmed take at the start of buffer. normalize sets it, and Player
     * and save read it.
     */
    private int samples = 0;
    private FileNode current;
    /**
     * Counter that gives each FileNode built by the scanners its own number, in scan order.
     */
    private int id = 0;
    private int mode = GUI; // gui mode by default
    private int frames;

    /**
     * Uses mode 0, which is GUI.
     */
    public RecordAnnouncements(String title, File src, File dest, Locale locale) throws IOException {
        this(title, src, dest, locale, 0);
    }

    public RecordAnnouncements(String title, File src, File dest, Locale locale, int mode) throws IOException {
        this.src = src;
        if (src != null) {
            srcSrc = src.getAbsolutePath();
        }
        this.dest = dest;
        if (dest != null) {
            destSrc = dest.getAbsolutePath();
        }
        titles = new TreeSet(new AnnouncementComparator(locale));
        this.mode = mode;
        // With the default of 2, frames = 80, so buffer is 80 × 2304 = 184320 bytes and processed
        // holds 92160 samples.
        frames = FRAMES_PER_SEC * Resources.getInstance().getIntProperty("AnnounceSecs", 2);
        buffer = new byte[BPF * frames];
        processed = new float[SPF * frames];
        if (mode == GUI) {
            initUI(title);
        }
        // Properties are loaded after the window exists and before the choosers open, so saved
        // paths become the choosers' starting folders. Paths given as arguments are kept, because
        // loadProperties only fills the strings that are still null.
        if (mode == GUI) {
            loadProperties();
        }
        if (mode == GUI) {
            selectDirectories();
        }
        if (mode == GUI) {
            // Runs last because it needs both directories chosen.
            startRecording();
        }
        // Batch modes take src and dest as given and never open a window.
        if (mode == LIST) {
            writeList();
        } else if (mode == TRACKS) {
            writeTracks();
        } else if (mode == GENERATE) {
            generate();
        }
    }

    /**
     * Closing the window exits the program, and the listener below saves the chosen paths first.
     */
    protected void initUI(String title) {
        frame = new JFrame(title);
        Container contentPane = frame.getContentPane();
        contentPane.add(getTitlesPanel());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setIconImage(new ImageIcon(RecordAnnouncements.class.getResource("frameLogo.gif")).getImage());
        frame.setSize(320, 350);
        center(frame);
        // JFrame runs window listeners before carrying out EXIT_ON_CLOSE, so the paths are saved
        // before the program ends.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                saveProperties();
            }
        });
        frame.show();
    }

    /**
     * Centers the 320-wide frame horizontally and places it at half the centered height. On a
     * 1920×1080 screen, x = 960 − 160 = 800 and y = (540 − 175) / 2 = 182. Both values are at
     * least 10.
     */
    protected void center(JFrame frame) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        int x = Math.max(10, d.width / 2 - 160);
        int y = Math.max(10, (d.height / 2 - 175) / 2);
        frame.setLocation(x, y);
    }

    protected JPanel getTitlesPanel() {
        JPanel p = new GradientPanel(GREY, WHITE);
        p.setOpaque(true);
        p.setLayout(new BorderLayout());
        // One step per captured block, from 0 to frames − 1.
        prog = new JProgressBar(0, frames - 1);
        prog.setBorder(new EmptyBorder(2, 2, 2, 2));
        p.add(prog, BorderLayout.NORTH);
        text = new JTextArea();
        text.setBorder(new EmptyBorder(5, 5, 5, 5));
        JScrollPane jp = new JScrollPane(text);
        p.add(jp, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.setOpaque(false);
        recB = new JButton("Record");
        backB = new JButton("Back");
        recB.addActionListener(this);
        backB.addActionListener(this);
        buttons.add(recB);
        buttons.add(backB);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    /**
     * Asks only for whichever directory is still missing, and repeats until both are set. A
     * cancelled chooser returns null, which shows the error and prompts again.
     */
    protected void selectDirectories() {
        while (src == null || dest == null) {
            if (src == null) {
                src = showSrcChooser();
                if (src != null) {
                    srcSrc = src.getAbsolutePath();
                }
            }
            if (dest == null) {
                dest = showDestChooser();
                if (dest != null) {
                    destSrc = dest.getAbsolutePath();
                }
            }
            // Going back to the loop test ends the loop, because both directories are now set.
            if (src != null && dest != null) {
                continue;
            }
            showErrorMessage();
        }
    }

    protected void startRecording() {
        System.out.println("Starting recording for src: " + src.getAbsolutePath());
        System.out.println("Writing to " + dest.getAbsolutePath());
        // 44.1 kHz, 16-bit, mono, signed, big-endian. getShort and putShort rely on this byte
        // order.
        AudioFormat format = new AudioFormat(44100f, 16, 1, true, true);
        try {
            tdl = (TargetDataLine)AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
            sdl = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            // Each line gets an internal buffer of ten blocks, which is 23040 bytes.
            tdl.open(format, BPF * 10);
            sdl.open(format, BPF * 10);
        } catch (LineUnavailableException e) {
            e.printStackTrace();
        }
        // Only titles that have no .raw file yet are collected, so titles recorded earlier are not
        // offered again.
        processDir(src, 0);
        list = new ArrayList(titles);
        say("\nFound " + list.size() + " titles to be recorded\n\n");
        if (list.size() > 0) {
            // The first title is taken before the Recorder starts, so current is set before any
            // button press.
            current = (FileNode) list.remove(0);
            say(current.title);
            new Thread(new Recorder()).start();
        } else {
            say("If you wish to re-record the titles,\n");
            say("delete them from the file system first.\n");
        }
    }

    /**
     * Here dest is the output file rather than a directory.
     */
    protected void writeList() {
        processDir(src, 0);
        list = new ArrayList(titles);
        System.out.println("Writing list to " + dest + ".  " + list.size() + " entries to write.");
        try {
            PrintWriter out = new PrintWriter(new FileWriter(dest));
            for (int i = 0; i < list.size(); ++i) {
                FileNode n = (FileNode)list.get(i);
                // Each line holds the title, a tab, and the absolute path of the node's file, in
                // the comparator's order.
                out.println(n.title + "\t" + n.file.getAbsolutePath());
            }
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each title is turned into speakable text before synthesis.
     */
    protected void generate() {
        processDir(src, 0);
        list = new ArrayList(titles);
        System.out.println("Generating announcements to " + dest + ".  " + list.size() + " entries to generate.");
        for (int i = 0; i < list.size(); ++i) {
            FileNode n = (FileNode)list.get(i);
            String text = phoneticize(n.title);
            generate(n.title, text);
        }
    }

    /**
     * Writes dest/<title>.wav through an external Java process. waitFor blocks until it finishes,
     * so titles are made one at a time, and any failure is printed and skipped.
     */
    protected void generate(String title, String text) {
        File f = new File(dest, title + ".wav");
        String[] freetts = {"java", "-jar", "/java/freetts-1.2.1/lib/freetts.jar", "-voice", "kevin16", "-dumpAudio",
                f.getAbsolutePath(), "-text", text};
        try {
            Process p = Runtime.getRuntime().exec(freetts);
            p.waitFor();
            System.out.println(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps single letters and letter ranges to spellings a speech engine reads as letter names,
     * such as "F-J" to "Eff threw Jay". Every other title goes to dup.
     */
    protected String phoneticize(String title) {
        if (title.equals("A")) {
            return "Ay";
        } else if (title.equals("B")) {
            return "Bee";
        } else if (title.equals("C")) {
            return "See";
        } else if (title.equals("D")) {
            return "Dee";
        } else if (title.equals("E")) {
            return "Eey";
        } else if (title.equals("F")) {
            return "Eff";
        } else if (title.equals("G")) {
            return "Gee";
        } else if (title.equals("H")) {
            return "Aych";
        } else if (title.equals("I")) {
            return "Eye";
        } else if (title.equals("J")) {
            return "Jay";
        } else if (title.equals("K")) {
            return "Kay";
        } else if (title.equals("L")) {
            return "Ell";
        } else if (title.equals("M")) {
            return "Em";
        } else if (title.equals("N")) {
            return "En";
        } else if (title.equals("O")) {
            return "Owe";
        } else if (title.equals("P")) {
            return "Pee";
        } else if (title.equals("Q")) {
            return "Cue";
        } else if (title.equals("R")) {
            return "Are";
        } else if (title.equals("S")) {
            return "Ess";
        } else if (title.equals("T")) {
            return "Tee";
        } else if (title.equals("U")) {
            return "You";
        } else if (title.equals("V")) {
            return "Vee";
        } else if (title.equals("W")) {
            return "Double You";
        } else if (title.equals("X")) {
            return "Ecks";
        } else if (title.equals("Y")) {
            return "Why";
        } else if (title.equals("Z")) {
            return "Zee";
        } else if (title.equals("A-E")) {
            return "Ay threw Eey";
        } else if (title.equals("F-J")) {
            return "Eff threw Jay";
        } else if (title.equals("K-0")) {
            return "Kay threw Owe";
        } else if (title.equals("P-S")) {
            return "Pee threw Ess";
        } else if (title.equals("T-Z")) {
            return "Tee threw Zee";
        // Else, check for duplicates
        } else {
            return dup(title);
        }
    }

    /**
     * Turns a parenthesised number into an ordinal prefix: "Song (2)" gives pos("Song ", 2), which
     * is "Second Song ", with the space before the bracket kept. A title without both brackets, or
     * with a non-number inside them, comes back unchanged.
     */
    protected String dup(String s) {
        int i = s.indexOf("(");
        int j = s.indexOf(")");
        if (i != -1 && j != -1) {
            String n = s.substring(i + 1, j).trim();
            try {
                return pos(s.substring(0, i), Integer.parseInt(n));
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    /**
     * Only 1 to 9 get a word. Any other n returns just the text before the bracket, so "Song (12)"
     * becomes "Song ".
     */
    protected String pos(String s, int n) {
        if (n == 1) {
            return "First " + s;
        } else if (n == 2) {
            return "Second " + s;
        } else if (n == 3) {
            return "Third " + s;
        } else if (n == 4) {
            return "Fourth " + s;
        } else if (n == 5) {
            return "Fifth " + s;
        } else if (n == 6) {
            return "Sixth " + s;
        } else if (n == 7) {
            return "Seventh " + s;
        } else if (n == 8) {
            return "Eigth " + s;
        } else if (n == 9) {
            return "Nineth " + s;
        } else {
            return s;
        }
    }

    /**
     * Prints, for each mp3 in scan order, the chain of announcement files from outermost to the
     * recording itself. It starts a new "<letter>_replay.mp3" heading whenever the single-letter
     * folder changes.
     */
    protected void writeTracks() {
        // find announcements
        Map announcements = new HashMap();
        buildMap(announcements, src, 0);
        System.out.println("Found " + announcements.size() + " announcements.");
        // for each mp3
        List recordings = new ArrayList();
        processMp3s(recordings, src, 0);
        System.out.println("Found " + recordings.size() + " recordings.");
        try {
            OutputStream out = null;
            String lastLetter = "";
            for (int i = 0; i < recordings.size(); ++i) {
                FileNode rec = (FileNode)recordings.get(i);
                String letter = getLetter(rec);
                // Recordings come grouped by directory because processMp3s walks depth-first, so
                // one letter's recordings arrive together.
                if (!letter.equals(lastLetter)) {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    System.out.println(letter + "_replay.mp3");
                    lastLetter = letter;
                }
                // find the announcements along the path to this mp3
                File[] path = getAnnouncementPath(rec, announcements);
                // print the path, outermost first
                for (int j = 0; j < path.length; ++j) {
                    File f = path[j];
                    System.out.print(f.getName() + ">");
                }
                System.out.println("");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes nodes by title, so a later node with the same title replaces an earlier one. Each
     * mapping is printed.
     */
    protected Map makeMap(Set s) {
        Map m = new HashMap();
        Iterator i = s.iterator();
        FileNode n;
        while (i.hasNext()) {
            n = (FileNode)i.next();
            m.put(n.title, n);
            System.out.println(n.title + " -> " + n.file.getAbsolutePath());
        }
        return m;
    }

    /**
     * Returns the name of the nearest file or folder on the path, the node itself included, whose
     * name is one character long, such as "B" in /lib/B/Band/x.mp3. Returns null if there is none.
     */
    protected String getLetter(FileNode n) {
        File f = n.file;
        while (f != null) {
            if (f.getName().length() == 1) {
                return f.getName();
            }
            f = f.getParentFile();
        }
        return null;
    }

    /**
     * Walks upward from the recording, looking up its title and then each parent folder name in
     * the map. Each title found adds that node's file, and each missing title is printed. For
     * /lib/B/Band/Album/Track_30.mp3 it looks up "Track", "Album" and "Band", and stops at "B".
     */
    protected File[] getAnnouncementPath(FileNode n, Map announcements) {
        List l = new ArrayList();
        File f = n.file;
        String title = n.title;
        l.add(f);
        // Stops at a single-character folder or above the filesystem root.
        while (f != null && title.length() > 1) {
            FileNode fn = (FileNode)announcements.get(title);
            if (fn == null) {System.out.println(title);}
            else {
                File announcement = fn.file;
                l.add(announcement);
            }
            f = f.getParentFile();
            title = (f == null ? "" : f.getName());
        }
        // The list was built inner to outer, so it is reversed to put the outermost announcement
        // first and the recording last.
        File[] path = new File[l.size()];
        int max = l.size() - 1;
        for (int i = 0; i <= max; ++i) {
            path[max - i] = (File)l.get(i);
        }
        return path;
    }

    /**
     * The first pass handles the entries of this folder, and the second recurses into subfolders.
     * Siblings therefore get ids before any of their descendants. Any entry named X or x is
     * skipped along with its contents.
     */
    private void processDir(File dir, int level) {
        File[] files = dir.listFiles();
        File f;
        for (int i = 0; i < files.length; ++i) {
            f = files[i];
            String name = f.getName();
            // Any non-directory is treated as a recording, so its last four characters are dropped
            // whatever its extension.
            String title = f.isDirectory() ? getDirectoryTitle(name, level) : getRecordingTitle(name, level);
            if (name.equalsIgnoreCase("X")) {
                // skip
                continue;
            }
            FileNode fn = new FileNode(f, name, title, level, id++);
            // The .raw file is looked for in the output directory, not beside the source.
            File rawFile = getRawFile(fn);
            if (!rawFile.exists()) {
                titles.add(fn);
            }
        }
        int nextLevel = level + 1;
        for (int i = 0; i < files.length; ++i) {
            f = files[i];
            if (f.isDirectory()) {
                processDir(f, nextLevel);
            }
        }
    }

    /**
     * Same walk as processDir, but it adds every entry, including those already recorded, keyed by
     * title. Later entries with the same title overwrite earlier ones.
     */
    private void buildMap(Map m, File dir, int level) {
        File[] files = dir.listFiles();
        File f;
        for (int i = 0; i < files.length; ++i) {
            f = files[i];
            String name = f.getName(); // may need to be stripped if mp3
            String title = f.isDirectory() ? getDirectoryTitle(name, level) : getRecordingTitle(name, level);
            if (name.equalsIgnoreCase("X")) {
                // skip
                continue;
            }
            FileNode fn = new FileNode(f, name, title, level, id++);
            getRawFile(fn);
            m.put(fn.title, fn);
        }
        int nextLevel = level + 1;
        for (int i = 0; i < files.length; ++i) {
            f = files[i];
            if (f.isDirectory()) {
                buildMap(m, f, nextLevel);
            }
        }
    }

    /**
     * Collects only names ending in ".mp3" (case-sensitive), folder by folder before descending.
     */
    private void processMp3s(List nodes, File dir, int level) {
        File[] files = dir.listFiles();
        File f;
        for (int i = 0; i < files.length; ++i) {
            f = files[i];
            String name = f.getName();
            if (name.endsWith(".mp3")) {
                String title = getRecordingTitle(name, level);
                FileNode fn = new FileNode(f, name, title, level, id++);
                nodes.add(fn);
            }
        }
        int nextLevel = level + 1;
        for (int i = 0; i < files.length; ++i) {
            f = files[i];
            if (f.isDirectory()) {
                processMp3s(nodes, f, nextLevel);
            }
        }
    }

    /**
     * "Song_45.mp3" gives "Song_45", the suffix 45 parses, and the result is "Song". "My_Song.mp3"
     * keeps "My_Song" because "Song" is not a number.
     */
    private String getRecordingTitle(String name, int level) {
        String s = name.substring(0, name.length() - 4); // drop ".mp3"
        try {
            int i = s.lastIndexOf("_");
            if (i != -1) {
                Integer.parseInt(s.substring(i +1));
                s = s.substring(0, i);
            }
        } catch (NumberFormatException nfe) {
            // the ticks dont (appear) to be here
        }
        return s;
    }

    /**
     * A top-level folder named with a leading lowercase z loses it, so "zMisc" becomes "Misc".
     * Deeper folders keep their names.
     */
    private String getDirectoryTitle(String name, int level) {
        if (level == 0 && name.startsWith("z")) {
            return name.substring(1);
        }
        return name;
    }

    /**
     * "Song_45" gives 45. "Song" and "My_Song" both give 30.
     */
    private int getTicks(String fullname) {
        String root = fullname;
        try {
            if (root.lastIndexOf("_") == -1) {
                return DEFAULT_TICKS;
            }
            String ticksdelay = root.substring(root.lastIndexOf("_") + 1);
            int ticks = Integer.parseInt(ticksdelay);
            return ticks;
        } catch (NumberFormatException nfe) {
            return DEFAULT_TICKS;
        }
    }

    /**
     * Runs on the Swing event thread. While busy is set, both buttons only print a notice, so
     * list, donelist and current are never changed here during a take.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (busy) {
            say(" busy!");
            return;
        }
        // Sets busy first, so a second press during the take is refused. The Recorder polls
        // recording and starts capturing.
        if (recB.equals(source)) {
            busy = true;
            recording = true;
        } else if (backB.equals(source)) {
            // nothing recorded yet to go back to
            if (donelist.isEmpty()) {
                return;
            }
            // Puts the current title back at the front and makes the last saved title current
            // again. Recording it again overwrites its .raw file.
            list.add(0, current);
            current = (FileNode)donelist.remove(donelist.size() - 1);
            say("\n" + current.title);
        }
    }

    /**
     * Reads SourceDirectory and OutputDirectory from a properties file in the user's home. A
     * missing file or a read error leaves the paths as they were.
     */
    protected void loadProperties() {
        try {
        Properties p = new Properties();
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            File f = new File(userHome + File.separator + "rbird.properties");
            System.out.println("Loading " + f.getAbsolutePath());
            if (f.exists()) {
                InputStream in = new FileInputStream(f);
                p.load(in);
                in.close();
                if (srcSrc == null) {
                    srcSrc = p.getProperty("SourceDirectory");
                }
                System.out.println("SourceDirectory=" + srcSrc);
                if (destSrc == null) {
                    destSrc = p.getProperty("OutputDirectory");
                }
                System.out.println("OutputDirectory=" + destSrc);
            }
        }
        } catch (IOException e) {
        }
    }

    /**
     * Stores only the paths that are set, replacing the whole file each time.
     */
    protected void saveProperties() {
        Properties p = new Properties();
        if (srcSrc != null) {
            p.setProperty("SourceDirectory", srcSrc);
        }
        if (destSrc != null) {
            p.setProperty("OutputDirectory", destSrc);
        }
        try {
            String userHome = System.getProperty("user.home");
            if (userHome != null) {
                File f = new File(userHome + File.separator + "rbird.properties");
                System.out.println("Saving " + f.getAbsolutePath());
                OutputStream out = new FileOutputStream(f);
                p.store(out, "Quabevik Record Announcements");
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showErrorMessage() {
        JOptionPane.showMessageDialog(frame, "Please specify both the source and output directories.", "Choose Source Directory", JOptionPane.ERROR_MESSAGE);
    }

    public File showSrcChooser() {
        JOptionPane.showMessageDialog(frame, "Please choose the top level directory of your recording library.", "Choose Source Directory", JOptionPane.INFORMATION_MESSAGE);
        return showFileChooser(srcSrc == null ? "/" : srcSrc);
    }

    public File showDestChooser() {
        JOptionPane.showMessageDialog(frame, "Please choose the out directory where the recorded titles will be saved.", "Choose Output Directory", JOptionPane.INFORMATION_MESSAGE);
        return showFileChooser(destSrc == null ? "/" : destSrc);
    }

    /**
     * Opens in the parent of the remembered path with that path preselected. "/" has no parent, so
     * the chooser opens at the root itself. Returns null unless the user approves.
     */
    public File showFileChooser(String rootPath) {
        File root = new File(rootPath);
        File parent = root.getParentFile();
        JFileChooser chooser = (parent == null ? new JFileChooser(root) : new JFileChooser(parent));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setSelectedFile(root);
        int ret = chooser.showOpenDialog(frame);
        if (ret == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Called on the Player thread after playback. It writes the trimmed take as headerless
     * big-endian 16-bit mono bytes, samples × 2 of them, and then moves to the next title.
     */
    private void save() {
        File f = getRawFile(current);
        System.out.println("Saving to " + f.getAbsolutePath());
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
            dos.write(buffer, 0, samples * 2);
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        say("...Saved\n");
        // busy is set here and then cleared by the Player, which sets busy = false right after
        // save; when the last title is saved this leaves busy false, so Record stays live and a
        // further press reuses current, whose take would overwrite the last saved file.
        if (list.isEmpty()) {
            say("All Done\n");
            busy = true;
        } else {
            donelist.add(current);
            current = (FileNode)list.remove(0);
            say(current.title);
        }
    }

    /**
     * Keeps the leading z in the file name for top-level folders whose title had it removed, so
     * "zMisc" maps to zMisc.raw and "Misc" to Misc.raw.
     */
    private File getRawFile(FileNode f) {
        return (f.name.equals("z" + f.title) ? new File(dest, "z" + f.title + ".raw") : new File(dest, f.title + ".raw"));
    }

    /**
     * Drops a trailing ".mp3". Any other name is returned as it is.
     */
    private String strip(String fname) {
        if (fname.endsWith(".mp3")) {
            return fname.substring(0, fname.length() - 4);
        }
        return fname;
    }

    /**
     * Runs for the life of the program on its own thread, alternating between idling and taking a
     * fixed-length take.
     */
    private class Recorder implements Runnable {
        public void run() {
            byte[] dummy = new byte[BPF];
            tdl.start();
            while (true) {
                // While idle, it keeps reading and discarding, so old audio does not pile up in
                // the line's buffer and the next take starts at the Record press.
                if (!recording) {
                    tdl.read(dummy, 0, dummy.length);
                    continue;
                }
                say("...Recording");
                // Fills the whole buffer, one block at a time, reading frames × BPF bytes.
                for (int i = 0; i < frames; ++i) {
                    tdl.read(buffer, i * BPF, BPF);
                    final int ii = i;
                    // Swing components are touched only on the event thread, so progress updates
                    // are queued there.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            prog.setValue(ii);
                        }
                    });
                }
                // Clears the request so that the loop idles next. busy stays set until the Player
                // has saved the take, which keeps the next take from overwriting buffer during
                // playback.
                recording = false;
                // stays busy until the player has saved the take
                normalize();
                new Thread(new Player()).start();
            }
        }
    }

    /**
     * Started by the Recorder only after normalize has finished, so it always plays the trimmed
     * and scaled take.
     */
    private class Player implements Runnable {

        public void run() {
            say("...playing");
            sdl.start();
            // Plays samples / SPF + 1 whole blocks. With samples = 50000, that is 44 blocks or
            // 50688 samples, and the tail past the take is the silence normalize left in buffer.
            for (int i = 0; i <= samples / SPF; ++i) {
                sdl.write(buffer, i * BPF, BPF);
                final int ii = i;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        prog.setValue(ii);
                    }
                });
            }
            // drain waits until everything written has been played, before the line is stopped and
            // cleared.
            sdl.drain();
            sdl.stop();
            sdl.flush();
            // Clears busy only after saving, so Record and Back accept presses again only once the
            // next title is current.
            save();
            busy = false;
        }
    }

    /**
     * Text is appended on the event thread, because this is called from the worker threads as
     * well.
     */
    private void say(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                text.append(s);
            }
        });
    }

    /**
     * Finds the loudest sample and the span between the first and last samples above the silence
     * threshold. It scales that span plus a margin so the peak reaches full scale, moves it to the
     * start of buffer, and zeroes the rest.
     */
    private void normalize() {
        float max = 0f;
        int first = 0;
        int last = 0;
        float sum = 0f;
        for (int i = 0; i < buffer.length; i += 2) {
            float sample = getShort(buffer, i);
            float absamp = Math.abs(sample);
            // At i == 0 this sets max to the first sample's magnitude.
            if (i == 0 || absamp > max) {
                max = absamp;
            }
            // A sample within the first 800 cannot mark the start, so a click when recording
            // begins does not pull the start forward. Once first is nonzero it is not changed
            // again.
            if (first == 0 && absamp > SILENCE_THRESHOLD && (i / 2 > CLICK_GATE)) {
                first = i / 2;
            }
            if (absamp > SILENCE_THRESHOLD) {
                last = i / 2;
            }
            sum += sample;
            processed[i / 2] = sample;
        }
        float avg = sum / (float)processed.length;
        // A loudest magnitude of 8000 gives a scale of about 4.1, so every kept sample is
        // multiplied by that.
        float scale = PEAK_LEVEL / max;
        // With sound from 5000 to 60000, the span becomes 4200 to 60800, giving samples = 56601.
        // If nothing passes the gate, first is 0 and is raised to 800.
        first -= BORDER_SAMPLES;
        if (first < BORDER_SAMPLES) {
            first = BORDER_SAMPLES;
        }
        last += BORDER_SAMPLES;
        if (last >= processed.length) {
            last = processed.length -1;
        }
        for (int i = first; i <= last; ++i) {
            processed[i] *= scale;
            // Writing to (i − first) × 2 shifts the kept span to the front of buffer. This is safe
            // in place, since the write position never passes the read position.
            putShort(buffer, (i - first) << 1, (short)processed[i]);
        }
        samples = last - first + 1;
        // Zeroing everything after the take means the extra part of the Player's last block is
        // silence.
        for (int i = 2 * samples; i < buffer.length; ++i) {
            buffer[i] = 0;
        }
    }

    /**
     * Big-endian: the high byte goes first, as the line format requires.
     */
    private void putShort(byte[] buf, int offset, short s) {
        buf[offset] = (byte)(s >> 8);
        buf[offset+1] = (byte)s;
    }

    /**
     * The high byte keeps its sign, and the low byte is masked so it adds 0 to 255. Bytes 0xFF,
     * 0x38 give −200.
     */
    private short getShort(byte[] buf, int offset) {
        int t = buf[offset] << 8;
        t |= buf[offset+1] & 0xff;
        return (short)t;
    }

    /**
     * Zero arguments open choosers, two give source and output, and a third is either a mode flag
     * or a locale. The GUI modes return once the Recorder has started, and the window and that
     * thread keep the program running.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                // gui
                new RecordAnnouncements("Record Titles", null, null, Locale.getDefault());
            } else if (args.length == 2) {
                // default, gui
                new RecordAnnouncements("Record Titles", new File(args[0]), new File(args[1]), Locale.getDefault());
            } else if (args.length == 3) {
                if (args[2].equals("-list")) {
                    // list mode
                    new RecordAnnouncements("Record Titles", new File(args[0]), new File(args[1]), Locale.getDefault(), LIST);
                } else if (args[2].equals("-tracks")) {
                    // track mode
                    new RecordAnnouncements("Record Titles", new File(args[0]), new File(args[1]), Locale.getDefault(), TRACKS);
                } else if (args[2].equals("-generate")) {
                    // generate mode
                    new RecordAnnouncements("Record Titles", new File(args[0]), new File(args[1]), Locale.getDefault(), GENERATE);
                } else {
                    // gui, but with locale in format language_country (e.g., en_US or fr_FR)
                    String localeString = args[2];
                    // The locale is expected as language_country, such as en_US. A value without
                    // an underscore makes substring throw, which the catch below reports with the
                    // usage text.
                    int i = localeString.indexOf("_");
                    Locale locale = new Locale(localeString.substring(0, i), localeString.substring(i + 1));
                    new RecordAnnouncements("Record Titles", new File(args[0]), new File(args[1]), locale);
                }
            } else {
                System.out.println("Usage:  RecordTitles | RecordTitles -list <src> <outputFile>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Usage:  RecordTitles | RecordTitles -list <src> <outputFile>");
        }
    }
}
