/*
 * Copies every plain file found directly inside each subfolder of the given directory into one
 * flat output folder, naming each copy after its subfolder. For each copy it writes one
 * tab-separated line to an index file in that folder: new name, family, species, title. The
 * subfolder name is split at its first comma into family and species, and the species part keeps
 * the space that follows the comma.
 */
package com.welmelix.quabevik.tools.wav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
*	Code to flatten a tree structure of:
 *
 *		Region/
 *			Family, species name
 *		e.g.
*			North America/
*				Cormorants, Shags and Darters/
*				    Species text string/
 */

public class Flatten {
	private File dir;
	
	public Flatten(File dir) {
		this.dir = dir;
	}
	
	/**
	 * The output folder must already exist, because FileOutputStream does not create parent
	 * directories.
	 */
	private void run() throws Exception {
		File newroot = new File ("D:\\RB_Field_Guides\\EuropeFlat");
		FileOutputStream text = new FileOutputStream(new File(newroot, "Europe.txt"));
		File[] files = dir.listFiles();
		for (File oldfolder : files) {
			if (oldfolder.isDirectory()) {
				File[] oldfiles = oldfolder.listFiles();
				for (File f : oldfiles) {
					if (!f.isDirectory()) {
						String oldfoldername = oldfolder.getName();
						int commapos = oldfoldername.indexOf(",");
						String family = commapos == -1 ? oldfoldername : oldfoldername.substring(0, commapos);
						String species = commapos == -1 ? oldfoldername : oldfoldername.substring(oldfoldername.indexOf(",") + 1);
						String title = f.getName().substring(0, f.getName().length() - 4); // drop extension
						if (title.equals("X")) {
							title = "";
						}
						// For example, subfolder "Gulls, Large" with file "X.wav" gives "Gulls,
						// Large.wav", and with "Call.wav" it gives "Gulls, Large_Call.wav".
						String newfilename = oldfoldername + (title.equals("") ? ".wav" : "_" + f.getName());
						System.out.println(oldfoldername + " > " + f.getName() + " to " + newfilename);	
						String textline = newfilename + "\t" + family + "\t" + species + "\t" + title + "\r\n";
						text.write(textline.getBytes());
				
						FileOutputStream fos = new FileOutputStream(new File(newroot, newfilename));
						FileInputStream fis = new FileInputStream(f);
						byte[] buf = new byte[8192];
						int l;
						while ((l = fis.read(buf)) > 0) {
							fos.write(buf, 0, l);
						}
						fos.close();
						fis.close();
					}
				}
			}
		}
		text.close();
	}
	
	
	public static void main(String[] args) {
		File dir = new File(args[0]);
		try {
			new Flatten(dir).run();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
