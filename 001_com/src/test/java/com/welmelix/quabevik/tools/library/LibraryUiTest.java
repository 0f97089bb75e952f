/*
 * Drives the LibraryUI utility window through one long scenario. It imports the sample data and
 * recordings, copies one sample mp3 as the announcement of every node, and writes a properties
 * file that points the window at those folders. It then fires BUILD, PDF, HTML, OPEN, playback,
 * RBIRD and STATE through actionPerformed and checks the files, fields and log that result.
 * Background work is awaited by polling with Gui.waitFor, or by a latch that a playComplete
 * override releases. The After method clears dev.volumes, resets Resources and disposes every
 * window, so no state reaches other tests.
 */
package com.welmelix.quabevik.tools.library;

import static com.welmelix.quabevik.tools.library.ToolsFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.Quabevik2;
import com.quabevik.stub.RB2Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LibraryUI's utility window (`-v1 -util -p props`), its LibraryTreeControl, and the device (the RB2 stand-in). */
public class LibraryUiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		System.clearProperty("dev.volumes");
		Resources.setReference(Resources.getInstance());
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void utilWindowBuildsOpensAndPlaysALibraryThenReadsTheDevice() throws Exception {
		File in = ToolsFixture.samples(tmp.newFolder("in"));
		File out = tmp.newFolder("out");
		LibraryImport.importFromText(new File(in, "data.txt").getPath(), out.getPath(), "Ui Birds");
		File recordings = tmp.newFolder("recordings");
		// Done before renameRecordings, which turns recordings into mp3s through LAME in the
		// import tests.
		LibraryWizard.initLame();
		LibraryImport.renameRecordings(new File(out, "ui_birds_species.xml").getPath(), new File(in, "recordings").getPath(),
				recordings.getPath());
		File announcements = tmp.newFolder("announcements");
		File libFile = new File(out, "ui_birds_library.xml");
		Library lib = new Library(libFile);
		// Announcement names follow the nodes the build walks. A Recording uses its announcement
		// src, every other node its own src. REPLACE_EXISTING stops Files.copy from throwing when
		// two nodes share a name.
		lib.collapseForDisplay();
		for (Enumeration e = lib.prepareForBuild().preorderEnumeration(); e.hasMoreElements();) {
			LibraryNode n = (LibraryNode) e.nextElement();
			String src = n instanceof Recording ? ((Recording) n).getAnnouncementSrc() : n.getSrc();
			Files.copy(new File(in, "recordings/cardinal.mp3").toPath(), new File(announcements, src + ".mp3").toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		File dat = new File(tmp.getRoot(), "ui.dat");
		File props = new File(tmp.getRoot(), "ui.props");
		// The keys point the window at the library XML, the recordings and announcement folders,
		// and the .dat to build.
		Files.write(props.toPath(), ("LibraryFile=" + libFile + "\nRecordings=" + recordings + "\nAnnouncements=" + announcements
				+ "\nDownloadFile=" + dat + "\n").getBytes("ISO-8859-1"));

		final CountDownLatch played = new CountDownLatch(1);
		// Releases the latch only after the normal completion handling has run.
		final LibraryUI ui = new LibraryUI() {
			public void playComplete() {
				super.playComplete();
				played.countDown();
			}
		};
		ui.init(props.getPath(), false);
		ui.showUI();
		ui.actionPerformed("BUILD");
		// The progress bar reaches 100 before the busy flag drops, so both are awaited before the
		// .dat is read.
		Gui.waitFor("the build done", () -> ui.progressBar.getValue() >= 100);
		Gui.waitFor("ready to build again", () -> !ui.busy);
		assertEquals(3, new Library(dat).countRecordings());
		// PDF and HTML write the library's booklets beside its file
		ui.actionPerformed("PDF");
		ui.actionPerformed("HTML");
		assertTrue(read(new File(out, "template.pdf.txt")).contains("@Letter = W"));
		assertTrue(read(new File(out, "index.html")).contains("Warblers, Yellow"));

		// File: the chooser picks the .dat, whose library replaces the xml's
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ui.actionPerformed("OPEN");
			}
		});
		final JFileChooser shown = Gui.waitFor("a file chooser", () -> find(Window.getWindows()));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				shown.setSelectedFile(dat);
				shown.approveSelection();
			}
		});
		// Waits until the loaded library reports a positive location, which follows from opening
		// the .dat.
		Gui.waitFor("the library of the .dat", () -> ui.library.getLocation() > 0);

		// Ctrl-P plays the selected recording's announcement and then the recording
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Both calls run in one event-thread task, so playLater sees the selection; the
				// latch then waits for playback to end.
				ui.tree.setSelection(ui.library.getRecording("warbler1.mp3"));
				ui.playLater();
			}
		});
		assertTrue("played to the end", played.await(Gui.TIMEOUT, TimeUnit.MILLISECONDS));

		// RBird reads the library back from the device's slot 3, past the empty ones; State shows the device's state
		File volumes = tmp.newFolder("Volumes");
		// Set before the device is laid out and looked up; close clears it again.
		System.setProperty("dev.volumes", volumes.getPath());
		RB2Recorder.layOut(new File(volumes, "QUABEVIK"), 1234, new Date());
		// Writes the built .dat to slot 3 of the device, leaving the lower slots empty.
		DownloadBuilder.download((Quabevik2) BaseQuabevik.getQuabevik(), dat, ui, 3, 0, 100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clearing library first shows that RBIRD alone fills it. Both actions run inside
				// one invokeAndWait, so the assertions below see their results.
				ui.library = null;
				ui.actionPerformed("RBIRD");
				ui.actionPerformed("STATE");
			}
		});
		assertEquals("Ui Birds", ui.library.getTitle());
		assertEquals(3, ui.library.countRecordings());
		HTMLDocument log = ui.logPanel.getHtmlDocument();
		assertTrue(log.getText(0, log.getLength()).contains("NextFree="));
	}

	/**
	 * Depth-first search for a JFileChooser that is showing; returns null if none is found yet, so
	 * Gui.waitFor keeps polling.
	 */
	static JFileChooser find(Component[] cs) {
		for (Component c : cs) {
			if (c instanceof JFileChooser && c.isShowing())
				return (JFileChooser) c;
			if (c instanceof Container) {
				JFileChooser f = find(((Container) c).getComponents());
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
