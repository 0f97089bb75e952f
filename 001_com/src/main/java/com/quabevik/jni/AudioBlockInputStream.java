package com.quabevik.jni;

import java.io.InputStream;

/**
 * The audio of a run of blocks read as one stream.
 */
public class AudioBlockInputStream extends InputStream
{
	private AudioBlock[] blocks;
	private int block = 0;
	private int pointer = 0;

	public AudioBlockInputStream(AudioBlock[] blocks)
	{
		this.blocks = blocks;
	}

	public int read()
	{
		// Skips blocks whose audio is used up, and blocks with no audio at all.
		while (block < blocks.length && pointer >= blocks[block].getLength())
		{
			block++;
			pointer = 0;
		}
		if (block >= blocks.length)
			return -1;
		// Masked to 0-255 so a data byte is never taken for the end of the stream at -1.
		return blocks[block].getAudioByte(pointer++) & 0xff;
	}
}
