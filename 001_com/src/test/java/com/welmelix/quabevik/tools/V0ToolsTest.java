/*
 * Builds a small tree of copied sample recordings, two branches deep, and drives the oldest tools
 * over it. Main with -v0 builds a .dat from the tree and per-title .raw files, and a -debug build
 * must match it byte for byte. LibraryReader then walks the links in that .dat and plays it.
 * RecordAnnouncements lists, generates, records in its window, and prints tracks for the same
 * tree. The GUI cases dispose every frame at the end.
 */
package com.welmelix.quabevik.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.jni.AudioBlock;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.RunMain;
import com.welmelix.quabevik.tools.library.ToolsFixture;
import com.welmelix.quabevik.ui.Driver;
import com.welmelix.quabevik.ui.Gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The very old tools: LibGen and LibraryBuilder (`-v0`), the LibraryReader simulator, the old RecordAnnouncements. */
public class V0ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** root/W/Warblers/Yellow song_25.mp3 and root/C/Cardinals/Northern cardinal.mp3 */
	File tree() throws Exception {
		// ToolsFixture supplies the sample files copied below.
		File in = ToolsFixture.samples(tmp.newFolder("in"));
		File root = new File(tmp.getRoot(), "v0 root");
		new File(root, "W/Warblers").mkdirs();
		new File(root, "C/Cardinals").mkdirs();
		// The file name carries a _25 suffix that the listed title drops, as the check on the
		// titles list shows.
		Files.copy(new File(in, "recordings/warbler1.mp3").toPath(), new File(root, "W/Warblers/Yellow song_25.mp3").toPath());
		Files.copy(new File(in, "recordings/cardinal.mp3").toPath(), new File(root, "C/Cardinals/Northern cardinal.mp3").toPath());
		return root;
	}

	@Test
	public void libGenBuildsADatThatTheSimulatorPlays() throws Exception {
		File root = tree();
		File titles = tmp.newFolder("title recordings");
		// One .raw is made for every title on each level: two letters, two families and two
		// recordings.
		for (String t : new String[] {"W", "C", "Warblers", "Cardinals", "Yellow song", "Northern cardinal"})
			ToolsFixture.raw(new File(titles, t + ".raw"), 0.2);
		File dat = new File(tmp.getRoot(), "lib.dat");
		Main.main(new String[] {"-v0", root.getPath(), titles.getPath(), dat.getPath(), "-x"});
		// LAME made each title's mp3, and the .dat is padded to a multiple of 32 blocks
		assertTrue(new File(titles, "Yellow song.mp3").length() > 400);
		// 32 blocks of 2048 bytes make 65536, so the file length must be a multiple of that.
		assertEquals(0, dat.length() % (32 * 2048));
		// printing and playing the blocks, -debug builds the same .dat
		File debug = new File(tmp.getRoot(), "debug.dat");
		Main.main(new String[] {"-v0", root.getPath(), titles.getPath(), debug.getPath(), "-x", "-debug"});
		assertArrayEquals(Files.readAllBytes(dat.toPath()), Files.readAllBytes(debug.toPath()));

		final CountDownLatch played = new CountDownLatch(1);
		// The latch counts down when playing finishes, and super still runs so the reader's own
		// handling is kept.
		LibraryReader reader = new LibraryReader(dat) {
			public synchronized void donePlaying() {
				played.countDown();
				super.donePlaying();
			}
		};
		// Offset 0 gives the two top entries; each entry is a list whose first element is an
		// AudioBlock.
		List top = reader.readChildren(0);
		assertEquals(2, top.size());
		AudioBlock c = (AudioBlock) ((List) top.get(0)).get(0);
		assertTrue(c.isStartBlock());
		// A down link becomes an offset by subtracting BASE_BLOCK and multiplying by LINK_UNIT,
		// the same form as the 0 passed above.
		List families = reader.readChildren((c.getDownLink() - LibraryReader.BASE_BLOCK) * LibraryReader.LINK_UNIT);
		assertEquals(1, families.size());
		reader.play(0);
		// Waits at most Gui.TIMEOUT milliseconds for donePlaying.
		assertTrue("played", played.await(Gui.TIMEOUT, TimeUnit.MILLISECONDS));
		reader.exit();
		closeWindows();
	}

	@Test
	public void recordAnnouncementsListsGeneratesAndRecordsTheTitles() throws Exception {
		File root = tree();
		File list = new File(tmp.getRoot(), "titles.txt");
		RecordAnnouncements.main(new String[] {root.getPath(), list.getPath(), "-list"});
		List<String> lines = Files.readAllLines(list.toPath());
		// Six lines mean one per title: W, Warblers, Yellow song, C, Cardinals and Northern
		// cardinal.
		assertEquals(6, lines.size());
		assertTrue(lines.contains("Yellow song\t" + new File(root, "W/Warblers/Yellow song_25.mp3").getAbsolutePath()));

		File spoken = tmp.newFolder("spoken");
		// Moving C out of the root leaves only the W branch, so generating writes three files.
		new File(root, "C").renameTo(new File(tmp.getRoot(), "C"));
		RecordAnnouncements.main(new String[] {root.getPath(), spoken.getPath(), "-generate"});
		assertEquals(Arrays.asList("W.wav", "Warblers.wav", "Yellow song.wav"), sorted(spoken.list()));

		// the window records each title that has no .raw yet, from the (silent) line-in
		Resources.getInstance().setUIProperty("AnnounceSecs", "1");
		File recorded = tmp.newFolder("recorded");
		new RecordAnnouncements("Record Titles", root, recorded, Locale.getDefault());
		JButton button = null;
		JTextArea said = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && "Record Titles".equals(f.getTitle())) {
				// The button is found by its text; the text area is the first one Driver.find
				// meets, since the predicate accepts any.
				button = find(f.getComponents(), "Record");
				said = Driver.find(f, JTextArea.class, a -> true);
			}
		final JButton record = button;
		final JTextArea text = said;
		String[] titles = {"W", "Warblers"};
		for (int i = 0; i < titles.length; i++) {
			// The click runs on the event thread, and invokeAndWait returns only after it has run.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					record.doClick();
				}
			});
			int saved = i + 1;
			// split with -1 keeps the trailing empty piece, so n occurrences of "...Saved" give
			// n+1 pieces; after the second click that is 3, that is 2 saves.
			Gui.waitFor(titles[i] + " recorded, played back and saved", () -> text.getText().split("\\.\\.\\.Saved", -1).length - 1 == saved);
			assertTrue(new File(recorded, titles[i] + ".raw").exists());
		}
		closeWindows();
	}

	@Test
	public void recordAnnouncementsTracksPrintsTheAnnouncementsOfEachRecording() throws Exception {
		final File root = tree();
		// RunMain.here returns the printed output of the -tracks run.
		String out = RunMain.here(() -> RecordAnnouncements.main(new String[] {root.getPath(), tmp.getRoot().getPath(), "-tracks"}));
		assertTrue(out, out.contains("W_replay.mp3\nWarblers>Yellow song_25.mp3>Yellow song_25.mp3>\n"));
	}

	/**
	 * Sorts in place, since File.list gives no order.
	 */
	static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/**
	 * Searches depth first and returns the first JButton with this exact text, or null if there is
	 * none.
	 */
	static JButton find(Component[] cs, String text) {
		for (Component c : cs) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
			if (c instanceof Container) {
				JButton b = find(((Container) c).getComponents(), text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Disposes every frame this JVM has, so no window is left over for later cases.
	 */
	static void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}
}
