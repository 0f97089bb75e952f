/*
 * Holds makeId, which lowercases a label, turns spaces into underscores, strips brackets,
 * apostrophes and ampersands, and unaccents letters. It also holds a main that renames every file
 * in a fixed directory to its first space-separated word plus .wav, recording each file in
 * data.txt.
 */
package com.welmelix.quabevik.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Renamer {

	public static String makeId(String str) {
		String id = str;
		id = id.toLowerCase();
		id = id.replace(' ', '_');
		id = id.replaceAll("\\(", "");
		id = id.replaceAll("\\)", "");
		id = id.replaceAll("'", "");
		id = id.replaceAll("&", "");
		id = replaceAll(id, "àèìòùáéíóúâêîôûñ", "aeiouaeiouaeioun");
		id = id.endsWith("-")?id.substring(0, id.length()-1):id;
		return id;
	}

	/**
	 * Replaces the specified chars with the specified replacement.
	 */
	protected static String replaceAll(String str, String chars, String replacements) {
		String replaced = str;
		for (int i=0; i<chars.length(); i++) {
			// Maps each character to the one at the same index in the second string, so the second
			// string must be at least as long.
			replaced = replaced.replaceAll(chars.substring(i, i+1), replacements.substring(i, i+1));
		}
		return replaced;		
	}
	
	public static void main(String[] args) {

		File first = new File("D:");
		File second = new File(first, "RB_Field_Guides");
		File top = new File(second, "Sample Recordist");
		if (top.isDirectory()) {
			
			File[] old = top.listFiles();
			File dat = new File(top, "data.txt");
			try {
				dat.createNewFile();
				FileOutputStream fo = new FileOutputStream(dat);
				
				for (int i=0; i<old.length; i++) {
					File orig = old[i];
					String oldname = orig.getName();
					// name parts: number first, family with extension last
					String[] bits = oldname.split(" ");
					// For example, "7 x y Alpha Beta Fam.wav" gives family "Fam" and species
					// "Alpha Beta", skipping the second and third words, and the new name "7.wav".
					String family = bits[bits.length-1];
					family = family.substring(0, family.length()-4);
					StringBuffer species = new StringBuffer();
					for (int b=3; b<bits.length-1; b++) {
						if (species.length()>0)
							species.append(" ");
						species.append(bits[b]);
					}
					String newname = bits[0]+".wav";
					StringBuffer output = new StringBuffer();
					output.append(newname);
					output.append("\t");
					output.append(family);
					output.append("\t");
					output.append(species);
					output.append("\t");
					// Each data.txt line is the new name, family and species, each followed by a
					// tab, then CRLF.
					output.append("\r\n");
					
					fo.write(output.toString().getBytes());
					
					//rename
					orig.renameTo(new File(top, newname));
				}
				fo.close();
			} catch (IOException e) {
			}
			
		}
	}
}
