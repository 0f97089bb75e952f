package com.welmelix.quabevik.tools;

import java.io.File;

/**
 *	The very old style library generator: builds a library .dat from a tree of
 *	directories and mp3s (see LibraryBuilder), then optionally opens the built
 *	library in the QuabeVik Simulator (LibraryReader).
 */
public class LibGen
{
	public static void main(String[] args) throws Exception
	{
		// With fewer than three arguments only the usage is printed.
		if (args.length < 3)
		{
			System.err.println("Usage:  java -jar tools.jar -v0 <root dir> <titles dir> <dest.dat> [-x] [-wav] [-debug] [-sim]");
			System.err.println("   -x        Reverses the byte order of the raw title recordings.");
			System.err.println("   -wav      Encodes the wav title recordings instead of the raw ones.");
			System.err.println("   -debug    Prints (and plays) the blocks while building.");
			System.err.println("   -sim      Opens the built library in the QuabeVik Simulator.");
			return;
		}

		File root = new File(args[0]);
		File titledir = new File(args[1]);
		File dest = new File(args[2]);
		boolean reverseBits = Main.indexOf("-x", args) != -1;
		boolean useWav = Main.indexOf("-wav", args) != -1;
		boolean debug = Main.indexOf("-debug", args) != -1;

		new LibraryBuilder(root, titledir, dest, reverseBits, useWav, debug);

		if (Main.indexOf("-sim", args) != -1)
		{
			// The simulator opens dest itself when its name ends in .dat, and otherwise dest with
			// .dat appended.
			File f = dest.getName().endsWith(".dat") ? dest : new File(dest.getAbsolutePath() + ".dat");
			new LibraryReader(f);
		}
	}
}
