/*
 * Walks the LibraryWizard through its panels by filling fields and table cells and calling goNext,
 * go and each panel's own actions. After each step it checks the settings, data and library files
 * written under the Resources libraries directory. The long test runs steps one to five and
 * downloads into a device folder laid out by RB2Recorder. It then opens the same wizard from the
 * organizer that Main starts and downloads again to another slot. Swing work runs on the event
 * thread through onEdt, which rethrows the callable's exception; builds and downloads are awaited
 * by polling.
 */
package com.welmelix.quabevik.tools.library;

import static com.welmelix.quabevik.tools.library.ToolsFixture.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.jni.RB2State;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Main;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Gui;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.explorer.LibraryModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library wizard's steps, as its buttons run them. */
public class LibraryWizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	LibraryWizard wiz;

	@After
	public void close() throws Exception {
		System.clearProperty("dev.volumes");
		// The view exists only after Main.main has started the organizer, so the first test's tail
		// is the only place it needs shutting down.
		if (QuabevikUI.getView() != null)
			QuabevikUI.getView().shutdown();
		// Disposed on the event thread, where Swing expects window changes.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					w.dispose();
			}
		});
		Resources.setReference(Resources.getInstance());
	}

	@Test
	public void stepsOneToFiveAnnotateRecordBuildAndDownloadThenTheSameFromTheOrganizer() throws Exception {
		File in = ToolsFixture.samples(tmp.newFolder("in"));
		Resources.getInstance().setUIProperty("AnnounceSecs", "1");
		// With no saved LAME path, the settings step has to take the one typed into its field.
		Resources.getInstance().setUIProperty("LameExecutable", null);
		final File libs = Resources.getInstance().getLibrariesDir();
		// The libraries directory is not temporary, so output from earlier runs is removed first.
		ToolsFixture.delete(new File(libs, "wizard_birds"));
		ToolsFixture.delete(new File(libs, "announcements"));
		// data.txt saved by an earlier session: two rows; warbler2.wav is new in the folder
		File libDir = new File(libs, "wizard_birds");
		libDir.mkdirs();
		// Two saved rows; the cardinal row has empty third and fourth fields. warbler2.wav exists
		// in the recordings folder but has no row.
		Files.write(new File(libDir, "data.txt").toPath(),
				"warbler1.mp3\tWarblers\tYellow\tsong\ncardinal.mp3\tNorthern Cardinal\t\t\n".getBytes("UTF-8"));

		wiz = onEdt(new Callable<LibraryWizard>() {
			public LibraryWizard call() throws Exception {
				LibraryWizard w = new LibraryWizard();
				w.showUI();
				SettingsPanel s = (SettingsPanel) w.panels.get("GeneralSettings");
				((JTextField) s.textFields.get("LibraryName")).setText("Wizard Birds");
				((JTextField) s.textFields.get("RecordingsDirectory")).setText(new File(in, "recordings").getPath());
				((JTextField) s.textFields.get("LameExecutable")).setText("lame");
				// Leaving the settings step saves the .bird file and moves to AnnotateRecordings.
				w.goNext();
				return w;
			}
		});
		// 1: the settings went into wizard_birds.bird
		assertEquals("AnnotateRecordings", wiz.currentKey);
		String bird = read(new File(libs, "wizard_birds.bird"));
		assertTrue(bird.contains("LibraryName=Wizard Birds"));
		// The id comes from the name: "Wizard Birds" becomes wizard_birds, as in the .bird file
		// name.
		assertEquals("wizard_birds", Resources.getInstance().getUIProperty("LibraryId"));
		// the new LAME path answered "lame --version"
		assertEquals("lame", Resources.getInstance().getUIProperty("LameExecutable"));

		// 2: the table holds the saved rows and the new recording; annotate it and go on
		final AnnotatePanel annotate = (AnnotatePanel) wiz.panels.get("AnnotateRecordings");
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				TableModel m = annotate.tableModel;
				int row = 0;
				while (!"warbler2.wav".equals(String.valueOf(m.getValueAt(row, 0))))
					row++;
				// Columns 1 to 3 hold family, name and recording type.
				m.setValueAt("Warblers", row, 1);
				m.setValueAt("Yellow", row, 2);
				m.setValueAt("call", row, 3);
				wiz.goNext();
				return null;
			}
		});
		assertEquals("RecordAnnouncements", wiz.currentKey);
		// Compared as sets, so the order in which rows are saved does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("warbler1.mp3\tWarblers\tYellow\tsong", "warbler2.wav\tWarblers\tYellow\tcall",
				"cardinal.mp3\tNorthern Cardinal\t\t")), new HashSet<String>(Files.readAllLines(new File(libDir, "data.txt").toPath())));
		assertEquals(3, new Library(new File(libDir, "wizard_birds_species.xml")).countRecordings());
		assertEquals(2, new Library(new File(libDir, "wizard_birds_library.xml")).getChildCount());
		assertTrue(read(new File(libDir, "index.html")).contains("Warblers, Yellow"));
		// The booklet template has a section per letter; the cardinal gives N.
		assertTrue(read(new File(libDir, "template.pdf.txt")).contains("@Letter = N"));

		// 3: record the first announcement (silence from the null device), the rest are made here
		LibraryUI ui = ((RecordPanel) wiz.panels.get("RecordAnnouncements")).ui;
		File announcements = new File(libs, "announcements");
		// Records the first announcement, the library's own. The wait holds until its raw file
		// exists and the selection has moved off the library root.
		ui.record();
		File first = new File(announcements, "wizard_birds.raw");
		Gui.waitFor("the first announcement recorded", () -> first.exists() && ui.selected != ui.library);
		// Writes a raw file for every node still missing one, so the build has every announcement.
		for (Enumeration e = ui.library.preorderEnumeration(); e.hasMoreElements();) {
			LibraryNode n = (LibraryNode) e.nextElement();
			String src = n instanceof Recording ? ((Recording) n).getAnnouncementSrc() : n.getSrc();
			if (!new File(announcements, src + ".raw").exists())
				ToolsFixture.raw(new File(announcements, src + ".raw"), 0.2);
		}

		// 4: build converts the announcements and recordings to mp3, then writes download.dat
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				// Moves to BuildLibrary and starts the build in the same event-thread task.
				wiz.goNext();
				((BuildPanel) wiz.panels.get("BuildLibrary")).startBuild();
				return null;
			}
		});
		BuildPanel build = (BuildPanel) wiz.panels.get("BuildLibrary");
		Gui.waitFor("the build done", () -> build.progressBar.getValue() >= 100);
		// Checks that the panel considers download.dat up to date once progress reaches 100.
		assertTrue(build.datFileBuiltAndCurrent());
		assertTrue(new File(announcements, "first_recording.mp3").exists());
		assertTrue(new File(libDir, "recordings/warblers-yellow-call.mp3").exists());
		Library built = new Library(new File(libDir, "download.dat"));
		assertEquals(3, built.countRecordings());
		assertTrue(built.getRecordings().next() instanceof Recording);

		// 5: download into the RB2's first slot, which then asks the device to reboot (a QuabeVik library: built standalone)
		File volumes = tmp.newFolder("Volumes");
		System.setProperty("dev.volumes", volumes.getPath());
		RB2Recorder rb = RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 1234, new Date());
		// Slot 0, with all seven slots offered on an empty device.
		download(wiz, 0, 7);
		byte[] dat = Files.readAllBytes(new File(libDir, "download.dat").toPath());
		// copyOf cuts the slot file to the .dat's length, since the slot file may be longer.
		assertArrayEquals(dat, Arrays.copyOf(Files.readAllBytes(new File(rb.getRoot(), "RBLIB.000").toPath()), dat.length));
		// The download sets the reboot bit in the device's command byte.
		assertTrue((rb.getState().buffer[RB2State.COMMAND_OFFSET] & RB2State.MASK_REBOOT) != 0);
		assertTrue(rb.reboot());

		// the organizer's Build library: the same wizard, on the library chosen by its .bird; the slot of
		// the QuabeVik library is not offered
		System.setProperty("BypassVersionDownload", "true");
		// With no LibraryId set, the organizer's wizard must take the library from the chosen
		// .bird.
		Resources.getInstance().setUIProperty("LibraryId", null);
		wiz.frame.dispose();
		Resources.setReference(Resources.getInstance());
		// Starts the organizer, whose view opens the wizard below.
		Main.main(new String[0]);
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				QuabevikUI.getView().showLibraryWizard();
				return null;
			}
		});
		final LibraryWizard fromGui = (LibraryWizard) find(Window.getWindows(), LibraryWizard.class);
		assertTrue(fromGui.launchedFromGUI);
		// invokeLater, because showFileChooser shows a modal chooser that would block
		// invokeAndWait.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((SettingsPanel) fromGui.panels.get("GeneralSettings")).showFileChooser("LibraryName", AbstractWizardPanel.LIBRARY_CHOOSER);
			}
		});
		final JFileChooser chooser = (JFileChooser) waitFor(JFileChooser.class);
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				chooser.setSelectedFile(new File(libs, "wizard_birds.bird"));
				chooser.approveSelection();
				return null;
			}
		});
		Gui.waitFor("the library of the .bird chosen", () -> fromGui.props.getProperty("LibraryId") != null);
		assertEquals("wizard_birds", fromGui.props.getProperty("LibraryId"));
		// Six slots now instead of seven: slot 0 holds the library written above and is not
		// offered.
		download(fromGui, 2, 6);
		assertArrayEquals(dat, Arrays.copyOf(Files.readAllBytes(new File(rb.getRoot(), "RBLIB.002").toPath()), dat.length));
		LibraryModel installed = QuabevikUI.getController().getLibraryModel();
		// Installing into the organizer happens in the background, so it is polled.
		Gui.waitFor("the library installed in the organizer", () -> installed.getLibrary("wizard_birds") != null);
		assertEquals(3, installed.getLibrary("wizard_birds").countRecordings());
	}

	@Test
	public void settingsShowTheSavedLamePathAndNextKeepsIt() throws Exception {
		// no library chosen yet: the field is not filled from a .bird
		Resources.getInstance().setUIProperty("LibraryId", null);
		Resources.getInstance().setUIProperty("LameExecutable", "lame");
		wiz = onEdt(new Callable<LibraryWizard>() {
			public LibraryWizard call() throws Exception {
				LibraryWizard w = new LibraryWizard();
				w.showUI();
				((JTextField) ((SettingsPanel) w.panels.get("GeneralSettings")).textFields.get("LibraryName")).setText("Lame Kept");
				w.goNext();
				return w;
			}
		});
		assertEquals("AnnotateRecordings", wiz.currentKey);
		// The saved path survives goNext, although the test never typed it into the field.
		assertEquals("lame", Resources.getInstance().getUIProperty("LameExecutable"));
	}

	/** Step 5: Download lists the slots (not those holding a QuabeVik library); Download again writes into the chosen one. */
	static void download(final LibraryWizard w, final int slot, final int slots) throws Exception {
		// The first doDownload only lists the slots; the count is checked, the slot whose intValue
		// matches is selected, and the second doDownload writes. If no entry matches, the default
		// selection is used.
		final DownloadPanel d = (DownloadPanel) w.panels.get("DownloadLibrary");
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				w.go("DownloadLibrary");
				d.doDownload();
				assertEquals(slots, d.libslotcombo.getItemCount());
				for (int i = 0; i < slots; i++)
					if (((DownloadPanel.LibrarySlot) d.libslotcombo.getItemAt(i)).intValue == slot)
						d.libslotcombo.setSelectedIndex(i);
				d.doDownload();
				return null;
			}
		});
		// Done means progress at 100 and the button enabled again, so the download has fully
		// finished.
		Gui.waitFor("the download done", () -> d.progressBar.getValue() == 100 && d.downloadButton.isEnabled());
	}

	static Component waitFor(Class c) throws Exception {
		// Polls every window until a showing component of the class appears.
		return Gui.waitFor("a showing " + c.getSimpleName(), () -> find(Window.getWindows(), c));
	}

	/**
	 * Depth-first search for a showing component of the given class; returns null if none is
	 * found.
	 */
	static Component find(Component[] cs, Class c) {
		for (Component x : cs) {
			if (c.isInstance(x) && x.isShowing())
				return x;
			if (x instanceof Container) {
				Component f = find(((Container) x).getComponents(), c);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	static <T> T onEdt(final Callable<T> c) throws Exception {
		// A one-element array carries the result out of the anonymous Runnable, which cannot
		// assign a local.
		final Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = c.call();
				} catch (Exception e) {
					// An Exception is stored and rethrown on the calling thread. An
					// AssertionError, such as from download's assertEquals, is not an Exception,
					// so invokeAndWait wraps it in an InvocationTargetException instead.
					result[0] = e;
				}
			}
		});
		// A callable that returns an Exception as its value is thrown too, since the two cases
		// look the same here.
		if (result[0] instanceof Exception)
			throw (Exception) result[0];
		// Unchecked cast; the value came from the Callable<T>, so it has the type the caller
		// expects.
		return (T) result[0];
	}
}
