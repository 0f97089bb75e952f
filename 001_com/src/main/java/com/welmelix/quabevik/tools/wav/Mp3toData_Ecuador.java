/*
 * run turns each .mp3 name into family, species and title and writes grouped, numbered rows to
 * data.txt through flushOutput, first deleting files whose take number exceeds 3. stripSSPs
 * rewrites data.txt into data_new.txt, trimming the title of every row whose file name contains
 * "(pres.)". main calls only stripSSPs, so data.txt must already exist in the working directory.
 */
package com.welmelix.quabevik.tools.wav;

import com.welmelix.quabevik.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Mp3toData_Ecuador {
	private File dir;
	public Mp3toData_Ecuador(File dir) {
		this.dir = dir;
	}
	
	private void run() throws Exception {
		File output = new File("data.txt");
		FileOutputStream fos = new FileOutputStream(output);
		StringBuilder sb = new StringBuilder();
		String lastspecies = null;
		ArrayList<Row> rows = new ArrayList<Row>();
		int suffix = 0;
		File[] files = dir.listFiles();
		for (File f : files) {
			if (f.getName().endsWith(".mp3")) {
				// Delete any take numbered above 3
				try {
					// The take is the trimmed text after the last '#', so "A B #5.mp3" gives 5 and
					// the file is removed from disk. A name whose final segment is not a number
					// prints "Odd one" and is still catalogued.
					String start = f.getName().substring(0, f.getName().length() - 4);
					String[] subparts = start.split("#");
					String numstr = subparts[subparts.length - 1].trim();
					suffix = Integer.parseInt(numstr);
					if (suffix > 3) {
						f.delete();
						continue;
					}
				}
				catch (NumberFormatException e) {
					System.out.println("Odd one " + f.getName());
				}
				
				Row row = new Row();
				row.filename = f.getName();
				String reduced = row.filename.substring(0, row.filename.length() - 4);
				if (reduced.startsWith("1189")) {
					System.out.println(reduced);
				}
				// Collapse double spaces to single spaces, in case there is an absent ssp. title
				reduced = reduced.replaceAll("  ", " ");
				// The final # and number is the take no. An SSP title might precede the hash.
				int hashpos = reduced.indexOf("#");
				int ssppos = reduced.indexOf("ssp. ");
				String ssp = null;
				if (ssppos != -1) {
					// The ssp text ends one character before '#', at the space preceding it, and
					// is then trimmed.
					ssp = reduced.substring(ssppos + 4, hashpos != -1 ? hashpos - 1 : reduced.length()).trim();
				}
				int commapos = reduced.indexOf(",");
				if (commapos != -1) {
					// Everything from the first comma up to the space before '#' is dropped. For
					// example, "A B C, D E #2" becomes "A B C #2", which has four parts, so family
					// is "B" and species is empty.
					reduced = reduced.substring(0, commapos) + (hashpos != -1 ? reduced.substring(hashpos - 1) : "");
				}
				String[] parts = reduced.split(" ");
				// Family species title
				switch(parts.length) {
					// Bird, family, species (and SSP) and #
					case 4:	
						row.family = parts[1];
						row.species = "";
						break;
					// Bird, species, family and #
					case 5:
						row.species = parts[1];
						row.family = parts[2];
						break;
					case 6:
						// Bird, species, species, family and #
						row.species = parts[1] + " " + parts[2];
						row.family = parts[3];
						break;
					// In these cases and in the default, family and species stay null, so such
					// rows group under the key "null\tnull\t".
					case 1: case 2: case 3:
						System.out.println("Too few");
						break;
					default:
						System.out.println("Too many");
				}
				
				// Is there a title in the file's COMM tag?
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[8192];
				fis.read(buf);
				String mp3start = new String(buf);
				int commpos = mp3start.indexOf("COMM");
				if (commpos != -1) {
					int engpos = mp3start.indexOf("eng", commpos);
					int startpos = engpos + 4;
					int dotpos = mp3start.indexOf(".", startpos);
					if (dotpos != -1) {
						row.title =  mp3start.substring(startpos, dotpos);
					}
				}
				// no title? use last part of name
				if (row.title == null) {
					row.title = parts[parts.length - 1];
					if (row.title.startsWith("#")) {
						row.title = row.title.substring(1);
					}
				}
				
				if (ssp != null) {
					row.title = ssp + " " + row.title;
				}
				// The cleanup drops "natural vocalization", turns double quotes into single ones,
				// collapses doubled spaces in two passes, trims, and removes one trailing comma.
				row.title = row.title.replaceAll("natural vocalization", "");
				row.title = row.title.replaceAll("\"", "'");
				row.title = row.title.replaceAll("  ", " ");
				row.title = row.title.replaceAll("  ", " ");
				row.title = row.title.trim();
				if (row.title.endsWith(",")) {
					row.title = row.title.substring(0, row.title.length() - 1);
				}
				String thisspecies = row.family + "\t" + row.species + "\t";
				// A changed species key flushes the buffered group, and flushOutput keeps this row
				// as the start of the next group.
				if (lastspecies != null && !thisspecies.equals(lastspecies)) {
					flushOutput(fos, sb, rows, row);
				}
				else {
					rows.add(row);
				}
				lastspecies = thisspecies;
				fis.close();
			}
		}
		flushOutput(fos, sb, rows, null);
		fos.close();
	}
	
	/**
	 * Each line is split on tabs. String.split drops trailing empty fields, so a blank title
	 * leaves three parts and is skipped by the length check, and the rewritten line then has no
	 * trailing tab.
	 */
	public void stripSSPs() throws Exception {
		File output = new File("data_new.txt");
		FileOutputStream fos = new FileOutputStream(output);
		
		File input = new File("data.txt");
		BufferedReader r = null;
		
		r = new BufferedReader(new FileReader(input));
		StringBuilder sb = new StringBuilder();
		while (true) {
			String line = r.readLine();
			if (line == null) {
				break;
			}
			System.out.println(line);
			String[] parts = line.split("\t");
			int prespos = parts[0].indexOf("(pres.)");
			if (prespos != -1) {
				if (parts.length > 3) {
					int titleprespos = parts[3].indexOf("(pres.)");
					if (titleprespos != -1) {
						// Keeps the part of the title after its first "(pres.)", which is 7
						// characters long, so "song (pres.) dawn" becomes "dawn".
						parts[3] = parts[3].substring(titleprespos + 7).trim();
					}
					else {
						System.out.println("Suspicious " + parts[3]);
					}
				}
			}
			sb.setLength(0);
			for (String part : parts) {
				if (sb.length() > 0) {
					sb.append("\t");
				}
				sb.append(part);
			}
			sb.append("\r\n");
			fos.write(sb.toString().getBytes());
		}
		System.out.println("DONE");
		r.close();
		fos.close();
	}
	
	/**
	 * Titles are counted case-insensitively. A unique title is blanked only in a one-row group,
	 * and repeated titles are lower-cased and numbered in order of appearance, so "Call", "call"
	 * become "call 1", "call 2".
	 */
	private void flushOutput(FileOutputStream fos, StringBuilder sb, ArrayList<Row> rows, Row row) throws IOException {
		// Count titles within this species group
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (Row eachrow : rows) {
			Integer cnt = counts.get(eachrow.title.toLowerCase());
			if (cnt == null) {
				counts.put(eachrow.title.toLowerCase(), 1);
			}
			else {
				counts.put(eachrow.title.toLowerCase(), cnt + 1);
			}
		}
		HashMap<String, Integer> runningcounts = new HashMap<String, Integer>();
		for (Row eachrow : rows) {
			Integer cnt = counts.get(eachrow.title.toLowerCase());
			if (cnt == null || cnt <= 1) {
				if (rows.size() == 1) {
					eachrow.title = "";
				}
			}
			else {
				Integer runningcount = runningcounts.get(eachrow.title.toLowerCase());
				if (runningcount == null) {
					runningcount = new Integer(1); 
				}
				else {
					runningcount = new Integer(runningcount + 1);
				}
				runningcounts.put(eachrow.title.toLowerCase(), runningcount);
				eachrow.title = eachrow.title.toLowerCase() + " " + Integer.toString(runningcount);
			}
			sb.append(eachrow.filename);
			sb.append("\t");
			sb.append(eachrow.family);
			sb.append("\t");
			sb.append(eachrow.species);
			sb.append("\t");
			sb.append(eachrow.title);
			sb.append("\r\n");
		}
		rows.clear();
		rows.add(row);
		fos.write(sb.toString().getBytes());
		sb.setLength(0);
	}
	
	private class Row {
		String filename;
		String family;
		String species;
		String title;
	}
	
	public static void main(String[] args) {
		File dir = new File(args[0]);
		try {
			new Mp3toData_Ecuador(dir).stripSSPs();
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
		
	}
}
