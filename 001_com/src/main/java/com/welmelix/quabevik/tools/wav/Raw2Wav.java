/*
 * Converts each .raw file in the given directory into a .wav with the same base name beside it. A
 * 16-bit header sized from the file length is written first, then the data with the two bytes of
 * every sample swapped.
 */
package com.welmelix.quabevik.tools.wav;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Raw2Wav {
	private File dir;
	public Raw2Wav(File dir) {
		this.dir = dir;
	}
	
	private void run() throws Exception {
		File[] files = dir.listFiles();
		for (File f : files) {
			if (f.getName().endsWith(".raw")) {
				int len = (int) f.length();
				// The sample count is half the byte length, so an odd final byte is not counted.
				PCM16WavHeader wh = new PCM16WavHeader(len / 2);
				String name = f.getName();
				Resources.log(name);
				name = name.substring(0, name.length() - 4);
				FileOutputStream fos = new FileOutputStream(new File(dir, name + ".wav"));
				FileInputStream fis = new FileInputStream(f);
				wh.write(fos);
				byte[] buf = new byte[8192];
				int l;
				while ((l = fis.read(buf)) > 0) {
					// Swap the byte order of each 16-bit sample
					for (int j = 0; j < l; j += 2) {
						byte t = buf[j];
						buf[j] = buf[j + 1];
						buf[j + 1] = t;
					}
					fos.write(buf, 0, l);
				}
				fos.close();
				fis.close();
			}
		}
	}
	
	public static void main(String[] args) {
		File dir = new File(args[0]);
		try {
			new Raw2Wav(dir).run();
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
		
	}
}
