/*
 * Builds a tab-separated catalogue, data.txt in the working directory, of the .mp3 files in a
 * directory. Family, species and title come from each file name, and the title is taken from a
 * COMM tag near the start of the file when one is found. Rows are buffered while consecutive files
 * share the same family and species. When that pair changes, flushOutput numbers repeated titles
 * in the buffered group, writes the group and restarts the buffer with the new row.
 */
package com.welmelix.quabevik.tools.wav;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Mp3toData {
	private File dir;
	public Mp3toData(File dir) {
		this.dir = dir;
	}
	
	private void run() throws Exception {
		File output = new File("data.txt");
		FileOutputStream fos = new FileOutputStream(output);
		StringBuilder sb = new StringBuilder();
		String lastspecies = null;
		ArrayList<Row> rows = new ArrayList<Row>();
		File[] files = dir.listFiles();
		for (File f : files) {
			if (f.getName().endsWith(".mp3")) {
				Row row = new Row();
				row.filename = f.getName();
				String reduced = row.filename.substring(0, row.filename.length() - 4);
				int ssppos = reduced.indexOf("ssp. ");
				String ssp = null;
				if (ssppos != -1) {
					// The ssp text starts at the space after "ssp." and ends before the next
					// space, so "ssp. alba x" yields " alba", which is then used as a regex to
					// remove itself; without a later space, indexOf gives -1 and substring throws.
					ssp = reduced.substring(ssppos + 4, reduced.indexOf(" ", ssppos + 5));
					reduced = reduced.replaceAll(ssp, "");
				}
				reduced = reduced.replaceAll("ssp. ", "");
				String[] parts = reduced.split(" ");
				// Family species title
				if (f.getName().contains("Bay Woodpecker")) {
					row.family = null;
				}
				int n = 0;
				// n becomes the index of the first comma-ended part plus two, or parts.length if
				// there is none. A comma on parts[0] gives family only; on parts[1] it gives
				// species parts[0] and family parts[1]; any later comma gives a two-word species
				// followed by the family.
				for (n = 0; n < parts.length; n++) {
					if (parts[n].endsWith(",")) {
						parts[n] = parts[n].replaceAll(",", "");
						n += 2;
						break;
					}
				}
				switch(n) {
					case 1: case 2:
						row.family = parts[0];
						row.species = "";
						break;
					case 3:	
						row.family = parts[1];
						row.species = parts[0];
						break;
					default:
						row.species = parts[0] + " " + parts[1];
						row.family = parts[2];
				}
				
				// Is there a title in the file's COMM tag?
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[8192];
				fis.read(buf);
				String mp3start = new String(buf);
				int commpos = mp3start.indexOf("COMM");
				if (commpos != -1) {
					// The title runs from four characters past the "eng" that follows COMM up to
					// the next full stop, searched only in what a single read put in the buffer,
					// decoded with the default charset.
					int engpos = mp3start.indexOf("eng", commpos);
					int startpos = engpos + 4;
					int dotpos = mp3start.indexOf(".", startpos);
					if (dotpos != -1) {
						row.title =  mp3start.substring(startpos, dotpos);
					}
				}
				if (row.title == null) {
					row.title = parts[parts.length - 1];
					if (row.title.startsWith("#")) {
						row.title = row.title.substring(1);
					}
				}
				
				if (ssp != null) {
					row.title = ssp + " " + row.title;
				}
				String thisspecies = row.family + "\t" + row.species + "\t";
				// On a change, the new row is handed to flushOutput, which leaves it as the only
				// buffered row, so it is not added here as well.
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
	 * Titles are compared lower-cased. A unique title is kept, or blanked when the group has one
	 * row. Repeated titles are lower-cased and given a running number, so "Song", "song", "Call"
	 * give "song 1", "song 2", "Call". The final call passes null, leaving only null buffered.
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
	
	/**
	 * Holds the four output columns of one catalogue line.
	 */
	private class Row {
		String filename;
		String family;
		String species;
		String title;
	}
	
	public static void main(String[] args) {
		File dir = new File(args[0]);
		try {
			new Mp3toData(dir).run();
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
		
	}
}
