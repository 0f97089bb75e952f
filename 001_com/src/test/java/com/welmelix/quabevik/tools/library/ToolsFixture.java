package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Inputs for the library tools' tests: the sample library, LAME settings, the log. */
public class ToolsFixture {

	/**
	 * Paths under the resource folder /library/. The recordings/ entries land in a subfolder that
	 * samples creates.
	 */
	public static final String[] SAMPLES = {"data.txt", "old.xml", "info.tsv", "translation.csv",
			"old_translation_en.csv", "res.tsv", "recordings/warbler1.mp3", "recordings/warbler2.wav",
			"recordings/cardinal.mp3"};

	/** Copies the sample library (test resources library/) into dir and points LAME at Debian's lame. */
	public static File samples(File dir) throws IOException {
		for (String name : SAMPLES) {
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			// A missing resource gives null, and the copy then fails.
			InputStream in = ToolsFixture.class.getResourceAsStream("/library/" + name);
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		}
		// These settings go to the shared Resources, not into dir.
		Resources.getInstance().setUIProperty("LameExecutable", "lame");
		Resources.getInstance().setUIProperty("LameEncoderReverseBits", "true");
		return dir;
	}

	/** 16-bit big-endian mono 44.1 kHz, the recorder's .raw: a short tone. */
	public static File raw(File f, double seconds) throws IOException {
		// Two bytes per sample, so 0.2 s gives 8820 samples and 17640 bytes. Each sample is a 440
		// Hz sine at amplitude 8000, written high byte first.
		byte[] b = new byte[2 * (int) (44100 * seconds)];
		for (int i = 0; i < b.length / 2; i++) {
			short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
			b[2 * i] = (byte) (s >> 8);
			b[2 * i + 1] = (byte) s;
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	/** Collects what Resources.log writes while the test runs. */
	public static List<String> captureLog() {
		Resources.getInstance();
		final List<String> lines = new ArrayList<String>();
		// The handler stays on the root logger after the test. Readers should lock the list while
		// reading it.
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord r) {
				synchronized (lines) {
					lines.add(r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
				}
			}
			public void flush() {
			}
			public void close() {
			}
		});
		return lines;
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion. A failed
		// delete is ignored.
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
