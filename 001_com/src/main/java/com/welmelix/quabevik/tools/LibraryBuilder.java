/*
 * Builds a block library file entirely inside the constructor. Title recordings are encoded to mp3
 * with the external lame command, and the root folder is walked into a tree of directory and song
 * blocks. pass2 then numbers the blocks from BASE_BLOCK, and pass3 writes them in that order to a
 * .dat file. totalblocks, summed during the walk, decides how many empty blocks pad the file to a
 * multiple of 32.
 */
package com.welmelix.quabevik.tools;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.DirectoryBlock;
import com.quabevik.jni.DownloadBlock;
import com.quabevik.jni.SongBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *	Builds a library from a source directory containing mp3s.
 */
public class LibraryBuilder
{
	public static final int BASE_BLOCK = 65536;

	private File titledir;
	private int totalblocks = 0;
	private boolean reverseBits = false;
	private boolean useWav = false;
	private BlockFactory factory;

	public LibraryBuilder(File root, File titledir, File dest, boolean reverseBits, boolean useWav, boolean debug)
	{
		this.titledir = titledir;
		this.reverseBits = reverseBits;
		this.useWav = useWav;
		factory = new BlockFactory(debug);

		// Placeholder root of the tree; pass3 writes only its descendants, so this block never
		// reaches the file.
		DirectoryBlock topdb = factory.newDirectoryBlock("dummy", null);
		topdb.setLocation(0);

		// Runs first so the title .mp3 files that processDir refers to in titledir have been
		// produced from their .raw or .wav sources.
		convertTitles(titledir);
		processDir(root, topdb, 0);

		pass2(topdb, BASE_BLOCK);
		try
		{
			// A destination without the suffix gets it appended, e.g. "lib" becomes "lib.dat".
			File f = dest.getName().endsWith(".dat") ? dest : new File(dest.getAbsolutePath() + ".dat");
			FileOutputStream stream = new FileOutputStream(f);
			pass3(topdb, stream);

			// pad the output with empty blocks up to a multiple of 32
			int i = 1;
			// The post-increment tests the old count. With 70 blocks it writes 26 blocks, for 70
			// through 95, and stops when it tests 96; a count already divisible by 32 adds none.
			while (totalblocks++ % 32 != 0)
			{
				AudioBlock ab = new AudioBlock();
				ab.setLength(0);
				ab.setDownloaded();
				ab.setDelay((short)0);
				ab.setStartBlock();
				ab.setUpLink(i++);
				ab.stream(stream);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * titledir must be an existing directory. A source is encoded only when its .mp3 sibling is
	 * missing, so reruns skip finished titles; useWav chooses .wav over .raw sources, and encoding
	 * errors are printed without stopping the loop.
	 */
	private void convertTitles(File dir)
	{
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			File src = files[i];
			String name = src.getName();
			File parent = src.getParentFile();

			if (!useWav && name.endsWith(".raw"))
			{
				String mp3Name = name.substring(0, name.length()-4)+".mp3";
				File dest = new File(parent, mp3Name);
				if (!dest.exists())
					try{rawToMp3(src,dest);}catch(IOException e) {e.printStackTrace();}
			}
			else if (useWav && name.endsWith(".wav"))
			{
				String mp3Name = name.substring(0, name.length()-4)+".mp3";
				File dest = new File(parent, mp3Name);
				if (!dest.exists())
					try{wavToMp3(src,dest);}catch(IOException e) {e.printStackTrace();}
			}
		}
	}

	protected int rawToMp3(File src, File dest) throws IOException
	{
		StringBuffer b = new StringBuffer();

		if (reverseBits)
			b.append("lame -r -x -m m -h -b 64 -cbr ");
		else
			b.append("lame -r -m m -h -b 64 -cbr ");
		// Each path is added as one whole argument, so paths with spaces reach the encoder intact;
		// the quoted string built in b is only printed.
		List cmd = new ArrayList(Arrays.asList(b.toString().trim().split(" ")));
		cmd.add(src.getAbsolutePath());
		cmd.add(dest.getAbsolutePath());

		b.append("\"").append(src.getAbsolutePath()).append("\" \"").append(dest.getAbsolutePath()).append("\"");

		System.out.println(b);
		try
		{
			final Process p = Runtime.getRuntime().exec((String[]) cmd.toArray(new String[0]));
			final InputStream out = p.getInputStream();
			final InputStream err = p.getErrorStream();

			// Both output pipes are drained on their own threads so the child process cannot stall
			// on a full pipe, and both threads finish before waitFor reads the exit code.
			Thread t1 = new Thread(new Runnable() { public void run() { TreeUtil.readFullyAsString(out); }});
			Thread t2 = new Thread(new Runnable() { public void run() { TreeUtil.readFullyAsString(err); }});

			t1.start();
			t2.start();

			t1.join();
			t2.join();

			int rc = p.waitFor();

			return rc;
		}
		catch(InterruptedException e)
		{
			return -1;
		}
	}

	protected int wavToMp3(File src, File dest) throws IOException
	{
		StringBuffer b = new StringBuffer();
		b.append("lame -m m -h -b 64 -cbr ");
		List cmd = new ArrayList(Arrays.asList(b.toString().trim().split(" ")));
		cmd.add(src.getAbsolutePath());
		cmd.add(dest.getAbsolutePath());
		b.append("\"").append(src.getAbsolutePath()).append("\" \"").append(dest.getAbsolutePath()).append("\"");

		System.out.println(b);
		try
		{
			final Process p = Runtime.getRuntime().exec((String[]) cmd.toArray(new String[0]));
			final InputStream out = p.getInputStream();
			final InputStream err = p.getErrorStream();

			Thread t1 = new Thread(new Runnable() { public void run() { TreeUtil.readFullyAsString(out); }});
			Thread t2 = new Thread(new Runnable() { public void run() { TreeUtil.readFullyAsString(err); }});

			t1.start();
			t2.start();

			t1.join();
			t2.join();

			int rc = p.waitFor();

			return rc;
		}
		catch(InterruptedException e)
		{
			return -1;
		}
	}
	
	
	
	
	/**
	 * A subfolder becomes a directory block titled by titledir/<folder>.mp3 and is walked beneath
	 * it. Each .mp3 file becomes a title block holding one song block, e.g. "Robin_45.mp3" gives
	 * title "Robin" and delay 45. Other files are skipped.
	 */
	private void processDir(File dir, DownloadBlock parent, int depth)
	{
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];

			if (f.isDirectory())
			{
				DirectoryBlock db = factory.newDirectoryBlock(f.getName(), new File(titledir, f.getName() + ".mp3"));
				totalblocks += db.numberOfAudioBlocks;
				db.setParent(parent);
				processDir(f, db, depth + 1);
			}
			else if (f.getName().endsWith(".mp3"))
			{
				String name = f.getName();
				name = name.substring(0, name.length() - 4);
				String title = getTitle(name);

				DirectoryBlock tb = factory.newDirectoryBlock(title, new File(titledir, title + ".mp3"));
				totalblocks += tb.numberOfAudioBlocks;
				tb.setParent(parent);

				SongBlock sb = factory.newSongBlock(name, f);
				sb.setDelay(getTicks(name));
				totalblocks += sb.numberOfAudioBlocks;
				sb.setParent(tb);
			}
		}
	}

	
	/**
	 * Parses the number after the last underscore, e.g. "Robin_45" gives 45, and otherwise returns
	 * 30; the short cast wraps values above 32767.
	 */
	private short getTicks(String fullname)
	{
		String root = fullname;
		try {
			if (root.lastIndexOf("_") != -1){
				String ticksdelay = root.substring(root.lastIndexOf("_")+1);;
				int ticks = Integer.parseInt(ticksdelay);

				return (short)ticks;
			}
		} catch (NumberFormatException nfe) {
			// no numeric suffix, use the default
		}
		// default delay when the name has no tick suffix
		return 30;
	}

	/**
	 * Numbers all children of a directory consecutively before descending into any subdirectory.
	 * Each number() result is the next free number, and the final one is returned to the caller.
	 */
	private int pass2(DirectoryBlock dirblock, int block)
	{
		DownloadBlock[] dblocks = dirblock.getChildren();
		int i;

		for (i = 0; i < dblocks.length; i++)
		{
			block = dblocks[i].number(block);
		}

		for (i = 0; i < dblocks.length; i++)
		{
			if (dblocks[i] instanceof DirectoryBlock)
			{
				block = pass2((DirectoryBlock)dblocks[i], block);
			}
		}
		return block;
	}

	/**
	 * Writes in pass2's numbering order; the flag given to stream is true only for each
	 * directory's first child.
	 */
	private void pass3(DirectoryBlock dirblock, OutputStream stream) throws IOException
	{
		DownloadBlock[] dblocks = dirblock.getChildren();
		int i;

		for (i = 0; i < dblocks.length; i++)
		{
			dblocks[i].stream(stream, i == 0);
		}

		for (i = 0; i < dblocks.length; i++)
		{
			if (dblocks[i] instanceof DirectoryBlock)
			{
				pass3((DirectoryBlock)dblocks[i], stream);
			}
		}
	}

	/**
	 * Drops a numeric "_n" suffix, e.g. "Blue_Jay_12" becomes "Blue_Jay", while "Blue_Jay" stays
	 * whole because its suffix does not parse.
	 */
	private String getTitle(String fullname)
	{
		String root = fullname;
		try {
			if (root.lastIndexOf("_") != -1){
				String ticksdelay = root.substring(root.lastIndexOf("_")+1);
				int ticks = Integer.parseInt(ticksdelay);
				root = root.substring(0, root.lastIndexOf("_"));
			}
		} catch (NumberFormatException nfe) {
			// no numeric suffix, keep the full name
		}
		
		return root;
	}

}
