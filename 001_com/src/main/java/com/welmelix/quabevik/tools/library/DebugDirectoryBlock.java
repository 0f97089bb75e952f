/*
 * Writes a directory node's audio to a stream as successive AudioBlocks read from its source file.
 * The first block is marked as the start block and can be linked up to the parent, and every block
 * links down to the first child. Level 1 or more logs the node and each block; above 1 the blocks
 * are also played back.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.DirectoryBlock;
import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javazoom.jl.player.Player;

public class DebugDirectoryBlock extends DirectoryBlock
{
	int level;

	public DebugDirectoryBlock(String name, File mp3, int level)
	{
		super(name, mp3);
		this.level = level;
	}

	public void stream(OutputStream stream, boolean setParent) throws IOException
	{
		if (level > 0) Resources.log(location + ": DIRECTORY " + name + " parent=" + (parent != null ? parent.getName() : "none"));
		FileInputStream is = new FileInputStream(source);
		// Blocks are collected here only so the playback step below can replay them.
		AudioBlock[] blocks = new AudioBlock[numberOfAudioBlocks];
		for (int i = 0; i < numberOfAudioBlocks; i++)
			{
				AudioBlock ab = new AudioBlock();
				int len = ab.readAudio(is);
				ab.setLength(len);
				ab.setDownloaded();
				ab.setDelay(delay);
				if (i == 0)
					{
						ab.setStartBlock();
						// When setParent is true the parent must be non-null, since its location
						// becomes the up link.
						if (setParent) ab.setUpLink(parent.getLocation());
					}
				// A special folder gets down link -1, and a node with no children gets no down
				// link at all.
				if (specialFolder) ab.setDownLink(-1);
				else if (children.size() > 0) ab.setDownLink(getChildren()[0].getLocation());
				if (level > 0) Resources.log(ab.toString());
				blocks[i] = ab;
				ab.stream(stream);
			}
		is.close();
		if (level > 1)
			{
				try
					{
						Player player = new Player(new AudioBlockInputStream(blocks));
						player.play();
						// The 500 ms pause follows playback before the method returns; any failure
						// here is only logged.
						Thread.currentThread().sleep(500);
					}
				catch (Exception e)
					{
						Resources.logStackTrace(e);
					}
			}
	}
}
