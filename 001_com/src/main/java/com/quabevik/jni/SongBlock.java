/*
 * Describes a song file to download, with a fixed delay and an audio block count derived from the
 * file size.
 */
package com.quabevik.jni;

import java.io.File;

public class SongBlock extends DownloadBlock
{

	public SongBlock(String name, File source)
	{
		super(name, source);
		delay = 30;
		// 2016 bytes per audio block, plus one, so 4032 bytes gives 3.
		numberOfAudioBlocks = (int)((source.length() / 2016) + 1);
	}

}
