package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Converts the hex file in args[0] into a 16384-byte binary written to args[1]. Bytes not named by
 * any record stay 0xff.
 */
public class Hex2Bin {

	public Hex2Bin() {
	}
	
	public static void main(String[] args) {
		try {
			File hexfile = new File(args[0]);
	        int i;
			byte[] memory = new byte[16384];
		    for(i=0; i<memory.length; ++i) {
		        memory[i] = (byte)0xff;
		    }
			BufferedReader r = null;
			r = new BufferedReader(new FileReader(hexfile));
            String line;
			while((line = r.readLine()) != null) {
				// each line is like ":llaaaattdddddddddddcc" where ll is the length
				// of data, aaaa is the address, "tt" 00 means data, 01 means end of data
				// cc is the checksum
				int length = Integer.parseInt(line.substring(1, 3), 16);
				int address = Integer.parseInt(line.substring(3, 7), 16);
	            int type = Integer.parseInt(line.substring(7, 9), 16);
	            // A type 01 record ends parsing, and any lines after it are ignored.
	            if(type == 1) {
	            	break;
	            }
	            if(type != 0) {
	                throw new IOException("bad type");
	            }
	            int check = length + type + address + (address >> 8);
				for (i = 0; i < length; ++i) {
					int b = Integer.parseInt(line.substring(9+2*i, 11+2*i), 16);
					check += b;
					memory[address + i] = (byte)b;
				}
				check += Integer.parseInt(line.substring(9+2*length, 11+2*length), 16);
				// A bad record aborts before the output file is created.
				if((check & 0xff) != 0) {
		            throw new IOException("bad checksum");
				}
			}
			r.close();
			// write memory image into args[1]
			FileOutputStream fos = new FileOutputStream(args[1]);
			fos.write(memory);
			fos.close();
		} catch(Exception e) {
    		Resources.logStackTrace(e);
		}
		
	}

}
