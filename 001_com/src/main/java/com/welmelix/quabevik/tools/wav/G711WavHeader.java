/*
 * Describes mono 8 kHz 8-bit G.711 audio, with the tag set to the mu-law or A-law constant, and
 * writes its header, fmt, fact, Eyre and data chunks in that order.
 */
package com.welmelix.quabevik.tools.wav;

import java.io.IOException;
import java.io.OutputStream;

public class G711WavHeader extends WavHeader {
	public static final short WAVE_FORMAT_ULAW = 0x7;
	public static final short WAVE_FORMAT_ALAW = 0x8;
	
	/**
	 * There is one byte per sample, so length serves as both the byte count and the sample count.
	 */
	public G711WavHeader(short format, int length) {
		tag = format; 
		channels = 1;
		sampleRate = 8000;
		bitsPerSample = 8;
		blockAlign = 1;
		this.length = length;
		this.samples = length;
	}
	
	@Override
	public void write(OutputStream os) {
		try {
			writeHeader(os);
			writeFormat(os);
			writeFact(os);
			writeEyre(os);
			writeData(os);
		}
		catch (IOException e) {}
	}
	
	@Override
	public int getOverallLength() {
		return LENGTH_HEADER + LENGTH_FMT + LENGTH_FACT + LENGTH_DATA + length + getEyreLength();
	} 
}
