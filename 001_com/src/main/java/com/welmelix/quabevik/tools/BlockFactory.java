/*
 * Creates directory and song blocks. With debug true it returns the subclasses that print and play
 * their audio; otherwise it returns the plain com.quabevik.jni classes.
 */
package com.welmelix.quabevik.tools;

import com.quabevik.jni.DirectoryBlock;
import com.quabevik.jni.SongBlock;

import java.io.File;

public class BlockFactory 
{
	boolean debug;
	
	public BlockFactory(boolean debug) {
		this.debug = debug;
	}
	
	public DirectoryBlock newDirectoryBlock(String title, File mp3) {
	    return debug  ?  new DebugDirectoryBlock(title, mp3)
					  :  new DirectoryBlock(title,mp3);
	}
	
	public SongBlock newSongBlock(String title, File mp3) {
	    return debug  ?  new DebugSongBlock(title, mp3)
					  :  new SongBlock(title,mp3);
	}
}
