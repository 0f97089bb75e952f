/*
 * Describes mono 44.1 kHz 16-bit PCM audio and writes its header, fmt and data chunks, with no
 * fact chunk.
 */
package com.welmelix.quabevik.tools.wav;

import java.io.IOException;
import java.io.OutputStream;

public class PCM16WavHeader extends WavHeader {
	
	public PCM16WavHeader(int samples) {
		tag = 1; 
		channels = 1;
		sampleRate = 44100;
		bitsPerSample = 16;
		blockAlign = 2;
		// There are two bytes per sample, so 1000 samples give a data length of 2000 bytes.
		length = samples * 2;
		this.samples = samples;
	}
	
	@Override
	public void write(OutputStream os) {
		try {
			writeHeader(os);
			writeFormat(os);
			writeData(os);
		}
		catch (IOException e) {}
	}
	
	@Override
	public int getOverallLength() {
		return LENGTH_HEADER + LENGTH_FMT + LENGTH_DATA + length;
	} 
}
