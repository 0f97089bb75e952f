/*
 * Base for loaders that turn an input stream into one memory block of getBlockSize() bytes;
 * subclasses supply the size and the download step, and can call either helper. Both helpers
 * prefill the block with 0xff, so bytes the input never sets keep that value, and both return null
 * on an I/O error.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Downloader {
	
	protected DownloadListener listener;
	
	public Downloader(DownloadListener listener) {
		this.listener = listener;
	}
	
	protected abstract int getBlockSize();
	
	public abstract void download(InputStream is);
	
	protected byte[] getMemoryBlock(InputStream is) {
		return getMemoryBlockFromBin(is);
	}

	protected byte[] getMemoryBlockFromBin(InputStream is) {
		try {
			byte[] memory = new byte[this.getBlockSize()];
			for (int i = 0; i < memory.length; ++i) {
				memory[i] = (byte)0xff;
			}
			// Reads into the block from offset p until read returns 0 or -1. Once p reaches the
			// block size the requested length is 0, so read returns 0, the loop stops and any
			// further input is left unread.
			int p = 0;
			int n = memory.length;
			int count = is.read(memory, p, n);
			while(count > 0) {
				p += count;
				count = is.read(memory, p, n - p);
			}
			
			return memory;
		} catch(IOException e) {
			return null;
		}
	}

	protected byte[] getMemoryBlockFromHex(InputStream is) {
		try {
			byte[] memory = new byte[this.getBlockSize()];
			for (int i = 0; i < memory.length; ++i) {
				memory[i] = (byte)0xff;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int type = 0;
			for(String line = r.readLine(); line != null; line = r.readLine()) {
				// each line is like ":llaaaattdddddddddddcc" where ll is the length
				// of data, aaaa is the address, "tt" 00 means data, 01 means end of data
				// cc is the checksum
				int length = Integer.parseInt(line.substring(1, 3), 16);
				int address = Integer.parseInt(line.substring(3, 7), 16);
	            type = Integer.parseInt(line.substring(7, 9), 16);
				if(type == 1) {
					return memory;	// end of data
				}
				if(type != 0) {
					Resources.log("Bad type");
					return null;
				}
	            // Adds length, type and both address bytes. For address 0x1234, 0x1234 + 0x12 =
	            // 0x1246, whose low byte 0x46 equals 0x34 + 0x12. Adding the record's own checksum
	            // byte must leave the low byte zero.
	            int check = length + type + address + (address >> 8);
				for (int i = 0; i < length; ++i) {
					int b = Integer.parseInt(line.substring(9+2*i, 11+2*i), 16);
					check += b;
					memory[address + i] = (byte)b;
				}
				check += Integer.parseInt(line.substring(9+2*length, 11+2*length), 16);
				if((check & 0xff) != 0) {
					Resources.log("Check sum error");
					return null;
				}
			}
			
			return memory;
		} catch(IOException e) {
			Resources.logStackTrace(e);
			return null;
		}
	}

}
