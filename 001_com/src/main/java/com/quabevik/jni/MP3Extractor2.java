/*
 * Splits audio spread over AudioBlocks into frames with the JLayer Bitstream decoder, reading the
 * data twice. The first pass counts frames and records the duration of the last frame read. It
 * then drops enough frames from the end to cover tailTrimMillis and decides how many leading
 * frames to skip. A fresh Bitstream over a fresh stream replays the data from the start, the
 * skipped frames are consumed through getAudio, and callers receive each later frame as raw bytes
 * until the trimmed count is reached.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public class MP3Extractor2 {

	private AudioBlock[] blocks;
	private Bitstream bitstream;
	private int frames, frame;
	private int skip;
	private boolean skipStartBlocks=true;
	private int tailTrimMillis=1000;
	
	MP3Extractor2 (AudioBlock[] blocks) {
		this(blocks, true, 1000);
	}
	
	MP3Extractor2(AudioBlock[] blocks, boolean skipStartBlocks, int tailTrimMillis) {
		super();
		this.blocks = blocks;
		this.skipStartBlocks = skipStartBlocks;
		this.tailTrimMillis = tailTrimMillis;
		frames = 0;
    	frame=0;
		skip=0;
		// Stays 10 when no frame is read, so an empty stream loses 100 frames under a 1000 ms trim
		// and then fails the length check below.
		float msperframe=10;
		bitstream = new Bitstream(new AudioByteInputStream());
		for (;;) {
			Header h = null;
			try {
				h = bitstream.readFrame();
			} catch (BitstreamException e) {
				Resources.logStackTrace(e);
			}
			if (h==null) 
				break;
			frames++;
			msperframe = h.ms_per_frame();
			bitstream.closeFrame();
		}
		Resources.log("MP3Extractor2:  Should skip start blocks = "+skipStartBlocks);
		Resources.log("MP3Extractor2:  Tail trim millis = "+tailTrimMillis);
		Resources.log("MP3Extractor2:  Number of frames="+frames);
		Resources.log("MP3Extractor2:  Millis per frame="+msperframe);
		// Example: 1000 ms over 26.12 ms frames removes 38 frames, because the quotient is
		// truncated.
		frames -= (int) (tailTrimMillis / msperframe);

		// Start frames are only skipped for blocks that are not high quality.
		
		if (!blocks[0].isHighQual() && skipStartBlocks)
			skip=2;
		Resources.log("MP3Extractor2:  Adjusted number of frames="+frames);
		Resources.log("MP3Extractor2:  Skipping "+skip+" frames");
		
		if (frames<=skip)
			throw new NullPointerException("Audio too short");
		// The counting pass used up the first stream, so a new stream restarts at block 0 for the
		// frames actually returned.
		bitstream = new Bitstream(new AudioByteInputStream());
		while (skip-->0) {
			getAudio();
		}
	}

	public byte[] getAudio() {
		// The counter also counts the frames consumed by the constructor's skip, so those use up
		// part of the trimmed total.
		if (frame++ > frames) 
			return null;
		Header h=null;
		try {
			h = bitstream.readFrame();
		} catch (BitstreamException e) {
			Resources.logStackTrace(e);
			return null;
		}
		if (h==null) 
			return null;
		int header = h.getSyncHeader();
		int size = h.framesize;
		// This local array shadows the frame counter field. The four sync-header bytes go first,
		// most significant byte first, followed by framesize bytes pulled from the frame that
		// JLayer has buffered.
		byte[] frame = new byte[size + 4];
		frame[0] = (byte) (header >> 24);
		frame[1] = (byte) (header >> 16);
		frame[2] = (byte) (header >> 8);
		frame[3] = (byte) (header >> 0);
		for (int i=0;i<size;i++) {
			int x = bitstream.readBits(8);
			frame[i+4] = (byte) x;
		}
		bitstream.closeFrame();
		return frame;
	}

	/**
	 * Joins all blocks into one byte stream, copying each block whole into a new array when the
	 * previous one is used up and returning -1 after the last. As an inner class it shares blocks
	 * with the outer instance, and each new instance starts again at block 0.
	 */
	private class AudioByteInputStream extends InputStream {

		private byte[] buffer;
		private int pointer;
		private int block = 0;
		
		@Override
		public int read () throws IOException {
			if (buffer == null) {
				if (block >= blocks.length) 
					return -1;
				int blen = blocks[block].getLength();
				buffer = new byte[blen]; 
				blocks[block++].copyAudio(buffer);
				pointer = 0;
			}
			int ret = buffer[pointer++];
			if (pointer >= buffer.length)
				buffer = null;
			// Masks the value to 0-255, so a data byte of 0xff is not confused with the
			// end-of-stream value -1.
			return ret & 0xff;
		}
	}

}
