/*
 * Builds a fixed 27-byte command buffer from a command type, a sequence number, a transfer length
 * and an address, storing each multi-byte value most significant byte first. Callers read the
 * public buffer directly, and setRTC can overwrite the address area with clock bytes.
 */
package com.quabevik.jni;

public class Msg8070i {
	
	public byte[] buffer = new byte[27];
	
	public static final int RESET = 0xda;
	public static final int READ = 0x28;
	public static final int ERASE = 0x29;
	public static final int WRITE = 0x2a;
	public static final int DOWNLOAD = 0xfa;
	public static final int SETRTC = 0xea;
	public static final int WRITEPRIV = 0xba;
	public static final int CLEAR = 0xca;
	public static final int READSTATE = 0x38;
	public static final int NOP = 0x39;

	public Msg8070i (int type, int seq, int length, int address) {
		// Bytes 12, 13, 16 and 21 to 26 are not set afterwards, so they stay zero.
		for (int i=12;i<27;i++) {
			buffer[i] = 0;
		}
		buffer[0] = 0x55; 
		buffer[1] = 0x53; 
		buffer[2] = 0x42; 
		buffer[3] = 0x43;
		// Example: seq 0x01020304 fills bytes 4 to 7 with 01 02 03 04.
		buffer[4] = (byte)(seq>>24);
		buffer[5] = (byte)(seq>>16);
		buffer[6] = (byte)(seq>>8);
		buffer[7] = (byte)(seq>>0);
		buffer[8] = (byte)(length>>24);
		buffer[9] = (byte)(length>>16);
		buffer[10] = (byte)(length>>8);
		buffer[11] = (byte)(length>>0);
		buffer[14] = 12;
		// Type codes above 0x7f, such as RESET 0xda, become negative bytes but keep the same bit
		// pattern.
		buffer[15] = (byte) type;
		buffer[17] = (byte) (address >>  24);
		buffer[18] = (byte) (address >>  16);
		buffer[19] = (byte) (address >>  8);
		buffer[20] = (byte) (address >>  0);				
	}

	/**
	 * Writes at offset 17, so it replaces the address bytes set by the constructor.
	 */
	public void setRTC(RTCClock rtc) {
		rtc.copyBuffer(buffer,17);
	}
	
}
