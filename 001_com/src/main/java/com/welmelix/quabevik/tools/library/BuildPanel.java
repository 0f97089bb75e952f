/*
 * Runs the library build from a wizard panel: a build button starts a background thread that
 * converts announcements to MP3, renames recordings, verifies the result and writes the download
 * file, while an index button opens the generated index page. The panel is its own ImportListener,
 * so each import step reports text to the log panel, percentages to the progress bar, and missing
 * announcements to a list. That list is saved as XML after the build, and the index button is
 * re-checked once the build finishes.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.BLWrapper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BuildPanel extends AbstractWizardPanel implements ActionListener, ImportListener
{
	protected LogPanel logPanel;
	/**
	 * Collects announcements reported missing during one build; replaced at the start of each
	 * build and written to the library directory when the build ends normally.
	 */
	protected Library missingAnnouncements;

	JProgressBar progressBar;

	JButton indexButton;
	JButton buildButton;

	public BuildPanel(Properties props, LibraryListener listener, boolean launchedFromGUI)
	{
		super(props, listener, launchedFromGUI);
		init();
	}

	/**
	 * Commands come from the two buttons built below ("START" and "INDEX"); anything else is
	 * passed to the wizard base class.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals("START")) startBuild();
		else if (cmd.equals("INDEX")) showIndex();
		else super.actionPerformed(e);
	}

	protected void showIndex()
	{
		try
			{
				BLWrapper.openURL(getLibraryDir(), "/index.html");
			}
		catch (Exception x)
			{
				Resources.log("BL Wrapper exception: " + x.getMessage());
			}	
	}

	/**
	 * Enabled only when the library XML exists and index.html is at least as new as it, so an
	 * index older than the current library XML cannot be opened; with no library id the button is
	 * always disabled.
	 */
	protected void enableIndexButton()
	{
		File ifile = new File(getLibraryDir(), "index.html");
		String id = getLibraryId();
		File libFile = (id != null ? new File(getLibraryDir(), id + "_library.xml") : null);
		indexButton.setEnabled(libFile != null && libFile.exists() && ifile.exists() && ifile.lastModified() >= libFile.lastModified());
	}

	protected void enableBuildButton(boolean enabled)
	{
		buildButton.setEnabled(enabled);
	}

	/**
	 * The button is disabled first so a second build cannot start while this one runs; the finally
	 * block below re-enables it.
	 */
	protected void startBuild()
	{
		enableBuildButton(false);

		// A fresh list per build keeps earlier runs' missing announcements out of this run's file.
		missingAnnouncements = new Library("Missing Announcements", "en", 0);
		final String announceDir = getAnnouncementsDir().getAbsolutePath();
		final String recordingsDest = getLibraryDir().getAbsolutePath() + File.separator + "recordings";
		final String recordingsSrc = props.getProperty("RecordingsDirectory");
		final String id = props.getProperty("LibraryId");
		final String speciesFile = getLibraryDir().getAbsolutePath() + File.separator + id + "_species.xml";
		final String libFile = getLibraryDir().getAbsolutePath() + File.separator + id + "_library.xml";
		// Captured here because inside the anonymous Runnable "this" refers to the Runnable, not
		// the panel.
		final ImportListener importListener = this;
		final File datFile = new File(getLibraryDir(), "download.dat");
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
					{
						fireLibraryBusy(true);
						progressBar.setValue(0);
						logPanel.clear();
						logPanel.start();
						// Each step gets a start and end percentage of the shared progress bar:
						// 0-45 for MP3 conversion, 45-95 for renaming, 95 for verification and
						// 95-100 for the download builder. A step runs only if every earlier one
						// returned true.
						boolean success = LibraryImport.copyAsMp3(announceDir, announceDir, importListener, 0, 45);
						if (success)
							success = LibraryImport.renameRecordings(speciesFile, recordingsSrc, recordingsDest, importListener, 45, 95);
						if (success)
							success = DownloadBuilder.verifyBuild(libFile, new File(recordingsDest), new File(announceDir), importListener, 95, 95);
						if (success)
							{
								// The library XML is loaded, collapsed for display and prepared
								// before it is handed to the download builder, which writes
								// download.dat.
								Library library = new Library(libFile);
								library.collapseForDisplay();
								new DownloadBuilder(library, library.prepareForBuild(), new File(recordingsDest), new File(announceDir), datFile, importListener, 95, 100);

								// Statistics come from the species file, not from the library
								// object used for the build.
								showBuildStatus(new Library(speciesFile));
								fireLibraryBuilt();
							}
						else status("\n" + Resources.getInstance().getString("Wizard.BuildPanel.BuildFailedAbove"));
						// The missing-announcements file is written whether or not the build steps
						// succeeded, as long as no exception was thrown.
						logPanel.stop();
						File f = new File(getLibraryDir(), missingAnnouncements.getId() + ".xml");
						missingAnnouncements.store(f);
						progressBar.setValue(100);
						enableIndexButton();
					}
				catch (Exception x)
					{
						Resources.logStackTrace(x);
						status(Resources.getInstance().getString("Wizard.BuildPanel.BuildFailed"));
						status(x.getMessage());
						return;
					}
				finally
					{
						enableBuildButton(true);
						fireLibraryBusy(false);
					}
			}
		});
		t.start();
	}

	/**
	 * The species and recording counts are passed to MessageFormat as arguments 0 and 1 of the
	 * localized template.
	 */
	protected void showBuildStatus(Library library)
	{
		String text = Resources.getInstance().getString("Wizard.BuildPanel.BuildStats");
		Object[] args =
			new Integer[] {new Integer(library.countSpecies()), new Integer(library.countRecordings())};
		String stats = MessageFormat.format(text, args);
		status(stats);
		status("\n" + Resources.getInstance().getString("Wizard.BuildPanel.BuildComplete"));
	}

	/**
	 * The listener's key is appended to a fixed resource prefix, so each warning key needs a
	 * matching entry in the resources.
	 */
	public void warning(String key)
	{
		String msg = Resources.getInstance().getString("Wizard.BuildPanel.LameWarning." + key);
		status(msg);
	}

	public void status(String msg)
	{
		logPanel.log(msg);
	}

	public void markProgress(int percent)
	{
		progressBar.setValue(percent);
	}

	/**
	 * Duplicates are skipped, so an announcement reported by several nodes appears once in the
	 * saved list.
	 */
	public void missingAnnouncement(LibraryNode n)
	{
		Announcement a = n.toAnnouncement();
		if (!missingAnnouncements.hasChild(a))
			missingAnnouncements.add(a);
	}

	public void postProcess() throws Exception
	{}

	public void preProcess() throws Exception
	{}

	public boolean isEnabled()
	{
		return dataFilesInitialized();
	}

	/**
	 * Moving on requires both initialized data files and a download.dat that is built and current,
	 * as checked by the base class.
	 */
	public boolean isNextEnabled()
	{
		return dataFilesInitialized() && datFileBuiltAndCurrent();
	}

	/**
	 * The content panel must be built first: it creates the buttons, progress bar and log panel
	 * that enableIndexButton and the build thread use.
	 */
	protected void init()
	{
		setLayout(new BorderLayout());
		add(initContentPanel(), BorderLayout.CENTER);
		enableIndexButton();
	}

	public void reinit(Properties props)
	{
		super.reinit(props);
		enableIndexButton();
	}

	protected JPanel initContentPanel()
	{
		JPanel p = new JPanel();
		p.setBorder(new EmptyBorder(5, 5, 5, 5));
		p.setBackground(LibraryWizard.WHITE);
		p.setLayout(new BorderLayout());
		p.add(initMainPanel(), BorderLayout.CENTER);
		return p;
	}

	protected JPanel initLogPanel()
	{
		logPanel = new LogPanel(false);
		logPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
		return logPanel;
	}

	protected JPanel initMainPanel()
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		// The button column is pinned to the top of the west side; the progress bar and log fill
		// the rest.
		p.add(AwtUtil.wrap(getButtonPanel(), BorderLayout.NORTH), BorderLayout.WEST);
		p.add(initCenterPanel(), BorderLayout.CENTER);
		return p;
	}

	protected JPanel initCenterPanel()
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		p.add(AwtUtil.wrap(initProgressPanel(), BorderLayout.EAST), BorderLayout.NORTH);
		p.add(initLogPanel(), BorderLayout.CENTER);
		return p;
	}

	protected JPanel initProgressPanel()
	{
		progressBar = new JProgressBar(0, 100);
		progressBar.setBackground(LibraryWizard.PURPLE_HAZE);
		progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		p.add(progressBar, BorderLayout.CENTER);
		p.setBorder(new EmptyBorder(0, 200, 5, 0));
		p.add(getLabel(Resources.getInstance().getString("Wizard.BuildPanel.Progress") + ": "), BorderLayout.WEST);
		return p;
	}

	protected JPanel getButtonPanel()
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		// Two rows in one column, build above index, with a 5-pixel gap.
		p.setLayout(new GridLayout(2, 1, 5, 5));
		p.add(getBuildButtonPanel());
		p.add(getIndexButtonPanel());
		return p;
	}

	protected JPanel getBuildButtonPanel()
	{
		JPanel p = new GradientPanel(LibraryWizard.WHITE, LibraryWizard.PURPLE_HAZE, 1);
		p.setLayout(new BorderLayout());
		p.add(getBuildButton(), BorderLayout.CENTER);
		return p;
	}

	/**
	 * Kept in buildButton so enableBuildButton can toggle it; its "START" command is what
	 * actionPerformed matches.
	 */
	protected JButton getBuildButton()
	{
		String tooltip = Resources.getInstance().getString("Wizard.StartBuild.Tooltip");
		String text = Resources.getInstance().getString("Wizard.StartBuild.Text");
		JButton button = new JButton();
		button.setActionCommand("START");
		button.setToolTipText(tooltip);
		button.setText(text);
		button.addActionListener(this);
		button.setIcon(new ImageIcon(LibraryWizard.getResource("images/tools-startbuild.gif"), tooltip));
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(5, 5, 5, 5));
		button.setContentAreaFilled(false);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setFocusPainted(false);
		buildButton = button;
		return button;
	}

	protected JPanel getIndexButtonPanel()
	{
		JPanel p = new GradientPanel(LibraryWizard.WHITE, LibraryWizard.PURPLE_HAZE, 1);
		p.setLayout(new BorderLayout());
		p.add(getIndexButton(), BorderLayout.CENTER);
		return p;
	}

	/**
	 * Kept in indexButton so enableIndexButton can toggle it; its "INDEX" command opens the index
	 * page.
	 */
	protected JButton getIndexButton()
	{
		String tooltip = Resources.getInstance().getString("Wizard.Index.Tooltip");
		String text = Resources.getInstance().getString("Wizard.Index.Text");
		JButton button = new JButton();
		button.setActionCommand("INDEX");
		button.setToolTipText(tooltip);
		button.setText(text);
		button.addActionListener(this);
		button.setIcon(new ImageIcon(LibraryWizard.getResource("images/tools-index.gif"), tooltip));
		button.setFont(new Font("SansSerif", Font.PLAIN, 10));
		button.setMargin(new Insets(5, 5, 5, 5));
		button.setContentAreaFilled(false);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setFocusPainted(false);
		indexButton = button;
		return button;
	}
}
