package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This builds a download file from a directory structure.
 * It assumes a full download where blocks are allocated sequentially as things
 * are streamed, so each block gets a sequential number.  This is done by a
 * depth first walk through the directories because that's the order of the
 * file we're going to create.
 */
public class DownloadBuilder {

	private File titledir;
	private PrintWriter htmlfile;

	private static String prefix = "                   ";
	private int totalblocks=0;

	public DownloadBuilder()
	{
		// first pass - from structure directory create output blocks
		// for directories and song files but without numbers, stream lengths
		try
		{
			htmlfile = new PrintWriter(new FileWriter("\\temp\\costa.html"));
			htmlfile.println("<html>");
		}
		catch (IOException e)
		{
			Resources.logStackTrace(e);
		}

		File root = new File("\\remembird\\costa\\structure");
		titledir = new File("\\remembird\\costa\\titles");
		DirectoryBlock topdb = new DirectoryBlock("dummy",null);
		topdb.setLocation(0);
		// topdb itself is never streamed; only its descendants are.
		processDir(root,topdb,0);

		// second pass - calculate block numbers
		pass2(topdb,0x10000);

		try
		{
			// pass 3 - stream the blocks
			FileOutputStream stream = new FileOutputStream("\\temp\\costa.dat");
			pass3(topdb,stream);

			// pad with empty blocks to get to 32 block boundary
			int i = 1;
			// Post-increment: from 30, two dummy blocks are written and the loop stops at 32; an
			// exact multiple of 32 writes none. totalblocks ends one past the count.
			while (totalblocks++ % 32 != 0)
			{
				AudioBlock ab = new AudioBlock();
				Resources.log("streaming dummy "+i);
				ab.setLength(0);
				ab.setDownloaded();
				ab.setDelay((short)0);
				ab.setStartBlock();
				// Each dummy gets a distinct up link 1, 2, 3 and so on.
				ab.setUpLink(i++);
				ab.stream(stream);
			}

			htmlfile.println("</html>");
			htmlfile.close();

		}
		catch (IOException e)
		{
			Resources.logStackTrace(e);
		}
    }


	private void processDir(File dir, DownloadBlock parent, int depth)
	{
		// Entries are taken in whatever order listFiles returns, and that order fixes the block
		// layout.
		File[] files = dir.listFiles();
		for (int i=0;i<files.length;i++)
		{
			File f = files[i];
			if (f.isDirectory())
			{
				htmlfile.println("<b><pre>"+prefix.substring(0,depth*2)+f.getName()+"</pre></b>");
				DirectoryBlock db = new DirectoryBlock(f.getName(),new File(titledir,f.getName()+".mp3"));
				// Counts are summed here only for the padding at the end.
				totalblocks += db.numberOfAudioBlocks;
				db.setParent(parent);
				processDir(f,db,depth+1);
			}
			else if (f.getName().endsWith(".mp3"))
			{
				String name = f.getName();
				name = name.substring(0,name.length()-4);
				htmlfile.println("<pre>"+prefix.substring(0,depth*2)+name+"</pre>");
				// Each song gets a title entry from titledir with the song as its only child.
				DirectoryBlock tb = new DirectoryBlock(name,new File(titledir,name+".mp3"));
				totalblocks += tb.numberOfAudioBlocks;
				tb.setParent(parent);
				SongBlock sb = new SongBlock(name,f);
				totalblocks += sb.numberOfAudioBlocks;
				sb.setParent(tb);
			}
		}
	}


	/**
	 * walk through the tree again and assign location of each block beginning with the parameter block number
	 */
	private int pass2(DirectoryBlock dirblock,int block)
	{
		// All children of a level are numbered before any subtree, the same order pass3 streams
		// them in, so numbering follows the order blocks are written.
		DownloadBlock[] dblocks = dirblock.getChildren();
		int i;
		for (i=0;i<dblocks.length;i++) {
			block = dblocks[i].number(block);
		}

		for (i=0;i<dblocks.length;i++) {
			if (dblocks[i] instanceof DirectoryBlock) {
				block = pass2((DirectoryBlock)dblocks[i],block);
			}
		}
		return block;
	}


	/**
	 * walk through the tree again and stream each block
	 */
	private void pass3(DirectoryBlock dirblock,OutputStream stream) throws IOException
	{
		DownloadBlock[] dblocks = dirblock.getChildren();
		int i;
		for (i=0;i<dblocks.length;i++) {
			// Only the first child of each level gets an up link to the parent.
			dblocks[i].stream(stream,i==0);
		}

		for (i=0;i<dblocks.length;i++) {
			if (dblocks[i] instanceof DirectoryBlock) {
				pass3((DirectoryBlock)dblocks[i],stream);
			}
		}
	}


    public static void main(String[] args)
    {
        new DownloadBuilder();
    }


}
