/*
 * Runs a Swing library-builder window with a library tree on the left, an HTML log on the right,
 * and a toolbar with a status line and progress bar above them. In recording mode the toolbar
 * holds only Play and Record, and each finished play or record moves the selection to the next
 * node that still has no audio. In utility mode the toolbar opens libraries from a file, the
 * device or the MMC slot, builds and downloads the download file, shows device state, and writes
 * PDF and HTML booklets. Toolbar buttons and Ctrl shortcuts go through one command dispatcher. The
 * player, recorder, builder and downloader report back through listener callbacks that update
 * status, progress and alert flags. All of this shares the current library, a preorder iterator,
 * the selected node and a busy flag, and init must run before showUI because init builds the
 * components.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.RB1State;
import com.quabevik.jni.Quabevik;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as the listener for its own buttons, tree selection, playback, recording, building and
 * downloading, so each of those reports straight back to this panel.
 */
public class LibraryUI extends JPanel implements ActionListener, LibraryNodeSelectionListener,
		PlayListener, RecordListener, BuildListener, DownloadListener {

	/**
	 * These colours are public static, so other classes can share the palette; within this panel,
	 * WHITE is used for backgrounds and GREY for the status text.
	 */
	static public final Color WHITE = new Color (255, 255, 255);
	static public final Color GREY = new Color (155, 155, 155);
	static public final Color BLACK = new Color (0, 0, 0);
	static public final Color LIGHT_GREY = new Color (223, 223, 223);
	static public final Color LIGHT_MELON = new Color (255, 255, 214);
	static public final Color BLUE_GREY = new Color (112, 111, 145);
	static public final Color LIGHT_BLUE_GREY = new Color (168, 167, 191);

	protected JSplitPane splitPane;
	protected JToolBar toolBar;
	protected JPanel statusPanel;
	protected LogPanel logPanel;
	protected JProgressBar progressBar;
	protected JLabel statusLabel;

	protected JButton playButton;
	protected JButton recordButton;
	protected Icon errorIcon;

	protected Icon playIcon;
	protected Icon stopIcon;

	protected LibraryTreeControl tree;

	protected Library library;
	protected File libraryFile;
	protected File recordingsRoot;
	protected File announcementsRoot;
	protected File datFile;
	protected LibraryNode selected;
	protected LibraryNode lastSelected;

	/**
	 * Walks the library in preorder. next() advances it, nodeSelected() moves it to the clicked
	 * node, and ensureSelection() rewinds it.
	 */
	protected ArrayIterator iterator;
	protected RecordAnnouncements recorder;
	/**
	 * Single-operation guard set by busy(). Record clears it in playbackComplete or on failure,
	 * and build clears it when its worker thread ends.
	 */
	protected boolean busy;
	/**
	 * Time the last build started, read by buildComplete to report how long the build took.
	 */
	protected long start;
	protected boolean recording = false;
	protected boolean addSpecialNodes = false;

	/**
	 * Registers itself with Resources, as a standalone launch does.
	 */
	public LibraryUI() {
		this(false);
	}

	/**
	 * When the panel is launched from the GUI, the Resources reference is left unchanged.
	 */
	public LibraryUI(boolean launchedFromGUI) {
		if (!launchedFromGUI)
			Resources.setReference(this);
	}

	/**
	 * Initializes from an optional properties file. Without one, the
	 * missing announcements library and default directories are used.
	 */
	public void init(String propsFile, boolean recording) throws Exception {
		// Used unchanged only when no properties file is given; otherwise it is replaced by the
		// LibraryFile property.
		String libFile = getMissingAnnouncementsFile();
		String recordingsDir = null;
		String announcementsDir = null;
		String dat = null;
		String binDir = null;
		if (propsFile != null) {
			Properties p = new Properties();
			p.load(new FileInputStream(propsFile));
			libFile = p.getProperty("LibraryFile");
			recordingsDir = p.getProperty("Recordings");
			announcementsDir = p.getProperty("Announcements");
			dat = p.getProperty("DownloadFile");
			binDir = p.getProperty("QuabeVikBin");
			// A missing AddSpecialNodes key counts as true; only the exact text "true" enables it
			// when present, so "TRUE" or "yes" disables it.
			addSpecialNodes = p.getProperty("AddSpecialNodes") == null ||
					p.getProperty("AddSpecialNodes").equals("true");
			Resources.log("AddSpecialNodes=" + addSpecialNodes);
		}

		init(libFile, recordingsDir, announcementsDir, dat, binDir, recording,
				addSpecialNodes);
	}

	/**
	 * Rebuilds the whole panel, so calling it again replaces the tree, log and toolbar.
	 */
	public void init(String libFile, String recordingsDir, String announcementsDir,
				String dat, String binDir, boolean recording,
			    boolean addSpecialNodes /* for recording context */)
			throws Exception {
		this.library = new Library(libFile);
		this.libraryFile = new File(libFile);
		// A missing recordings directory falls back to the working directory.
		this.recordingsRoot = (recordingsDir == null) ? new File(".") : new File(recordingsDir);

		announcementsRoot = (announcementsDir == null) ? getAnnouncementsDir() :
				new File(announcementsDir);

		this.datFile = (dat == null) ? null : new File(dat);
		// Must be set before initAlerts, because setAlert passes this flag to testAudioExists.
		this.recording = recording;
		this.addSpecialNodes = addSpecialNodes;

		// Native device support is loaded only when a bin directory is configured.
		if (binDir != null)
			Quabevik.load(new File(binDir));
		if (announcementsRoot != null)
			announcementsRoot.mkdirs();

		// The tree is collapsed before the special nodes are added and before alerts and the
		// iterator are computed, so all three see the final shape of the tree.
		library.collapseForDisplay();
		if (recording && addSpecialNodes)
			library.addSpecialNodes();
		initAlerts();
		// Built before initUI, so the tree control and the first next() see the same library.
		iterator = new ArrayIterator(library.preorderEnumeration());
		initUI(recording);
	}

	/**
	 * Default library used when init gets no properties file.
	 */
	public String getMissingAnnouncementsFile() {
		File f = new File(Resources.getInstance().getLibrariesDir(), "missing_announcements.xml");
		return f.getAbsolutePath();
	}

	/**
	 * Creates the directory if it is missing, so callers can write into it straight away.
	 */
	public File getAnnouncementsDir() {
		File dir = new File(Resources.getInstance().getLibrariesDir(), "announcements");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Lets the anonymous Runnable in build() pass this panel as the builder's listener.
	 */
	public LibraryUI getThis() {
		return this;
	}

	public void showUI() {
		JFrame f = new JFrame("QuabeVik Library Builder");
		// Both EXIT_ON_CLOSE and the windowClosing handler end the JVM, so closing the window
		// quits the program.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().add(this);
		f.pack();

		f.setIconImage(new ImageIcon(LibraryWizard.getResource("images/frameLogo.gif")).getImage());
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
			public void windowOpened(WindowEvent e) {
				// Puts keyboard focus back on the tree once the window shows, so the Ctrl
				// shortcuts work without a click first.
				restoreFocus();
			}
		});
		// This fixed size overrides the size that pack() chose.
		f.setSize(800, 600);
		f.show();
	}

	/**
	 * The action command string selects the operation; resetButton changes it on the play button
	 * to switch between PLAY and STOP.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		Resources.log(cmd);
		actionPerformed(cmd);
	}

	/**
	 * Dispatches a toolbar command.
	 */
	protected void actionPerformed(String cmd) {
		// Any exception from a command is logged and shown as an error dialog holding its message.
		// Unknown commands do nothing.
		try {
			if (cmd.equals("RECORD")) {
				record();
			}
			else if (cmd.equals("BUILD")) {
				build();
			}
			else if (cmd.equals("PLAY")) {
				play();
			}
			else if (cmd.equals("STOP")) {
				stop();
			}
			else if (cmd.equals("DOWNLOAD")) {
				download();
			}
			else if (cmd.equals("OPEN")) {
				open();
			}
			else if (cmd.equals("STATE")) {
				state();
			}
			else if (cmd.equals("PDF")) {
				buildPdfTemplate();
			}
			else if (cmd.equals("HTML")) {
				buildHtml();
			}
			else if (cmd.equals("RBIRD")) {
				openBird();
			}
			else if (cmd.equals("MMC")) {
				openMMC();
			}
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
			showError(e.getMessage());
		}
	}

	/**
	 * Runs record() later on the event thread, named by its method name as a string, so renaming
	 * record() would break Ctrl-R.
	 */
	protected void recordLater() {
		Resources.log("recordLater");
		AwtUtil.invokeLater(this, "record");
	}

	/**
	 * Record from ctrl-r
	 */
	public void record() {
		Resources.log("record");
		// busy() both tests and claims the flag. A second Record while one is running beeps and
		// returns.
		if (!busy()) {
			try {
				ensureSelection();
				restoreFocus();
				// On success busy stays set until playbackComplete clears it after the take is
				// replayed.
				getRecorder().record(selected);
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
				// Releases the guard when the recorder cannot start, so a later Record is not
				// blocked.
				busy = false;
			}
		}
	}

	/**
	 * Defers play() to the event thread by name, the same way recordLater does.
	 */
	protected void playLater() {
		Resources.log("playLater");
		AwtUtil.invokeLater(this, "play");
	}

	/**
	 * Play from ctrl-p
	 */
	public void play() {
		// Unlike record, play does not use the busy guard.
		Resources.log("play");
		ensureSelection();
		restoreFocus();
		if (selected != null) {
			tree.play(selected, this);
			// Turns the same button into Stop; playComplete or stop() turns it back.
			resetButton(playButton, "Stop", stopIcon, "STOP");
		}
	}

	/**
	 * Stops playback and returns the button to Play.
	 */
	public void stop() {
		tree.stop();
		resetButton(playButton, "Play", playIcon, "PLAY");
	}

	/**
	 * If the chooser is cancelled, f is null, and any exception from loading is only logged. The
	 * fields are reassigned only after the Library constructor returns, so a failed load keeps the
	 * previous library shown.
	 */
	public void open() {
		File f = showFileChooser();
		try {
			// The file may be either .xml or .dat, as the chooser filter allows.
			library = new Library(f);
			libraryFile = f;
			library.collapseForDisplay();
			initAlerts();
			iterator = new ArrayIterator(library.preorderEnumeration());
			tree.setLibrary(library);
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}

	/**
	 * Tries every library slot on the device. Slots that throw not-found or old-style are skipped,
	 * and each one that loads replaces the shown library, so the last loadable slot stays
	 * displayed.
	 */
	public void openBird() {
		BaseQuabevik bird = BaseQuabevik.getQuabevik();
		if (bird != null) {
			try {
				for (int libnum=0; libnum<bird.getMaxLibraries(); libnum++) {
					try {
						library = new Library(bird, libnum);
						iterator = new ArrayIterator(library.preorderEnumeration());
						tree.setLibrary(library);
					}
					catch (LibraryNotFoundException e) {
					}
					catch (LibraryOldStyleException e) {
					}
				}
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
			}
			finally {
				// Closes the device connection however the loop ends.
				bird.close();
			}
		}
		else log("Please connect your QuabeVik device.");
	}

	/**
	 * Reads the library straight from the raw drive path, opened read-only. Any failure is logged
	 * and the current library stays.
	 */
	public void openMMC() {
			try {
				RandomAccessFile raf = new RandomAccessFile("\\\\.\\F:", "r");
				library = new Library(raf);
				iterator = new ArrayIterator(library.preorderEnumeration());
				tree.setLibrary(library);
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
			}
	}

	/**
	 * Advances from the iterator's current position; it does not rewind.
	 */
	public void selectFirstUp() {
			next();
	}

	/**
	 * Moves the selection one step in preorder. In recording mode it skips every node whose audio
	 * already exists and stops at the first one that still needs recording.
	 */
	protected void next() {
		LibraryNode n = null;
		lastSelected = selected;
		if (iterator.hasNext()) {
			n = (LibraryNode) iterator.next();
			Resources.log("next " + n);
			if (recording) {
				// The final true argument differs from setAlert, which passes the recording flag
				// instead.
				while (n != null && n.testAudioExists(recordingsRoot, announcementsRoot, true)) {
					n = (iterator.hasNext()) ? (LibraryNode) iterator.next() : null;
				}
			}
		}
		// When the walk runs out, the previous selection is kept rather than leaving nothing
		// selected. For example, at the last node n stays null, selected reverts to lastSelected,
		// and nothingToRecord() reports completion.
		selected = (n == null) ? lastSelected : n;
		// Selects the node silently, so nodeSelected() is not called back and the iterator is not
		// moved again.
		tree.setSelectionSilently(selected);
		showSelected();
		if (n == null)
			nothingToRecord();
	}

	protected void download() {
		BaseQuabevik bird = BaseQuabevik.getQuabevik();
		if (bird != null) {
			try {
				// Only a Quabevik device gets the MMC check; with no card, nothing is downloaded.
				if (bird instanceof Quabevik) {
					RB1State s = (RB1State) bird.getState();
					s = (RB1State) bird.getState();
					if (!s.hasMMC()) {
						log("Please insert MMC card.");
						return;
					}
				}
				// Sends datFile to the device, reporting progress to this panel over the 0 to 100
				// range.
				DownloadBuilder.download((Quabevik) bird, datFile, this, 0, 100);
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
				log("Error:  " + e.getMessage());
			}
			finally {
				bird.close();
			}
		}
		else log("Please connect your QuabeVik device.");
	}

	/**
	 * Works out its paths from the library file's folder. For library /data/lib.xml with id X it
	 * reads /data/X_species.xml and writes /data/template.pdf.txt.
	 */
	protected void buildPdfTemplate() throws Exception {
		String dir = libraryFile.getAbsoluteFile().getParent() + File.separator;
		LibraryImport.generatePdfTemplate(dir + library.getId() + "_species.xml", dir + "template.pdf.txt");
		log("PDF template written to " + dir + "template.pdf.txt");
	}

	/**
	 * Uses the same folder rule as buildPdfTemplate but writes index.html.
	 */
	protected void buildHtml() throws Exception {
		String dir = libraryFile.getAbsoluteFile().getParent() + File.separator;
		LibraryImport.generateHtml(dir + library.getId() + "_species.xml", dir + "index.html");
		log("HTML booklet written to " + dir + "index.html");
	}

	protected void build() {
		start = System.currentTimeMillis();
		if (!busy()) {
			// The build runs on its own thread so the window stays responsive. Its progress comes
			// back through buildProgress, which hands updates to the event thread.
			Thread t = new Thread(
					new Runnable() {
						public void run() {
							 try {
								new DownloadBuilder(library, library.prepareForBuild(),
								 					recordingsRoot, announcementsRoot,
													datFile, getThis());
							 }
							 catch (IOException e) {
								 Resources.logStackTrace(e);
							 }
							 finally {
								 // Cleared whether the build succeeds or throws IOException, so
								 // Build can be started again.
								 busy = false;
							 }
						}
					}
			);
			t.start();
		}
	}

	/**
	 * Writes the device state's log text into the log panel and always closes the device.
	 */
	protected void state() {
		BaseQuabevik bird = BaseQuabevik.getQuabevik();
		if (bird != null) {
			try {
				logPanel.log(bird.getState().getLog());
			}
			catch (Exception e) {
				Resources.logStackTrace(e);
			}
			finally {
				bird.close();
			}
		}
		else log("Please connect your QuabeVik device.");
	}

	/**
	 * Claims the guard if it is free and returns false; if it is already taken, it beeps and
	 * returns true. Callers go ahead only on false.
	 */
	protected boolean busy() {
		if (!busy) {
			busy = true;
			return false;
		}
		else {
			Toolkit.getDefaultToolkit().beep();
			return true;
		}
	}

	/**
	 * Reselects the node silently after taking focus, so the tree highlight matches the selected
	 * field.
	 */
	protected void restoreFocus() {
		tree.restoreFocus();
		tree.setSelectionSilently(selected);
	}


	/**
	 * Implementation of node selection interface.
	 * When a tree node is selected, the iterator is set to
	 * this selected node and moved on to the next node.
	 */
	public void nodeSelected(LibraryNode n) {
		Resources.log("nodeSelected " + n);
		lastSelected = selected;
		selected = n;
		// After set(n), the following next() consumes n itself, so the next call to next() moves
		// past the clicked node.
		iterator.set(n);
		iterator.next();
		showSelected();
	}

	public void log(String s) {
		logPanel.log(s);
	}

	public void showSelected() {
		String html = (selected == null) ? "" : selected.toAttributeHtml();
		logPanel.log(html);
	}

	/**
	 * Returns an image tag for the species of the given node,
	 * or an empty string if there is none.
	 */
	protected String getImage(LibraryNode n) {
		// Species use their own title. A Recording uses its parent's title when the parent is a
		// Species, and otherwise its own. Any other node or null gets an empty string.
		if (n != null) {
			if (n instanceof Species)
				return getImageTag(n.getTitle());
			else if (n instanceof Recording) {
				LibraryNode parent = (LibraryNode) n.getParent();
				if (parent instanceof Species)
					return getImageTag(parent.getTitle());
				else return getImageTag(n.getTitle());
			}
		}
		return "";
	}

	protected String getImageTag(String title) {
		try {
			String uri = BirdData.getImageUri(title);
			// A missing URI or an IOException both yield an empty string, so callers can
			// concatenate the result without checks.
			if (uri == null)
				return "";
			return "<img src=\"" + uri + "\">";
		}
		catch (IOException e) {
			return "";
		}
	}

	/**
	 * Play listener interface.
	 */
	public void playStarted() {
		setStatus(Resources.getInstance().getString("Wizard.RecordAnnouncements.Status.Playing") + "...");
		Resources.log("playStarted");
	}

	public void playCancelled() {
		setStatus("");
		Resources.log("playCancelled");
	}

	/**
	 * Puts the button back to Play. In recording mode it then moves on to the next node that lacks
	 * audio.
	 */
	public void playComplete() {
		Resources.log("playComplete");
		setStatus("");
		resetButton(playButton, "Play", playIcon, "PLAY");
		if (recording)
			next();
	}

	/**
	 * Recorder interface implementation
	 */
	public void recordStarted() {
		progressBar.setValue(0);
		setStatus(Resources.getInstance().getString("Wizard.RecordAnnouncements.Status.Recording") + "...");
	}

	public void recordComplete() {
		Resources.log("recordComplete");
		progressBar.setValue(100);
	}

	public void playbackStarted() {
		setStatus(Resources.getInstance().getString("Wizard.RecordAnnouncements.Status.Replaying") + "...");
	}

	/**
	 * Recomputes alerts from the selected node up to the root, advances in recording mode, and
	 * only then releases the busy guard taken by record().
	 */
	public void playbackComplete() {
		Resources.log("playbackComplete");
		setStatus(Resources.getInstance().getString("Wizard.RecordAnnouncements.Status.Recorded"));
		resetAlerts(selected);
		if (recording)
			next();
		busy = false;
	}

	public void saveComplete() {
		Resources.log("saveComplete");
		setStatus("Saved");
	}

	/**
	 * Emphasis turns the label dark red, and setStatus never resets the colour.
	 */
	public void nothingToRecord() {
		setStatusWithEmphasis(Resources.getInstance().getString("Wizard.RecordAnnouncements.Status.Complete"));
	}

	/**
	 * DownloadBuilder Listener interface
	 */
	public void buildStarted() {
		setStatus("Building download.dat");
	}

	/**
	 * Called from the build thread, so the progress bar update is passed to the event thread.
	 * setProgress is named by string, so it must keep that name and its Integer parameter.
	 */
	public void buildProgress(int percent) {
		AwtUtil.invokeLater(this, "setProgress", new Integer(percent));
	}

	public void buildComplete() {
		setStatus("download.dat built");
		progressBar.setValue(100);
		// Integer division truncates the time: 12,345 ms is reported as 12s.
		log ("Build took " + ((System.currentTimeMillis() - start)/1000) + "s.");
	}

	public void downloadStarted() {
		setStatus("Starting download");
	}

	/**
	 * Follows the same event-thread rule as buildProgress.
	 */
	public void downloadProgress(int percent) {
		AwtUtil.invokeLater(this, "setProgress", new Integer(percent));
	}

	public void downloadComplete() {
		setStatus("Download complete");
		progressBar.setValue(100);
	}

	public void formatStarted() {
		setStatus("Erasing MMC");
	}

	public void formatComplete() {
		setStatus("Erasure complete");
	}

	/**
	 * With nothing selected, it rewinds and selects the first node, or in recording mode the first
	 * one without audio.
	 */
	protected void ensureSelection() {
		if (selected == null) {
			iterator.reset();
			next();
		}
		Resources.log("ensureSelection " + selected);
	}

	/**
	 * Creates the recorder once, starts it, and reuses it for every later Record. It writes into
	 * announcementsRoot and drives the status panel's progress bar.
	 */
	public RecordAnnouncements getRecorder() throws Exception {
		if (recorder == null) {
			recorder = new RecordAnnouncements(announcementsRoot, progressBar, this);
			recorder.start();
		}
		return recorder;
	}

	public void setStatus(String status) {
		// The repaint makes the new text show at once.
		statusLabel.setText(status);
		statusLabel.repaint();
	}

	public void setStatusWithEmphasis(String status) {
		setStatus(status);
		statusLabel.setForeground(Colors.DARK_RED);
	}

	public void setProgress(Integer percent) {
		progressBar.setValue(percent.intValue());
	}

	/**
	 * Recomputes alert flags over the whole library, from the root down.
	 */
	public void initAlerts() {
		setAlert(library);
	}

	/**
	 * Works bottom-up: the children are computed first, and a node is flagged if any child is
	 * flagged or any child lacks audio. For example, a species with one unrecorded recording is
	 * flagged, and so is every ancestor above it.
	 */
	protected void setAlert(LibraryNode n) {
		boolean needsAlert = false;
		int len = n.getChildCount();
		for (int i=0; i<len; i++) {
			LibraryNode child = (LibraryNode) n.getChildAt(i);
			setAlert(child);
			needsAlert = needsAlert || child.hasAlert()
					|| !child.testAudioExists(recordingsRoot, announcementsRoot, recording);
		}
		n.setHasAlert(needsAlert);
	}

	/**
	 * Recomputes the flags up the path from n and then tells the tree to redraw that path.
	 */
	public void resetAlerts(LibraryNode n) {
		resetAlert(n);
		tree.treeChangedAbove(n);
	}

	/**
	 * Unlike setAlert, this does not go down into the children. It trusts their current flags,
	 * recomputes n from them, and repeats on each parent up to the root, where the parent is null.
	 */
	protected void resetAlert(LibraryNode n) {
		if (n != null) {
			boolean needsAlert = false;
			int len = n.getChildCount();
			for (int i=0; i<len; i++) {
				LibraryNode child = (LibraryNode) n.getChildAt(i);
				needsAlert = needsAlert || child.hasAlert()
						|| !child.testAudioExists(recordingsRoot, announcementsRoot, recording);
			}
			n.setHasAlert(needsAlert);
			resetAlert((LibraryNode) n.getParent());
		}
	}

	protected void initUI(boolean recording) {
		// Clears any earlier components so that init can rebuild the panel.
		removeAll();
		setBackground(WHITE);
		setLayout(new BorderLayout (0, 0));
		splitPane = initSplitPane ();
		JPanel tbp = initToolBarPanel(recording);
		add(tbp, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);
		// The toolbar buttons are already built by now and take their icons from addButton, so
		// these icons are used only by resetButton and showError.
		errorIcon =
				new ImageIcon(LibraryWizard.getResource("images/tools-error.gif"), "Error Icon");
		playIcon =
				new ImageIcon(LibraryWizard.getResource("images/tools-play.gif"),
						Resources.getInstance().getString("Wizard.RecordAnnouncements.Button.Play.Tooltip"));
		stopIcon =
				new ImageIcon(LibraryWizard.getResource("images/tools-stop.gif"),
						Resources.getInstance().getString("Wizard.RecordAnnouncements.Button.Stop.Tooltip"));
	}

	protected JSplitPane initSplitPane() {
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		addLeftPanel(sp);
		addRightPanel(sp);
		// The tree gets 300 pixels on the left and the log gets the rest.
		sp.setDividerLocation(300);
		return sp;
	}

	protected void addLeftPanel(JSplitPane splitPane) {
				splitPane.setLeftComponent(initTreeControl());
	}

	protected void addRightPanel(JSplitPane splitPane) {
				splitPane.setRightComponent(initLogPanel());
	}

	protected JComponent initLogPanel() {
		logPanel =  new LogPanel();
		return logPanel;
	}

	protected JComponent initTreeControl() {
		// Passes the recording flag on so the tree can mark missing audio the same way the alerts
		// do.
		tree = new LibraryTreeControl(library, recordingsRoot, announcementsRoot, recording);
		tree.setNodeSelectionListener(this);
		tree.addKeyShortcuts(
				new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.isControlDown()) {
							// The key code for a letter equals its uppercase character, so this
							// catches Ctrl-R and Ctrl-P. Both are deferred with invokeLater.
							if (e.getKeyCode() == 'R') {
								recordLater();
							}
							else if (e.getKeyCode() == 'P') {
								playLater();
							}
						}
					}
				}
		);
		return tree;
	}

	protected JComponent initProgressPanel() {
		progressBar = new JProgressBar(0, 100);
		progressBar.setBackground(WHITE);
		progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		return progressBar;
	}

	protected JPanel initToolBarPanel(boolean recording) {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		p.add(initToolBar(recording), BorderLayout.CENTER);
		p.add(initStatusPanel(), BorderLayout.EAST);
		return p;
	}

	protected JToolBar initToolBar(boolean recording) {
		JToolBar tb = new JToolBar("ACME");
		tb.setBackground(WHITE);
		tb.setBorder(new EmptyBorder(1, 1, 1, 1));
		if (recording) {
			// Only recording mode keeps the play button. In utility mode playButton stays null,
			// which resetButton tolerates.
			playButton  = addButton("Play", "tools-play.gif", "PLAY", tb);
			recordButton = addButton("Record", "tools-record.gif", "RECORD", tb);
		}
		else {
			addButton("File", "Open Library File (.xml or .dat)", "tools-open.gif", "OPEN", tb);
			addButton("RBird", "Open Downloaded Library (from QuabeVik device)", "tools-rbird.gif", "RBIRD", tb);
			addButton("MMC", "Open Downloaded Library (directly from MMC slot)", "tools-mmc.gif", "MMC", tb);
			addButton("Build", "Build downloadable library", "tools-build.gif", "BUILD", tb);
			addButton("Download", "Download library", "tools-download.gif", "DOWNLOAD", tb);
			addButton("State", "View QuabeVik State", "tools-state.gif", "STATE", tb);
			addButton("PDF", "Generate PDF Booklet", "tools-pdf.gif", "PDF", tb);
			addButton("HTML", "Generate HTML Booklet", "tools-html.gif", "HTML", tb);
		}
		// Adds a transparent filler panel after the buttons.
		tb.add(new EmptyPanel());
		tb.setFloatable(false);
		return tb;
	}

	protected JPanel initStatusPanel() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new GridLayout(0, 1));
		p.add(initStatusLabel());
		// This is the progress bar that the callbacks and the recorder update.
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
	 * Rewrites an existing button from the resource keys for key, including its action command,
	 * which lets one button toggle between Play and Stop. A null button is ignored.
	 */
	protected void resetButton(JButton button, String key, Icon icon, String cmd) {
		if (button == null)
			return;
		String text = Resources.getInstance().getString("Wizard.RecordAnnouncements.Button." + key + ".Text");
		String description = Resources.getInstance().getString("Wizard.RecordAnnouncements.Button." + key + ".Tooltip");
		description += " (" + Resources.getInstance().getString("Wizard.RecordAnnouncements.Button." + key +
																".Accelerator") + ")";
		button.setActionCommand(cmd);
		button.setToolTipText(description);
		button.setText(text);
		button.setIcon(icon);
	}

	/**
	 * Looks up the label, tooltip and accelerator from resource keys built from key. For example,
	 * key "Play" reads Wizard.RecordAnnouncements.Button.Play.Text, and the tooltip gets the
	 * accelerator added in parentheses.
	 */
	protected JButton addButton(String key, String icon, String cmd, JComponent toolComponent) {
		JButton button = new JButton();
		String text = Resources.getInstance().getString("Wizard.RecordAnnouncements.Button." + key + ".Text");
		String description = Resources.getInstance().getString("Wizard.RecordAnnouncements.Button." + key + ".Tooltip");
		description += " (" + Resources.getInstance().getString("Wizard.RecordAnnouncements.Button." + key +
																".Accelerator") + ")";
		_addButton(button, text, description, icon, null, cmd, toolComponent);
		return button;
	}

	/**
	 * Takes the text and tooltip as given, without any resource lookup.
	 */
	protected JButton addButton(String text, String description, String icon, String cmd, JComponent toolComponent) {
		JButton button = new JButton();
		_addButton(button, text, description, icon, null, cmd, toolComponent);
		return button;
	}

	/**
	 * Wires the button to this panel's actionPerformed and loads its icons from the images folder.
	 * A null text leaves the label unset and a null sicon skips the selected icon.
	 */
	protected void _addButton(AbstractButton button, String text, String description, String icon, String sicon,
							  String cmd, JComponent toolComponent) {
		button.setActionCommand(cmd);
		button.setToolTipText(description);
		button.addActionListener(this);
		button.setIcon(new ImageIcon(LibraryWizard.getResource("images/" + icon), description));
		if (sicon != null)
			button.setSelectedIcon(new ImageIcon(LibraryWizard.getResource("images/" + sicon), description));
		if (text != null)
			button.setText(text);
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(1, 2, 1, 3));
		button.setContentAreaFilled(false);
		button.setEnabled(true);
		button.setFocusPainted(false);
		toolComponent.add(button);
	}

	public void showError(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE, errorIcon);
	}

	public File showFileChooser() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileFilter() {
			// Directories are accepted so the user can browse into them. The suffix test is
			// case-sensitive, so ".XML" files are hidden.
			public boolean accept(File f)		{
				return f.isDirectory() || f.getName().endsWith(".dat") ||
					   f.getName().endsWith(".xml");
			}
			public String getDescription()
				{ return "Library Files"; }

		});
		int ret = chooser.showOpenDialog(this);
		// Returns null if the dialog is cancelled or closed.
		if (ret == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile();
		else return null;
	}

	private class EmptyPanel extends JPanel {
		public EmptyPanel() {
			setOpaque(false);
		}
	}

	/**
	 *     java -jar tools.jar [-util] [-p props file]   -  to launch the UI
	 * or java -jar tools.jar -cmd <cmd line options>   -  to run command line import tools
	 */
	public static void main(String[] args) {
		try {
			Resources.log("Usage:  java -jar tools.jar [-util] [-p props file]   -  to launch the UI");
			Resources.log("   or:  java -jar tools.jar -cmd <cmd line options>   -  to run command line import tools");
			Resources.log("   where props file is a java properties file as in the following example:");
			Resources.log("        LibraryFile=north_american_library.xml");
			Resources.log("        Recordings=/tmp/na/recordings");
			Resources.log("        Announcements=/tmp/na/announcements");
			Resources.log("        DownloadFile=/tmp/download.dat");
			Resources.log("        QuabeVikBin=/quabevik/bin");
			Resources.log("");
			int i = indexOf("-cmd", args);
			// Command-line mode runs only when -cmd is the first argument; the import tool then
			// gets the other arguments.
			if (i == 0)
				LibraryImport.main(subtract(args, args[i]));
			else {
				LibraryUI ui = new LibraryUI();
				i = indexOf("-p", args);
				// Takes the argument after -p as the properties file. If -p comes last, the lookup
				// throws and the catch below logs it.
				String propsFile = (i == -1) ? null : args[i+1];
				// Recording mode is the default, and -util switches to utility mode.
				boolean record = indexOf("-util", args) == -1;
				ui.init(propsFile, record);
				ui.showUI();
			}
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}

	/**
	 * Returns the index of the first exact match, or -1.
	 */
	protected static int indexOf(String s, String[] args) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals(s))
				return i;
		}
		return -1;
	}

	/**
	 * Drops every element equal to arg, and the result array has room for exactly one removal.
	 */
	protected static String[] subtract(String[] args, String arg) {
		String[] args2 = new String[args.length-1]; int j = 0;
		for (int i=0; i<args.length; i++) {
			if (!args[i].equals(arg))
				args2[j++] = args[i];
		}
		return args2;
	}

}
