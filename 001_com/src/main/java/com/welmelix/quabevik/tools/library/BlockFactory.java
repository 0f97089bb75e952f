/*
 * Creates directory and song blocks: a level above zero (DEBUG or PLAY) gives the Debug variants,
 * which also get the level, and NORMAL gives the plain blocks.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.DirectoryBlock;
import com.quabevik.jni.SongBlock;

import java.io.File;

public class BlockFactory
{
	public final static int NORMAL = 0;
	public final static int DEBUG = 1;
	public final static int PLAY = 2;
	
	protected int level;
	
	public BlockFactory(int level)
	{
		this.level = level;
	}
	
	public DirectoryBlock newDirectoryBlock(String title, File mp3)
  {
	  return level > 0 ? new DebugDirectoryBlock(title, mp3, level) : new DirectoryBlock(title, mp3);
  }
	
	public SongBlock newSongBlock(String title, File mp3)
  {
	  return level > 0 ? new DebugSongBlock(title, mp3, level) : new SongBlock(title, mp3);
  }
}
