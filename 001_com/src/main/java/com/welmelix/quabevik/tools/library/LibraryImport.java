/*
 * Turns species lists, either tab-separated text or an older XML layout, into species and library
 * XML files, and prepares the matching audio as command-line tools. Text rows and XML elements
 * become Species nodes with Recording children and are grouped into Family nodes. The result is
 * stored as a species file. That file is then reloaded and arranged under letter nodes, split into
 * intermediate groups and collapsed into a library file. Translation CSV files are read into
 * id-to-text maps for translated libraries and templates. The audio helpers encode or copy files
 * to mp3 only when the source is newer, and report through an optional listener or the log. When
 * recordingsDir is set before a text import, rows whose recording file is missing are dropped.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.lame.LameEncoder;
import com.welmelix.lame.LameEncoderFactory;
import com.welmelix.lame.LameListener;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.JniDownloader;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.IOUtil;
import com.welmelix.quabevik.util.PropertiesDiff;
import com.welmelix.quabevik.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command-line tools that convert species lists (old style xml or tab
 * separated text) into library xml and sort them into letters and families.
 */
public class LibraryImport {
	/**
	 * Column separator for the text import rows and the appendInfo rows.
	 */
	public final static String DELIM = "\t";

	/**
	 * Shared by every import in this JVM; while it is null, checkRecordingExists accepts every
	 * row.
	 */
	protected static File recordingsDir = null;

	/**
	 * Must be called before importFromText to take effect; passing null turns the existence check
	 * off again.
	 */
	public static void setCheckRecordingsExist(File f) {
		recordingsDir = f;
	}

	/**
	 * The order of steps matters: families are moved under letter nodes first, so that the
	 * getLetters pass inside addIntermediateGroups finds letters to split. Splitting gets a null
	 * map because this build is untranslated.
	 */
	public static Library buildLib(String speciesFile, String dir)
			throws Exception {
		Library library = new Library(speciesFile);
		Resources.log("Building Library '" + library.getTitle() + "'");
		addLetterGroups(library);
		addIntermediateGroups(library, null);
		collapseFamilies(library);
		// With a library id of "birds", for example, the output is <dir>/birds_library.xml.
		File f = new File(new File(dir), library.getId() + "_library.xml");
		Resources.log("Saving to " + f.getAbsolutePath());
		library.store(f);
		return library;
	}

	public static Library importFromText(String txtFile, String dir,
			String libName) throws Exception {
		// Uses the fixed type string and version 0.
		return importFromText(txtFile, dir, libName, "QuabeVik", 0);
	}

	/**
	 * The language is always "en" here. The species list is written to disk and then reloaded by
	 * buildLib, so the returned Library is the rebuilt one read back from that file, not the
	 * in-memory list.
	 */
	public static Library importFromText(String txtFile, String dir,
			String libName, String type, int version) throws Exception {
		String lang = "en";
		Library library = new Library(libName, lang, version);
		Resources.log("Building Species List for  '" + library.getTitle()
				+ "'");

		addSpecies(library, txtFile);
		// Titles are recomputed only after all rows, and therefore all recordings, have been
		// attached.
		resetTitles(library);
		File f = new File(new File(dir), library.getId() + "_species.xml");
		Resources.log("Saving species list to " + f.getAbsolutePath());
		// The type is set just before store so that it goes into the species file that buildLib
		// reloads.
		library.setType(type);
		library.store(f);
		return buildLib(f.getAbsolutePath(), dir);
	}

	/**
	 * Unlike importFromText, this stops after writing the species file and does not build the
	 * library. The document needs at least one collection element: otherwise item(0) is null and
	 * getAttributes throws a NullPointerException.
	 */
	public static Library importFromOldXml(String xmlFile, String dir,
			String libName) throws Exception {
		String lang = "en";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();

		// The string is taken as a URI or system id by DocumentBuilder.parse.
		Document doc = builder.parse(xmlFile);
		// Collects species elements at any depth, in document order.
		NodeList spex = doc.getElementsByTagName("species");
		NodeList l = doc.getElementsByTagName("collection");
		Node n = l.item(0);
		NamedNodeMap m = n.getAttributes();
		Node loc = m.getNamedItem("locale");
		if (loc != null) {
			String locale = loc.getNodeValue();
			int i = locale.indexOf("_");
			// Keeps only the language part: "fr_CA" gives "fr", and "de" stays "de". The default
			// stays "en" when the attribute is absent.
			lang = i == -1 ? locale : locale.substring(0, i);
		}

		Library library = new Library(libName, lang, 0);
		Resources.log("Building Species List for  '" + library.getTitle()
				+ "'");

		addSpecies(library, spex);
		resetTitles(library);
		File f = new File(new File(dir), library.getId() + "_species.xml");
		Resources.log("Saving to " + f.getAbsolutePath());
		library.store(f);

		return library;
	}

	protected static void resetTitles(Library library) {
		// Applies the same title reset to every species in the library.
		Iterator species = library.getSpecies();
		while (species.hasNext()) {
			Species specie = (Species) species.next();
			specie.resetTitle();
		}
	}

	/**
	 * Overwrites speciesFile in place. Each row's columns are 0 recording src, 2 scientific name,
	 * 3 description and 4 recordist, and column 1 is ignored.
	 */
	public static Library appendInfo(String speciesFile, String tsv)
			throws Exception {
		Library library = new Library(speciesFile);
		Resources.log("Appending Info to '" + library.getTitle() + "'");

		BufferedReader in = new BufferedReader(new FileReader(tsv));
		in.readLine(); // skip column headers
		String line = in.readLine();
		while (line != null) {
			// The limit of -1 keeps trailing empty fields, so a row ending in an empty recordist
			// still yields five tokens. A row with fewer fields throws
			// ArrayIndexOutOfBoundsException.
			String[] tok = line.split(DELIM, -1);
			String src = tok[0].trim();
			String sciName = tok[2].trim();
			String description = tok[3].trim();
			String recordist = tok[4].trim();

			appendInfo(library, src, sciName, description, recordist);
			line = in.readLine();
		}
		in.close();

		File f = new File(speciesFile);
		Resources.log("Saving to " + f.getAbsolutePath());
		library.store(f);
		return library;
	}

	/**
	 * Writes to the log, not to a file. collapseAndPrune runs first so that each recording title
	 * appears only once in the template rows.
	 */
	public static void buildTemplate(String libFile) throws Exception {
		Library library = new Library(libFile);
		collapseAndPrune(library);
		Resources.log("Building Translation Template for '"
				+ library.getTitle() + "'");
		// build the template
		Resources.log("# ID,ENGLISH,TRANSLATION,INCLUDE,COMMENT");
		// The header line begins with "#", which buildNewTranslationMap skips when the filled-in
		// template is read back.
		Resources.log(library.toTemplate());
		// add a sample "to" line
		Resources
				.log("to,to,,x,// 'to' as in 'A to E' or 'Warbler to Whitehead'");
	}

	/**
	 * Produces the same layout as buildTemplate, but fills in the translation column from the
	 * older translation file through the map it builds.
	 */
	public static void convertOldTranslation(String oldTranslationFile,
			String libFile) throws Exception {
		Library library = new Library(libFile);
		collapseAndPrune(library);
		Resources.log("Converting Translation for '" + library.getTitle() + "'");

		// build the template
		Resources.log("# ID,ENGLISH,TRANSLATION,INCLUDE,COMMENT");

		Map m = buildOldTranslationMap(oldTranslationFile);
		Resources.log(library.toTemplate(m));

	}

	/**
	 * The library is translated before grouping, so letter groups come from the translated family
	 * titles. The same map also goes to the intermediate split.
	 */
	public static void translateLibrary(String speciesFile,
			String translationFile, String lang, String dir) throws Exception {
		Library library = new Library(speciesFile);
		Map m = buildNewTranslationMap(translationFile);

		Resources.log("Translating Library '"
				+ library.getTitle()
				+ "' to "
				+ new Locale(lang).getDisplayLanguage(Locale
						.getDefault()));
		library.translate(m);
		addLetterGroups(library);
		addIntermediateGroups(library, m);
		collapseFamilies(library);
		// The file name is built from the id before setId changes it. With id "birds" and lang
		// "fr", the file is birds_library_fr.xml and the stored id becomes "birds_fr".
		File f = new File(new File(dir), library.getId() + "_library_" + lang
				+ ".xml");
		Resources.log("Saving to " + f.getAbsolutePath());
		library.setLanguageId(lang);
		library.setId(library.getId() + "_" + lang);
		library.store(f);
	}

	public static boolean renameRecordings(String speciesFile, String src,
			String dest) throws Exception {
		// No listener, so messages go to the log; progress runs from 0 to 100.
		return renameRecordings(speciesFile, src, dest, null, 0, 100);
	}

	/**
	 * Each recording's src, found under the src directory, becomes dest/<recording id>.mp3. A
	 * failure does not stop the loop: the result is false if any single recording failed.
	 */
	public static boolean renameRecordings(String speciesFile, String src,
			String dest, ImportListener listener, double start, double stop)
			throws Exception {
		File srcRoot = new File(src);
		File destRoot = new File(dest);
		Library library = new Library(speciesFile);
		ArrayIterator recordings = library.getRecordings();
		println("\n-- "
				+ Resources.getInstance().getString(
						"Wizard.BuildPanel.ConvertingRecordings") + " --",
				listener);
		boolean success = true;
		// Progress share per recording; for example, 0 to 100 over 200 recordings gives 0.5 each.
		// With no recordings the division gives an infinite unit, but the loop body never runs.
		double unit = (stop - start) / recordings.size();
		double progress = start;
		int percent = 0;
		while (recordings.hasNext()) {
			Recording recording = (Recording) recordings.next();
			// rename is evaluated before "&& success" so that an earlier failure never
			// short-circuits away later recordings.
			success = rename(srcRoot, recording.getSrc(), destRoot,
							recording.getId() + ".mp3", listener) && success;
			progress += unit;
			// Reports only when progress passes the last reported percent by more than one. With
			// 0.5 steps, 1.5 reports 1, then 2.5 reports 2, and so on.
			if (listener != null && progress > percent + 1) {
				listener.markProgress((percent = (int) progress));
			}
		}
		return success;
	}

	/**
	 * Visits every node breadth-first. Recordings use their announcement src as the file name and
	 * other nodes use their src. Existing mp3 files are skipped, so a rerun only synthesises the
	 * missing announcements.
	 */
	public static void generateAnnouncements(String libFile, String destDir)
			throws Exception {
		Library library = new Library(libFile);
		Enumeration en = library.breadthFirstEnumeration();
		while (en.hasMoreElements()) {
			LibraryNode n = (LibraryNode) en.nextElement();
			String title = n.getTitle();
			String id = n instanceof Recording ? ((Recording) n)
					.getAnnouncementSrc() : n.getSrc();
			File destWav = new File(new File(destDir), id + ".wav");
			File destMp3 = new File(new File(destDir), id + ".mp3");
			if (!destMp3.exists()) {
				generate(destWav, destMp3, phoneticize(title));
			}
		}
	}

	/**
	 * Only letter groups are added, with no intermediate split, before collapseForDisplay; the
	 * text of toPdf is then written to outFile.
	 */
	public static void generatePdfTemplate(String speciesFile, String outFile)
			throws Exception {
		Library library = new Library(speciesFile);
		addLetterGroups(library);
		library.collapseForDisplay();
		File f = new File(outFile);
		PrintWriter out = new PrintWriter(new FileWriter(f));
		out.println(library.toPdf());
		out.flush();
		out.close();
	}

	/**
	 * Same preparation as generatePdfTemplate, but writes the toHtml text.
	 */
	public static void generateHtml(String speciesFile, String outFile)
			throws Exception {
		Library library = new Library(speciesFile);
		addLetterGroups(library);
		library.collapseForDisplay();
		File f = new File(outFile);
		PrintWriter out = new PrintWriter(new FileWriter(f));
		out.println(library.toHtml());
		out.flush();
		out.close();
	}

	/**
	 * copy the recording and convert to mp3
	 */
	protected static boolean rename(File src, String fromName, File dest,
			String toName, ImportListener listener) {
		// Builds the source and target paths from the two roots. A missing source is logged with
		// the localized message and counted as a failure instead of throwing; an existing one goes
		// to copyAsMp3IfNewer.
		String converting = Resources.getInstance().getString(
				"Wizard.BuildPanel.Converting");
		String error = Resources.getInstance().getString(
				"Wizard.BuildPanel.Error");
		String fileNotFound = Resources.getInstance().getString(
				"Wizard.BuildPanel.FileNotFound");
		
		// A child name with a leading slash, such as "/12a.wav" from appendInfo, still resolves
		// inside src, because File(parent, child) treats the child as relative.
		File from = new File(src, fromName);
		File to = new File(dest, toName);
		boolean success = true;
		if (from.exists()) {
			success = copyAsMp3IfNewer(from, to, listener, converting);
		} else {
			println(error + ":  " + from.getName() + " - " + fileNotFound,
					listener);
			success = false;
		}
		return success;
	}

	public static boolean copyAsMp3(String sourceDir, String outputDir)
			throws IOException {
		// No listener, so messages go to the log; progress runs from 0 to 100.
		return copyAsMp3(sourceDir, outputDir, null, 0, 100);
	}

	/**
	 * Makes two passes over one directory listing. The first encodes .raw and .wav files to .mp3.
	 * The second copies ready .mp3 files only when the first pass did not produce that name, so
	 * with both a.wav and a.mp3 present only a.wav is used. listFiles returns null for a path that
	 * is not a directory, and files.length then throws.
	 */
	public static boolean copyAsMp3(String sourceDir, String outputDir,
			ImportListener listener, double start, double stop) {
		File srcRoot = new File(sourceDir);
		File destRoot = new File(outputDir);
		File[] files = srcRoot.listFiles();

		String converting = Resources.getInstance().getString(
				"Wizard.BuildPanel.Converting");
		String copying = Resources.getInstance().getString(
				"Wizard.BuildPanel.Copying");
		boolean success = true;
		println("\n-- "
				+ Resources.getInstance().getString(
						"Wizard.BuildPanel.ConvertingAnnouncements") + " --",
				listener);
		int len = files.length;
		// Each file is visited twice, once per pass, so the range is split into 2*len steps.
		double unit = (stop - start) / (2 * len);
		double progress = start;
		int percent = 0;
		Set copied = new HashSet();
		for (int i = 0; i < len; i++) {
			File f = files[i];
			String fname = f.getName();
			if (f.isFile()
					&& (fname.endsWith(".raw") || fname.endsWith(".wav"))) {
				// Drops the four-character extension shared by ".raw" and ".wav".
				File g = new File(destRoot, fname
						.substring(0, fname.length() - 4) + ".mp3");
				success = copyAsMp3IfNewer(f, g, listener, converting)
						&& success;
				// The name is recorded whether or not the conversion succeeded, so a same-named
				// .mp3 source is then skipped in the second pass.
				copied.add(g.getName());
			}
			progress += unit;
			if (listener != null && progress > percent + 1) {
				listener.markProgress((percent = (int) progress));
			}
		}

		for (int i = 0; i < len; i++) {
			File f = files[i];
			String fname = f.getName();
			// This suffix test is case-sensitive, unlike the one in copyAsMp3(File, File,
			// LameListener), so ".MP3" files are not picked up here.
			if (f.isFile() && fname.endsWith(".mp3")) {
				File g = new File(destRoot, fname
						.substring(0, fname.length() - 4)
						+ ".mp3");
				if (!copied.contains(g.getName())) {
					success = copyAsMp3IfNewer(f, g, listener, copying)
							&& success;
				}
			}
			progress += unit;
			if (listener != null && progress > percent + 1) {
				listener.markProgress((percent = (int) progress));
			}
		}
		return success;
	}

	/**
	 * Converts when g is missing or f was modified after g, and otherwise only logs that g is up
	 * to date. An IOException is reported and turned into false so that batch callers keep going.
	 * The ImportListener is passed where a LameListener is expected, so encoder progress reaches
	 * the same listener.
	 */
	public static boolean copyAsMp3IfNewer(File f, File g,
			ImportListener listener, String action) {
		String error = Resources.getInstance().getString(
				"Wizard.BuildPanel.Error");
		String upToDate = Resources.getInstance().getString(
				"Wizard.BuildPanel.UpToDate");

		try {
			if (!g.exists() || f.lastModified() > g.lastModified()) {
				println(action + " " + f.getName() + " -> " + g.getName(),
						listener);
				copyAsMp3(f, g, listener);
			} else {
				println(g.getName() + " " + upToDate, listener);
			}
			return true;
		} catch (IOException e) {
			println(error + " " + f.getName() + " - " + e.getMessage(),
					listener);
			return false;
		}
	}

	/**
	 * Sends status text to the listener when there is one, otherwise to the log.
	 */
	public static void println(String msg, ImportListener listener) {
		if (listener == null) {
			Resources.log(msg);
		} else {
			listener.status(msg);
		}
	}

	/**
	 * Joins the raw bytes of each node's announcement mp3 in preorder, each followed by the
	 * silence file, into <outDir>/<title>_announcements.mp3, with no re-encoding. A missing
	 * announcement file throws FileNotFoundException and ends the run.
	 */
	public static void buildAnnouncementsTrack(String srcDir, String outDir,
			String libFile, String silenceFile) throws Exception {
		File srcRoot = new File(srcDir);
		File destRoot = new File(outDir);
		File silence = new File(silenceFile);
		Library library = new Library(libFile);
		library.collapseForDisplay();
		Enumeration en = library.preorderEnumeration();
		OutputStream out = new FileOutputStream(new File(destRoot, library
				.getTitle()
				+ "_announcements.mp3"));
		while (en.hasMoreElements()) {
			LibraryNode n = (LibraryNode) en.nextElement();
			File audio = n.getAnnouncementFile(srcRoot, ".mp3");
			InputStream in = new FileInputStream(audio);
			Resources.log("appending " + n);
			IOUtil.copy(in, out);
			out.flush();
			in.close();
			in = new FileInputStream(silence);
			IOUtil.copy(in, out);
			out.flush();
			in.close();
		}
		out.flush();
		out.close();
	}

	/**
	 * Normalises the row's src to the stored recording path: a purely numeric "12" becomes
	 * "/12a.wav", while "12b" becomes "/12b.wav". The scientific name goes on the parent species.
	 * A src that is not found is logged and the row is skipped.
	 */
	protected static void appendInfo(Library library, String src,
			String sciName, String description, String recordist) {
		try {
			Integer.parseInt(src);
			src = src + "a";
		} catch (NumberFormatException e) {
		}
		src = "/" + src + ".wav";

		Recording r = library.getRecording(src);
		if (r != null) {
			r.setDescription(description);
			r.setRecordist(recordist);
			Species s = (Species) r.getParent();
			s.setScientificName(sciName);
		} else {
			Resources.log("Error:  could not find recording with src " + src);
		}
	}

	protected static void generate(File wav, File mp3, String text) {
		// The command is passed as an array, so the text reaches the speech jar as one argument
		// even when it contains spaces.
		String[] freetts = { "java", "-jar", "/java/freetts-1.2.1/lib/freetts.jar", "-voice", "kevin16",
				"-dumpAudio", wav.getAbsolutePath(), "-text", text };
		// Waits for the synthesiser to finish writing the wav before encoding it. Any exception is
		// only logged, so generateAnnouncements moves on to the next node.
		try {
			Process p = Runtime.getRuntime().exec(freetts);
			p.waitFor();
			Resources.log(text);

			copyAsMp3(wav, mp3);
		} catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}

	/**
	 * Single upper-case letters map to spoken spellings, and lower case is not matched. A range
	 * title is split at its first " to " and both sides are handled recursively, so "A to E" gives
	 * "Ay to Eey", while "Warbler to Whitehead" comes back unchanged. Any other title is returned
	 * as is.
	 */
	protected static String phoneticize(String title) {
		if (title.equals("A"))
			return "Ay";
		if (title.equals("B"))
			return "Bee";
		if (title.equals("C"))
			return "See";
		if (title.equals("D"))
			return "Dee";
		if (title.equals("E"))
			return "Eey";
		if (title.equals("F"))
			return "Eff";
		if (title.equals("G"))
			return "Gee";
		if (title.equals("H"))
			return "Aych";
		if (title.equals("I"))
			return "Eye";
		if (title.equals("J"))
			return "Jay";
		if (title.equals("K"))
			return "Kay";
		if (title.equals("L"))
			return "Ell";
		if (title.equals("M"))
			return "Em";
		if (title.equals("N"))
			return "En";
		if (title.equals("O"))
			return "Owe";
		if (title.equals("P"))
			return "Pee";
		if (title.equals("Q"))
			return "Cue";
		if (title.equals("R"))
			return "Are";
		if (title.equals("S"))
			return "Ess";
		if (title.equals("T"))
			return "Tee";
		if (title.equals("U"))
			return "You";
		if (title.equals("V"))
			return "Vee";
		if (title.equals("W"))
			return "Double You";
		if (title.equals("X"))
			return "Ecks";
		if (title.equals("Y"))
			return "Why";
		if (title.equals("Z"))
			return "Zee";

		// The test ">0" requires text before " to ", so a title that begins with " to " is
		// returned unchanged.
		if (title.indexOf(" to ") > 0) {
			int i = title.indexOf(" to ");
			String s1 = phoneticize(title.substring(0, i));
			String s2 = phoneticize(title.substring(i + 4));
			return s1 + " to " + s2;
		}

		return title;
	}

	public static void copyAsMp3(File src, File dest) throws IOException {
		// Passing a null listener means no encoder progress is reported.
		copyAsMp3(src, dest, null);
	}

	/**
	 * The extension test ignores case. An .mp3 source is byte-copied, and anything else is encoded
	 * by the encoder the factory returns.
	 */
	public static void copyAsMp3(File src, File dest, LameListener listener)
			throws IOException {
		String fname = src.getName();
		if (fname.toLowerCase().endsWith(".mp3")) {
			IOUtil.copy(src, dest);
		} else {
			LameEncoder enc = LameEncoderFactory.getEncoder();
			enc.encode(src, dest, listener);
		}
	}

	/**
	 * Runtime.exec(String) splits cmd on whitespace. Both output streams are read to the end on
	 * their own threads so that the child cannot stall on a full pipe, and both threads are joined
	 * before the exit code is read. An interruption returns -1.
	 */
	public static int execute(String cmd) throws IOException {
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			final InputStream out = p.getInputStream();
			final InputStream err = p.getErrorStream();
			Thread t1 = new Thread(new Runnable() {
				public void run() {
					IOUtil.readFullyAsString(out);
				}
			});
			Thread t2 = new Thread(new Runnable() {
				public void run() {
					IOUtil.readFullyAsString(err);
				}
			});
			t1.start();
			t2.start();
			t1.join();
			t2.join();
			int rc = p.waitFor();
			return rc;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	/**
	 * Each line is one row. A family is created the first time its id is seen, with the family
	 * name as title and the id as src, and every species returned is added to its family. A null
	 * from getSpecies, meaning an empty name or a new species without its recording file, skips
	 * the row.
	 */
	protected static void addSpecies(Library library, String txtFile)
			throws IOException {
		// read from template
		BufferedReader in = new BufferedReader(new FileReader(txtFile));
		String line = in.readLine();
		while (line != null) {
			Species species = getSpecies(library, line);
			if (species != null) {
				Family family = (Family) library.getNode(species.getFamilyId());
				if (family == null) {
					String id = species.getFamilyId();
					String title = species.getFamilyName();
					String src = species.getFamilyId();
					family = new Family(id, title, src);
					library.add(family);
				}
				family.add(species);
			}
			line = in.readLine();
		}
	}

	/**
	 * Each species element makes a new Species. Its family is looked up by id and is built from
	 * the same element only the first time that id appears.
	 */
	protected static void addSpecies(Library library, NodeList spex) {
		// read from xml
		for (int i = 0; i < spex.getLength(); i++) {
			Node n = spex.item(i);
			Species species = getSpecies(n);
			Family family = (Family) library.getNode(species.getFamilyId());
			if (family == null) {
				family = getFamily(n);
				library.add(family);
			}
			family.add(species);
		}
	}

	protected static Species getSpecies(Library library, String s) {
		// Columns are 0 recording file, 1 family, 2 species name and 3 recording name, and quotes
		// are removed from columns 1 to 3.
		String[] tokens = StringUtil.toArray(s, DELIM);
		String recordingSrc = tokens[0];
		if (!recordingSrc.toLowerCase().endsWith(".mp3")
				&& !recordingSrc.toLowerCase().endsWith(".wav")) {
			// A src with no .mp3 or .wav suffix is treated as a wav, so "owl01" becomes
			// "owl01.wav".
			recordingSrc = recordingSrc + ".wav";
		}
		String familyName = StringUtil.unquote(tokens[1]);
		String speciesName = StringUtil.unquote(tokens[2]);
		// An empty field takes the other field's value. For example, family "" and species
		// "Ostrich" both become "Ostrich", and makeTitle then returns just "Ostrich". When both
		// are empty the row is ignored.
		if (familyName.equals("")) {
			familyName = speciesName;
		} else if (speciesName.equals("")) {
			speciesName = familyName;
		}
		if (!speciesName.equals("")) {
			String familyId = BirdUtil.makeId(familyName, "");
			String speciesId = BirdUtil.makeId(familyName, speciesName);
			String speciesTitle = makeTitle(speciesName, familyName);
			String recordingName = StringUtil.unquote(tokens[3]);
			// Without a recording name, the title is built from the species and family names, and
			// the species id doubles as the announcement src.
			String recordingTitle = recordingName.equals("") ? makeRecordingTitle(
					speciesName, familyName)
					: recordingName;
			String recordingId = BirdUtil.makeId(speciesId, recordingName);
			String announcementSrc = recordingName.equals("") ? speciesId
					: BirdUtil.makeId(recordingName, "");
			String speciesSrc = speciesId;
			String scientificName = null;

			// reuse an existing species so several recordings share it
			Species species = (Species) library.getNode(speciesId,
					Species.class);
			// If the recording file is missing, an existing species is still returned unchanged,
			// but a species that does not yet exist is never created and null is returned.
			if (checkRecordingExists(recordingSrc)) {
				if (species == null) {
					species = new Species(speciesId, speciesTitle, speciesSrc,
							speciesName, familyId, familyName, scientificName);
				}
				Recording recording = new Recording(recordingId, recordingTitle,
						announcementSrc, recordingSrc, recordingTitle, null, -1);
				species.add(recording);
			} else {
				Resources.log("Ignoring " + s);
			}

			return species;
		} else {
			Resources.log("Ignoring " + s);
		}
		return null;
	}

	/**
	 * The src is resolved relative to recordingsDir. With no directory set, every src counts as
	 * present.
	 */
	protected static boolean checkRecordingExists(String src) {
		if (recordingsDir != null) {
			File f = new File(recordingsDir, src);
			return f.exists();
		}
		return true;
	}

	/**
	 * The family and name attributes are required; a missing one makes getNamedItem return null
	 * and the call throw. Only child elements named "recording" are used, so text and other nodes
	 * are skipped.
	 */
	protected static Species getSpecies(Node n) {
		NamedNodeMap m = n.getAttributes();
		String familyName = m.getNamedItem("family").getNodeValue();
		String name = m.getNamedItem("name").getNodeValue();
		if (familyName.equals("")) {
			familyName = name;
		}

		String familyId = BirdUtil.makeId(familyName, "");
		String id = BirdUtil.makeId(familyName, name);
		String title = makeTitle(name, familyName);
		String scientificName = null;
		String src = id;

		Species species = new Species(id, title, src, name, familyId,
				familyName, scientificName);

		// add children (recordings)
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node r = nl.item(i);
			if (r.getNodeName().equals("recording")) {
				addRecording(species, r, id);
			}
		}
		return species;
	}

	/**
	 * Uses the same family-name fallback as getSpecies(Node), so the ids built by the two methods
	 * agree. The title keeps the raw name.
	 */
	protected static Family getFamily(Node n) {
		NamedNodeMap m = n.getAttributes();
		String familyName = m.getNamedItem("family").getNodeValue();
		if (familyName.equals("")) {
			familyName = m.getNamedItem("name").getNodeValue();
		}

		String id = BirdUtil.makeId(familyName, "");
		String title = familyName;
		String src = id;
		return new Family(id, title, src);
	}

	/**
	 * By default the id joins the species id with the recording name, the announcement id comes
	 * from the name alone, and the description is "<species title> <name>".
	 */
	protected static void addRecording(Species species, Node n, String speciesId) {
		NamedNodeMap rm = n.getAttributes();
		String title = rm.getNamedItem("name").getNodeValue();
		String id = BirdUtil.makeId(speciesId, title);
		String aid = BirdUtil.makeId(title, "");
		String description = species.getTitle() + " " + title;

		// "X" stands for the species itself
		if (title.equalsIgnoreCase("X")) {
			title = species.getTitle();
			id = speciesId;
			aid = speciesId;
			description = title;
		}

		String recordist = null;
		String src = rm.getNamedItem("src").getNodeValue();
		// Repeat is taken from the numeric suffix of the src file name.
		int repeat = getRepeat(src);

		species.add(new Recording(id, title, aid, src, description, recordist,
				repeat));
	}

	/**
	 * Reads the number between the last underscore and a four-character extension, and only when
	 * that underscore comes after the last slash. "/owl/call_3.wav" gives 3. "/owl_1/call.wav"
	 * gives -1 because the underscore is in the directory. "call_x.wav" gives -1 because parsing
	 * fails.
	 */
	protected static int getRepeat(String s) {
		int i = s.lastIndexOf("_");
		int j = s.lastIndexOf("/");
		if (i > j) {
			try {
				return Integer.parseInt(s.substring(i + 1, s.length() - 4));
			} catch (NumberFormatException e) {
				// fall thru
			}
		}
		return -1;
	}

	/**
	 * Family first: name "Barn" and family "Owl" give "Owl, Barn". When the two are equal, the
	 * name alone is used.
	 */
	protected static String makeTitle(String name, String family) {
		if (name.equals(family)) {
			return name;
		}

		return family + ", " + name;
	}

	/**
	 * Name first: "Barn" and "Owl" give "Barn Owl". When the two are equal, the name alone is
	 * used.
	 */
	protected static String makeRecordingTitle(String name, String family) {
		if (name.equals(family)) {
			return name;
		}
		return name + " " + family;
	}

	/**
	 * Upper-cases the first character and folds "É" into "E", so "Égret" is grouped under E. An
	 * empty title throws StringIndexOutOfBoundsException.
	 */
	public static String getLetterGroup(String fname) {
		String cat = fname.substring(0, 1).toUpperCase();
		return cat.equals("\u00C9") ? "E" : cat;
	}

	/**
	 * Every top-level child is cast to Family, so the root must hold only families when this runs.
	 * Letter nodes are found by the lower-cased letter and created on first use.
	 */
	public static void addLetterGroups(Library library) {
		Iterator i = library.getChildIterator();
		while (i.hasNext()) {
			Family f = (Family) i.next();
			String letterGroup = getLetterGroup(f.getTitle());
			LetterNode letter = (LetterNode) library.getNode(letterGroup
					.toLowerCase());
			if (letter == null) {
				letter = new LetterNode(letterGroup);
				library.add(letter);
			}
			library.remove(f);
			letter.add(f);
		}
	}

	/**
	 * Splits from the bottom up: families first, then letters, then the root. translation may be
	 * null, as it is from buildLib.
	 */
	protected static void addIntermediateGroups(Library library, Map translation) {
		Iterator families = library.getFamilies();
		while (families.hasNext()) {
			Family family = (Family) families.next();
			family.split(translation);
		}

		Iterator letters = library.getLetters();
		while (letters.hasNext()) {
			LetterNode letter = (LetterNode) letters.next();
			letter.split(translation);
		}

		library.split(translation);
	}

	protected static void collapseFamilies(Library library) {
		// Collapses every family in turn.
		Iterator families = library.getFamilies();
		while (families.hasNext()) {
			Family family = (Family) families.next();
			family.collapse();
		}
	}

	/**
	 * Changes only the in-memory library; neither caller stores it. After pruning and collapsing,
	 * every recording is detached from its parent. The first recording with each distinct title is
	 * re-parented under the silent node and given an id made from that title. For example, two
	 * recordings titled "Song" leave one recording with id makeId("Song", "").
	 */
	protected static void collapseAndPrune(Library library) {
		Iterator species = library.getSpecies();
		while (species.hasNext()) {
			Species specie = (Species) species.next();
			specie.prune();
		}

		Iterator families = library.getFamilies();
		while (families.hasNext()) {
			Family family = (Family) families.next();
			family.collapse();
		}

		// move one recording per unique title under a silent node and drop
		// the rest
		Set s = new HashSet();
		SilentNode titles = new SilentNode("zzzRecording Titles");
		library.add(titles);

		Iterator recordings = library.getRecordings();
		while (recordings.hasNext()) {
			Recording recording = (Recording) recordings.next();
			String title = recording.getTitle();
			LibraryNode parent = (LibraryNode) recording.getParent();
			parent.remove(recording);
			if (!s.contains(title)) {
				s.add(title);
				titles.add(recording);
				recording.setId(BirdUtil.makeId(title, ""));
			}
		}

	}

	/**
	 * Reads the filled-in template. Blank lines and "#" lines are skipped. A row maps id to
	 * translation only when its INCLUDE column is x or y in either case, so "owl,Owl,Hibou,x" maps
	 * owl to Hibou. There is no quote handling, so a comma inside a field shifts the columns, and
	 * a row with fewer than four fields throws.
	 */
	protected static Map buildNewTranslationMap(String f) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(new File(f)));
		String line = in.readLine();
		Map map = new HashMap();
		while (line != null) {
			String s = line.trim();
			if (s.length() > 0 && !s.startsWith("#")) {
				String[] tok = s.split(",", -1);
				String id = tok[0].trim();
				String translation = tok[2].trim();
				String include = tok[3].trim();
				if (include.equalsIgnoreCase("x")
						|| include.equalsIgnoreCase("y")) {
					map.put(id, translation);
				}
			}
			line = in.readLine();
		}
		in.close();
		return map;
	}

	/**
	 * Word order depends on the file name. When "_en" appears after position 0, the species word
	 * comes first, so "Owl,Barn,Owl,Barn" maps the species id to "Barn Owl"; otherwise it maps to
	 * "Owl Barn". Lines starting with FAMILY or TITLE are treated as headers and skipped.
	 */
	protected static Map buildOldTranslationMap(String f) throws IOException {
		boolean adjectiveFirst = f.indexOf("_en") > 0;
		BufferedReader in = new BufferedReader(new FileReader(new File(f)));
		String line = in.readLine();
		Map map = new HashMap();
		while (line != null) {
			String s = line.trim();
			if (s.length() > 0 && !s.startsWith("#")
					&& !s.startsWith("FAMILY") && !s.startsWith("TITLE")) {
				// StringTokenizer drops empty fields, so ",," counts as one separator and shifts
				// every later column.
				StringTokenizer tok = new StringTokenizer(s, ",");
				if (tok.countTokens() > 3) {
					String family = tok.nextToken().trim();
					String species = tok.nextToken().trim();
					String tfamily = tok.nextToken().trim();
					String tspecies = tok.nextToken().trim();
					map.put(BirdUtil.makeId(family, ""), tfamily);
					if (adjectiveFirst) {
						map.put(BirdUtil.makeId(family, species), tspecies
								+ " " + tfamily);
					} else {
						map.put(BirdUtil.makeId(family, species), tfamily + " "
								+ tspecies);
					}
					// An optional fifth field of x or y marks both the family id and the species
					// id as included.
					if (tok.hasMoreTokens()) {
						String include = tok.nextToken();
						if (include.equalsIgnoreCase("x")
								|| include.equalsIgnoreCase("y")) {
							map.put(BirdUtil.makeId(family, "") + ".included",
									"x");
							map.put(BirdUtil.makeId(family, species)
									+ ".included", "x");
						}
					}
				} else {
					// A row with fewer than four tokens is read as a plain title and its
					// translation, and is always marked as included. A single-token row throws
					// NoSuchElementException here.
					String title = tok.nextToken().trim();
					String ttitle = tok.nextToken().trim();
					map.put(BirdUtil.makeId(title, ""), ttitle);
					map.put(BirdUtil.makeId(title, "") + ".included", "x");
				}
			}
			line = in.readLine();
		}
		in.close();
		return map;
	}

	/**
	 * The output goes to filename when one is given, and to standard output otherwise. The
	 * comparison itself runs inside the PropertiesDiff constructor.
	 */
	public static void diffResources(String ref, String res, String filename) {
		try {
			PrintWriter out = filename != null ? new PrintWriter(new FileWriter(
					filename)) : new PrintWriter(System.out);
			new PropertiesDiff(ref, res, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			Resources.logStackTrace(e);
		}
	}

	/**
	 * Prints key=value lines to the log from a tab-separated table of key, English text and
	 * translation. The first line is read before the second is discarded, so the first line is
	 * processed and only the second is skipped.
	 */
	public static void buildResources(String res) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(new File(res)));
		String line = in.readLine();
		in.readLine(); // skip second line;
		while (line != null) {
			line = line.trim();
			if (!line.equals("") && !line.startsWith("#")) {
				// StringTokenizer drops empty fields, so an empty English column shifts the value
				// into the wrong place. A row with fewer than three tokens throws
				// NoSuchElementException.
				StringTokenizer t = new StringTokenizer(line, "\t");
				String key = t.nextToken();
				t.nextToken(); // english
				String val = t.nextToken();
				// Only a matching pair of surrounding double quotes is removed.
				if (val.startsWith("\"") && val.endsWith("\"")) {
					val = val.substring(1, val.length() - 1);
				}
				Resources.log(key + "=" + val);
			}
			line = in.readLine();
		}
		in.close();
	}

	/**
	 * Prints the usage text to standard error on every run. With arguments it dispatches on the
	 * first one, and an unknown command does nothing. Missing arguments cause
	 * ArrayIndexOutOfBoundsException, which the outer handler prints along with any other
	 * exception instead of setting an exit code.
	 */
	public static void main(String[] args) {
		try {
			System.err.println("CMD OPTIONS:");
			System.err
					.println("-import-old <old-xml> <output-dir> <lib-name>                         // convert old style xml to species xml");
			System.err
					.println("-import <tab-sep-txt> <output-dir> <lib-name>                         // convert Madagascar-like template to species xml");
			System.err
					.println("-append <species-xml> <data-csv>                                      // append info to species xml");
			System.err
					.println("-lib <species-xml> <ouput-dir>                                        // build library xml from species xml");
			System.err
					.println("-template <lib-xml>                                                   // produce csv template for translation");
			System.err
					.println("-convert <old-translation> <new-lib-xml>                              // convert old translation");
			System.err
					.println("-translate <species-xml> <new-translation> <lang-id> <output-dir>     // build translated library");
			System.err
					.println("-recordings <species-xml> <recordings-src-dir> <recordings-dest-dir>  // convert to mp3 and rename recordings");
			System.err
					.println("-announcements <lib-xml> <announce-dest-dir>                          // generate announcements");
			System.err
					.println("-pdf <species-xml> <output-file>                                      // generate template for pdf");
			System.err
					.println("-html <species-xml> <output-file>                                     // generate html");
			System.err
					.println("-mp3 <announce-raw-dir> <announce-dest-dir>                           // convert announcements from raw to mp3");
			System.err
					.println("-track <announce-dir> <dest-dir> <lib-xml> <silence-mp3>              // build one long mp3 to review recorded announcements");
			System.err
					.println("-diff <reference-resource-file> <resource-file-to-diff> [outfile]     // compare resource file to reference and see what is missing");
			System.err
					.println("-res <tab separated resource file>                                    // convert results of translation back to resource file format");
			System.err
					.println("-download <dll directory> <dat file>                                  // download dat file to QuabeVik");
			System.err
					.println("-firmware <dll directory> <path to rb.bin>                            // download new firmware version to QuabeVik");
			System.err.println("");
			if (args.length > 0) {
				// The encoder is initialised before any command runs, including those that need no
				// audio.
				LibraryWizard.initLame();
				String cmd = args[0];
				if (cmd.equals("-import-old")) {
					importFromOldXml(args[1], args[2], args[3]);
				} else if (cmd.equals("-import")) {
					importFromText(args[1], args[2], args[3]);
				} else if (cmd.equals("-append")) {
					appendInfo(args[1], args[2]);
				} else if (cmd.equals("-lib")) {
					buildLib(args[1], args[2]);
				} else if (cmd.equals("-template")) {
					buildTemplate(args[1]);
				} else if (cmd.equals("-convert")) {
					convertOldTranslation(args[1], args[2]);
				} else if (cmd.equals("-translate")) {
					translateLibrary(args[1], args[2], args[3], args[4]);
				} else if (cmd.equals("-recordings")) {
					renameRecordings(args[1], args[2], args[3]);
				} else if (cmd.equals("-announcements")) {
					generateAnnouncements(args[1], args[2]);
				} else if (cmd.equals("-pdf")) {
					generatePdfTemplate(args[1], args[2]);
				} else if (cmd.equals("-html")) {
					generateHtml(args[1], args[2]);
				} else if (cmd.equals("-mp3")) {
					copyAsMp3(args[1], args[2]);
				} else if (cmd.equals("-track")) {
					buildAnnouncementsTrack(args[1], args[2], args[3], args[4]);
				} else if (cmd.equals("-diff")) {
					// The output file is optional; without it the diff goes to standard output.
					diffResources(args[1], args[2], args.length > 3 ? args[3]
							: null);
				} else if (cmd.equals("-res")) {
					buildResources(args[1]);
				} else if (cmd.equals("-download")) {
					DownloadBuilder.download(args[1], args[2]);
				} else if (cmd.equals("-firmware")) {
					JniDownloader.download(args[1], args[2]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
