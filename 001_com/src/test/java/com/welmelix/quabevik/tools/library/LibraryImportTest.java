/*
 * Tests the library import commands end to end: each runs tools.Main with -cmd and a subcommand,
 * then the test reads back the files it wrote. A log list captured once for the class collects
 * output that some commands send only there, and several tests search it. Each test copies the
 * samples into a fresh temporary folder. Most start with -import, whose species and library XML
 * the later commands (-lib, -translate, -html, -pdf, -recordings, -track) read, so the order of
 * commands within a test matters. The failure cases check that rejected input writes no output
 * file, and that one bad file does not stop the others from converting.
 */
package com.welmelix.quabevik.tools.library;

import static com.welmelix.quabevik.tools.library.ToolsFixture.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevik.stub.RB1Recorder;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The LibraryImport commands, as `tools.Main -cmd ...` runs them. */
public class LibraryImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static and filled once per class, so it keeps growing across tests. Assertions therefore
	 * look for contained text, never for the whole log.
	 */
	static List<String> log;

	@BeforeClass
	public static void captureLog() {
		log = ToolsFixture.captureLog();
	}

	/**
	 * Puts -cmd in front of the arguments: cmd("-lib", x, y) becomes main({"-cmd", "-lib", x, y}).
	 */
	static void cmd(String... args) {
		String[] a = new String[args.length + 1];
		a[0] = "-cmd";
		System.arraycopy(args, 0, a, 1, args.length);
		Main.main(a);
	}

	static String logged() {
		// Holds the list's monitor while joining, so writers that lock the same list cannot change
		// it mid-join.
		synchronized (log) {
			return String.join("\n", log);
		}
	}

	File samples() throws Exception {
		// The folder name contains a space, so every path the commands receive has one too.
		return ToolsFixture.samples(tmp.newFolder("in put"));
	}

	@Test
	public void importBuildsTheSpeciesListThenLibraryTranslationAndBooklets() throws Exception {
		File in = samples();
		File out = tmp.newFolder("out");
		// Output names come from the title, lower-cased with underscores: "My Birds" gives
		// my_birds_species.xml and my_birds_library.xml.
		cmd("-import", new File(in, "data.txt").getPath(), out.getPath(), "My Birds");
		Library species = new Library(new File(out, "my_birds_species.xml"));
		assertEquals(2, species.countSpecies());
		assertEquals(3, species.countRecordings());
		// A species is titled family first, then name, and its id is the two joined with a hyphen.
		assertEquals("Warblers, Yellow", species.getNode("warblers-yellow").getTitle());
		Library lib = new Library(new File(out, "my_birds_library.xml"));
		assertEquals(2, lib.getChildCount());
		// In the library the species sits under the letter of its title.
		assertEquals("W", lib.getNode("warblers-yellow").getParent().toString());

		// Deleting the library file and regenerating it with -lib from the species file alone must
		// give identical XML.
		new File(out, "my_birds_library.xml").delete();
		String speciesXml = new File(out, "my_birds_species.xml").getPath();
		cmd("-lib", speciesXml, out.getPath());
		assertEquals(lib.toXml(), new Library(new File(out, "my_birds_library.xml")).toXml());

		// Arguments are species XML, translation CSV, language code and output folder; the result
		// gets an _fr suffix. The French title files the species under P instead of W.
		cmd("-translate", speciesXml, new File(in, "translation.csv").getPath(), "fr", out.getPath());
		Library fr = new Library(new File(out, "my_birds_library_fr.xml"));
		assertEquals("fr", fr.getLanguageId());
		assertEquals("Mes Oiseaux préférés", fr.getTitle());
		assertEquals("Paruline jaune", fr.getNode("warblers-yellow").getTitle());
		assertEquals("P", fr.getNode("warblers-yellow").getParent().toString());

		cmd("-html", speciesXml, new File(out, "index.html").getPath());
		assertTrue(read(new File(out, "index.html")).contains("<span class='l2'>Warblers, Yellow</span><span class='l4'> - call</span>"));
		cmd("-pdf", speciesXml, new File(out, "template.pdf.txt").getPath());
		assertTrue(read(new File(out, "template.pdf.txt")).contains("@Letter = W"));

		String libXml = new File(out, "my_birds_library.xml").getPath();
		// -template logs one CSV line per node: id, title, two empty columns and a trailing
		// comment. -convert then fills those columns from the old translation file, as the second
		// log line shows.
		cmd("-template", libXml);
		assertTrue(logged().contains("warblers-yellow,Warblers, Yellow,,,//Species Name"));
		cmd("-convert", new File(in, "old_translation_en.csv").getPath(), libXml);
		assertTrue(logged().contains("warblers-yellow,Warblers, Yellow,jaune Parulines,x,//Species Name"));
	}

	@Test
	public void importOldXmlThenAppendTheRecordingInfo() throws Exception {
		File in = samples();
		File out = tmp.newFolder("out");
		// The old XML carries its own language, which becomes fr in the species file.
		cmd("-import-old", new File(in, "old.xml").getPath(), out.getPath(), "Old Birds");
		File speciesXml = new File(out, "old_birds_species.xml");
		Library lib = new Library(speciesXml);
		assertEquals("fr", lib.getLanguageId());
		// The repeat count of 25 and the "family, name" title both come from the old XML.
		Recording x = (Recording) lib.getNode("owls-barred", Recording.class);
		assertEquals(25, x.getRepeat());
		assertEquals("Owls, Barred", x.getTitle());

		// -append reads info.tsv and sets description, recordist and the parent species'
		// scientific name, finding each recording by its path, here /1234a.wav.
		cmd("-append", speciesXml.getPath(), new File(in, "info.tsv").getPath());
		lib = new Library(speciesXml);
		Recording song = lib.getRecording("/1234a.wav");
		assertEquals("Who cooks for you", song.getDescription());
		assertEquals("J. Smith", song.getRecordist());
		assertEquals("Strix varia", ((Species) song.getParent()).getScientificName());
	}

	@Test
	public void recordingsAndAnnouncementsBecomeMp3sThroughLame() throws Exception {
		File in = samples();
		File out = tmp.newFolder("out");
		cmd("-import", new File(in, "data.txt").getPath(), out.getPath(), "My Birds");
		File dest = tmp.newFolder("my recordings");
		// Recordings are renamed to id-based names. An mp3 source is copied byte for byte
		// (warbler1.mp3 becomes warblers-yellow-song.mp3); the call recording is only checked for
		// being an mp3.
		cmd("-recordings", new File(out, "my_birds_species.xml").getPath(), new File(in, "recordings").getPath(), dest.getPath());
		assertArrayEquals(Files.readAllBytes(new File(in, "recordings/warbler1.mp3").toPath()),
				Files.readAllBytes(new File(dest, "warblers-yellow-song.mp3").toPath()));
		assertMp3(new File(dest, "warblers-yellow-call.mp3"));

		File raws = tmp.newFolder("raw announcements");
		// Two raw files for LAME to encode, and one mp3 that -mp3 should pass through.
		ToolsFixture.raw(new File(raws, "song.raw"), 0.3);
		ToolsFixture.raw(new File(raws, "call.raw"), 0.3);
		Files.copy(new File(in, "recordings/cardinal.mp3").toPath(), new File(raws, "n.mp3").toPath());
		File mp3s = tmp.newFolder("mp3 announcements");
		cmd("-mp3", raws.getPath(), mp3s.getPath());
		assertMp3(new File(mp3s, "song.mp3"));
		assertMp3(new File(mp3s, "call.mp3"));
		// Equal lengths show that an mp3 input is copied unchanged.
		assertEquals(new File(raws, "n.mp3").length(), new File(mp3s, "n.mp3").length());

		// one review track: every node's announcement, each followed by the silence
		File track = tmp.newFolder("track");
		// Seven announcement files, one per node src, all copies of song.mp3.
		for (String src : new String[] {"my_birds", "n", "northern_cardinal", "w", "warblers-yellow", "call", "song"})
			Files.copy(new File(mp3s, "song.mp3").toPath(), new File(track, src + ".mp3").toPath());
		File silence = new File(mp3s, "call.mp3");
		// Arguments are the announcement folder, the output folder, the library XML and the
		// silence clip.
		cmd("-track", track.getPath(), out.getPath(), new File(out, "my_birds_library.xml").getPath(), silence.getPath());
		// The track is the seven announcements, each followed by the silence, joined end to end.
		// With a 5000-byte song and a 3000-byte silence, the track would be 7 * 8000 = 56000
		// bytes.
		assertEquals(7 * (new File(mp3s, "song.mp3").length() + silence.length()),
				new File(out, "My Birds_announcements.mp3").length());
	}

	@Test
	public void aFileThatFailsLeavesTheOthersConverted() throws Exception {
		File in = samples();
		File out = tmp.newFolder("out");
		cmd("-import", new File(in, "data.txt").getPath(), out.getPath(), "My Birds");
		// the first recording, cardinal.mp3, is missing
		new File(in, "recordings/cardinal.mp3").delete();
		File dest = tmp.newFolder("dest");
		// The missing cardinal source does not stop the two warbler files from being written.
		cmd("-recordings", new File(out, "my_birds_species.xml").getPath(), new File(in, "recordings").getPath(), dest.getPath());
		assertMp3(new File(dest, "warblers-yellow-call.mp3"));
		assertMp3(new File(dest, "warblers-yellow-song.mp3"));
		// a .wav that is none fails; the mp3s are copied all the same
		Files.write(new File(in, "recordings/bad.wav").toPath(), "not a wav".getBytes("UTF-8"));
		// bad.wav fails in LAME, while warbler1.mp3 from the same folder is still copied to out.
		cmd("-mp3", new File(in, "recordings").getPath(), out.getPath());
		assertMp3(new File(out, "warbler1.mp3"));
	}

	@Test
	public void announcementsAreSpokenByFreeTts() throws Exception {
		File in = samples();
		File lib = new File(in, "one_library.xml");
		// The smallest library with a title of its own and one announcement node.
		Files.write(lib.toPath(), ("<library id=\"one\" title=\"One\" src=\"one\" lang=\"en\" version=\"0\">"
				+ "<announcement id=\"w\" title=\"W\" src=\"w\"></announcement></library>").getBytes("UTF-8"));
		File dest = tmp.newFolder("spoken announcements");
		// Each node's title is spoken into <src>.wav, so one.wav and w.wav are expected.
		cmd("-announcements", lib.getPath(), dest.getPath());
		for (String src : new String[] {"one", "w"}) {
			byte[] wav = Files.readAllBytes(new File(dest, src + ".wav").toPath());
			// A RIFF header and more than 8000 bytes show that real audio was written.
			assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
			assertTrue(wav.length > 8000);
		}
		// FreeTTS speaks at 16 kHz, which the LAME step refuses (44.1 kHz only)
		assertFalse(new File(dest, "w.mp3").exists());
		assertTrue(logged().contains("Not 44.1 kHz"));
	}

	@Test
	public void diffListsTheMissingKeysAndResWritesKeyValues() throws Exception {
		File in = samples();
		File ref = tmp.newFile("ref.properties");
		File res = tmp.newFile("res.properties");
		// ref has keys a, b and c; res lacks b. The diff file holds a header line naming both
		// files, then each missing key with its reference value, here b=2.
		Files.write(ref.toPath(), "a=1\nb=2\nc=3\n".getBytes("UTF-8"));
		Files.write(res.toPath(), "a=uno\nc=tres\n".getBytes("UTF-8"));
		File diff = new File(tmp.getRoot(), "diff.txt");
		cmd("-diff", ref.getPath(), res.getPath(), diff.getPath());
		assertEquals("Diffing " + res.getPath() + " against " + ref.getPath() + "\nb=2\n", read(diff));

		cmd("-res", new File(in, "res.tsv").getPath());
		assertTrue(logged().contains("Wizard.Frame.Title=Assistant de bibliotheque"));
		// The header row of res.tsv is not printed as a key=value pair.
		assertFalse(logged().contains("KEY=TRANSLATION"));
	}

	@Test
	public void rejectedInputWritesNothing() throws Exception {
		File in = samples();
		File out = tmp.newFolder("out");
		// data.txt rows need all four fields
		File bad = new File(in, "bad.txt");
		// Three tab-separated fields where four are required.
		Files.write(bad.toPath(), "warbler1.mp3\tWarblers\tYellow\n".getBytes("UTF-8"));
		cmd("-import", bad.getPath(), out.getPath(), "Bad");
		assertFalse(new File(out, "bad_species.xml").exists());
		// the old xml needs a family on every species
		Files.write(bad.toPath(), "<collection><species name=\"Wren\"/></collection>".getBytes("UTF-8"));
		cmd("-import-old", bad.getPath(), out.getPath(), "Bad");
		assertFalse(new File(out, "bad_species.xml").exists());
		// a translation line short of its columns
		cmd("-import", new File(in, "data.txt").getPath(), out.getPath(), "My Birds");
		// Two columns, fewer than a translation row needs.
		Files.write(bad.toPath(), "song,song\n".getBytes("UTF-8"));
		cmd("-translate", new File(out, "my_birds_species.xml").getPath(), bad.getPath(), "fr", out.getPath());
		assertFalse(new File(out, "my_birds_library_fr.xml").exists());
		// a recording missing from the source folder fails the conversion
		assertFalse(LibraryImport.renameRecordings(new File(out, "my_birds_species.xml").getPath(), out.getPath(), out.getPath()));
	}

	@Test
	public void downloadAndFirmwareGoToTheRb1() throws Exception {
		File image = new File(System.getenv("QUABEVIK_RB1_IMAGE"));
		String bin = Resources.getInstance().getBinDir().getPath();
		byte[] lib = new byte[40000];
		byte[] firmware = new byte[4096];
		// Fixed seeds make the library and firmware bytes the same on every run.
		new Random(10).nextBytes(lib);
		new Random(11).nextBytes(firmware);
		File dat = tmp.newFile("download.dat");
		File fw = tmp.newFile("rb.bin");
		Files.write(dat.toPath(), lib);
		Files.write(fw.toPath(), firmware);
		// no RB1 connected: nothing is written
		image.delete();
		cmd("-download", bin, dat.getPath());
		assertFalse(image.exists());
		try {
			// Lays out a device image file; -download and -firmware then write into it.
			RB1Recorder.layOut(image, 1234, new Date());
			cmd("-download", bin, dat.getPath());
			byte[] written = Files.readAllBytes(image.toPath());
			// The library lands MMC_SECTOR sectors of 512 bytes into the image.
			assertArrayEquals(lib, Arrays.copyOfRange(written, RB1Recorder.MMC_SECTOR * 512, RB1Recorder.MMC_SECTOR * 512 + lib.length));
			cmd("-firmware", bin, fw.getPath());
			// The firmware is written at the very start of the image.
			assertArrayEquals(firmware, Arrays.copyOf(Files.readAllBytes(image.toPath()), firmware.length));
		} finally {
			// The image is removed even if an assertion fails.
			image.delete();
		}
	}

	static void assertMp3(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// An mp3 here is more than 400 bytes and starts with an ID3 tag or a 0xFF frame-sync byte.
		// b[0] is a signed byte, so 0xFF reads as -1 and is masked before comparing with 255.
		assertTrue(f + " is an mp3", b.length > 400 && (b[0] == 'I' && b[1] == 'D' && b[2] == '3' || (b[0] & 0xFF) == 0xFF));
	}
}
