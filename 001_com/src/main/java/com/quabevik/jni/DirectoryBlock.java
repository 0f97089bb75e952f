package com.quabevik.jni;

import java.io.File;

/**
 * Directory block represents a directory or title entry of a download.
 */
public class DirectoryBlock extends DownloadBlock {

	public DirectoryBlock(String name,File source) {
		super(name,source);
		delay = 7;
		// One block per 2016 bytes plus one, e.g. 5000 bytes gives 3; no source gives 0.
		numberOfAudioBlocks = source==null?0:(int)(source.length()/2016L + 1);
		if (source != null && source.getName().toLowerCase().endsWith("recording.mp3"))
			specialFolder = true;
	}
}
