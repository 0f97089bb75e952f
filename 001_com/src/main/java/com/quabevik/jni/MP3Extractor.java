/*
 * Walks MPEG-style audio frames stored across a sequence of AudioBlocks, treating the blocks as
 * one byte stream addressed by a shared pointer. The constructor totals the block lengths, then
 * scans for the first offset where two frame headers sit back to back. It trims the usable length
 * and, for one header version, skips four frames. getAudio then hands out one frame per call,
 * sizing each from the header at the pointer through frameLength, until the pointer reaches the
 * trimmed length.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.ByteArrayOutputStream;

public class MP3Extractor {

	/**
	 * Both tables are indexed by the 4-bit bitrate field. Zero entries mark values that
	 * frameLength rejects, so the second table accepts only index 2.
	 */
	private static int[] v1l3 = new int[] {0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0};
	private static int[] v2l23 = new int[] {0,0,16,0,0,0,0,0,0,0,0,0,0,0,0,0};
	
	private AudioBlock[] blocks;
	/**
	 * Starts as the sum of the block lengths and is then cut by 23 first-frame lengths; getAudio
	 * stops once the pointer reaches it.
	 */
	private int length;
	private int pointer = 0;
	private int[] lengths;
	private int firstFrameLength;
	
	private ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
	
	MP3Extractor (AudioBlock[] blocks) {
		this.blocks = blocks;
		length = 0;
		lengths = new int[blocks.length];
		for (int i=0;i<blocks.length;i++) {
			length += (lengths[i] = blocks[i].getLength());
		}
		Resources.log("audio length is "+ length);
		findFrame();
		firstFrameLength = frameLength();
		Resources.log(firstFrameLength +" "+pointer);
		// Both branches trim the same tail; only version 2 also moves the pointer past four
		// frames, each of which skipFrame checks.
		if (getV() == 2) { // remove first 4 frames!
			skipStart(4);
			length -= (23*firstFrameLength);
		}
		else {
			length -= (23*firstFrameLength);
		}
		// Too little audio left after trimming is reported as a NullPointerException.
		if (length <=0)
			throw new NullPointerException("too short");
	}
	
	public int getLength () {
		return length;
	}
	
	/**
	 * Maps a stream offset to a block by subtracting block lengths in turn. For example, with
	 * blocks of 100 and 50 bytes, offset 120 reads byte 20 of the second block. Offsets past the
	 * last block throw ArrayIndexOutOfBoundsException.
	 */
	private byte audioByte (int offset) {
		int block = 0;
		
		while (offset >= blocks[block].getLength()){
			offset -= blocks[block++].getLength();
		}
		
		return blocks[block].getAudioByte(offset);
	}
	
	public byte[] getAudio () {
		baos.reset();
		// The frame length is read from the header at the pointer, so the pointer must stay on a
		// frame boundary; once it reaches length, an empty array is returned.
		if (pointer < length) {
			int fl = frameLength();
			for (int i=0;i<fl;i++) {
				baos.write(audioByte(pointer + i));
			}
			pointer += fl;
		}
		return baos.toByteArray();
	}
	
	/**
	 * Accepts a position only when another header follows exactly one frame length later, which
	 * filters out stray sync-like bytes. Exceptions from bad header fields are logged, and the
	 * scan moves on one byte.
	 */
	private void findFrame () {
		while (pointer < length-1000) {
			if (isFrame(pointer)) {
				try {
					int fl = frameLength();
					if (isFrame(pointer + fl)) {
						return;
					}
				}
				catch (Exception e){
					Resources.log("mini-ouch");
				}
			}
			pointer++;
		}
		throw new ArrayIndexOutOfBoundsException("ouch2");
	}
	
	/**
	 * Requires an all-ones first byte, a high nibble of 0xf in the second byte and exactly 196 in
	 * the fourth byte.
	 */
	private boolean isFrame (int p) {
		return (audioByte(p) & 0xff) == 0xff 
			&& (audioByte(p+1) & 0xf0) == 0xf0 
			&& (audioByte(p+3)&0xff) == 196;
	}
	
	private void skipFrame () {
		if (!isFrame(pointer))
			throw new IllegalStateException("ouch");
		pointer += frameLength();
	}

	private void skipStart (int count) {
		for (int i=0;i<count;i++) 
			skipFrame();
	}

	private int getV () {
		byte b1 = audioByte(pointer+1);
		// Bits 4-3 of the second header byte: 2 maps to version 2, 3 maps to version 1, and any
		// other value throws.
		switch ((b1 >> 3) & 0x3) {
			case 2: return 2;
			case 3: return 1;
			default: throw new IllegalArgumentException("bad v");
		}
	}
	
	private int frameLength () {
		byte b1 = audioByte(pointer+1);
		byte b2 = audioByte(pointer+2);
		int v = getV();
		switch ((b1 >> 1) & 0x3) {
			case 1: // Layer III
				int l = 3;
				// The bitrate index is the top nibble of the third byte. Example: version 1 with
				// index 9 gives 128 * 3.2653... = 417.96, truncated to 417, plus 1 if the padding
				// bit 0x02 is set.
				int bri = (b2 >> 4) & 0xf;
				int size = 0;
				if (v == 1 && l == 3) 
					size = (int)(v1l3[bri]*3.2653061224489797);
				else if (v == 2 && l == 3) 
					size = (int)(v2l23[bri]*3.2653061224489797);
				if (size == 0)
					throw new IllegalArgumentException("bad br");
				boolean pad = (b2 & 0x02) != 0;
				if (pad)
					size++;
				return size;
			default: throw new IllegalArgumentException("bad l");
		}
	}

}
