/*
 * Decodes a 128-bit register image, held in a byte array, into named integer and flag fields. Each
 * field is read once in the constructor from a fixed bit range and then exposed through plain
 * getters. Bit n lives in byte n/8 at position n%8, counted from the least significant end, so bit
 * 127 is the top bit of byte 15 and byte 0 holds bits 0 to 7. toString turns the decoded fields
 * into a one-line summary with derived byte sizes, and main logs one such summary for a fixed
 * sample array.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

public class MMCCSD {
	
	private int structure, version, taac, nsac, tranSpeed, ccc, readBlLen;
	private boolean 
		readBlPartial, 
		writeBlkMisalign, 
		readBlkMisalign, 
		dsrImp;
	private int 
		cSize, 
		rCurrMin, 
		rCurrMax, 
		wCurrMin, 
		wCurrMax, 
		cSizeMult, 
		eraseSecSize, 
		eraseGrpSize, 
		wpGrpSize;
	private boolean 
		wpGrpEnable;
	private int 
		defECC, 
		r2wFactor, 
		writeBlLen;
	private boolean 
		writeBlPartial;
	
	/**
	 * Kept by reference, not copied, but every field is decoded in the constructor, so later
	 * writes to the caller's array change neither the getters nor toString.
	 */
	private byte[] buffer;
	
	/**
	 * Needs at least 16 bytes, because the highest bit read, 127, is in byte 15; a shorter array
	 * throws ArrayIndexOutOfBoundsException. Ranges are given high bit first and include both
	 * ends, and bits 75-74 and 20-0 are not read.
	 */
	public MMCCSD (byte[] CSD) {
		buffer = CSD;
		structure = getInt(127,126);
		version = getInt(125,122);
		taac = getInt(119,112);
		nsac = getInt(111,104);
		tranSpeed = getInt(103,96);
		ccc = getInt(95,84);
		readBlLen = getInt(83,80);
		readBlPartial = getBoolean(79);
		writeBlkMisalign = getBoolean(78);
		readBlkMisalign = getBoolean(77);
		dsrImp = getBoolean(76);
		// This 12-bit value spans bytes 9, 8 and 7, which getInt joins without extra work because
		// it reads one bit at a time.
		cSize = getInt(73,62);
		rCurrMin = getInt(61,59);
		rCurrMax = getInt(58,56);
		wCurrMin = getInt(55,53);
		wCurrMax = getInt(52,50);
		cSizeMult = getInt(49,47);
		eraseSecSize = getInt(46,42);
		eraseGrpSize = getInt(41,37);
		wpGrpSize = getInt(36,32);
		wpGrpEnable = getBoolean(31);
		defECC = getInt(30,29);
		r2wFactor = getInt(28,26);
		writeBlLen = getInt(25,22);
		writeBlPartial = getBoolean(21);
	}

	public int getStructure() {
		return structure;
	}
	public int getVersion() {
		return version;
	}
	public int getTaac() {
		return taac;
	}
	public int getNsac() {
		return nsac;
	}
	public int getTranSpeed() {
		return tranSpeed;
	}
	public int getCcc() {
		return ccc;
	}
	public int getReadBlLen() {
		return readBlLen;
	}
	public boolean isReadBlPartial() {
		return readBlPartial;
	}
	public boolean isWriteBlkMisalign() {
		return writeBlkMisalign;
	}
	public boolean isReadBlkMisalign() {
		return readBlkMisalign;
	}
	public boolean isDsrImp() {
		return dsrImp;
	}
	public int getcSize() {
		return cSize;
	}
	public int getrCurrMin() {
		return rCurrMin;
	}
	public int getrCurrMax() {
		return rCurrMax;
	}
	public int getwCurrMin() {
		return wCurrMin;
	}
	public int getwCurrMax() {
		return wCurrMax;
	}
	public int getcSizeMult() {
		return cSizeMult;
	}
	public int getEraseSecSize() {
		return eraseSecSize;
	}
	public int getEraseGrpSize() {
		return eraseGrpSize;
	}
	public int getWpGrpSize() {
		return wpGrpSize;
	}
	public boolean isWpGrpEnable() {
		return wpGrpEnable;
	}
	public int getDefECC() {
		return defECC;
	}
	public int getR2wFactor() {
		return r2wFactor;
	}
	public int getWriteBlLen() {
		return writeBlLen;
	}
	public boolean isWriteBlPartial() {
		return writeBlPartial;
	}
	/**
	 * The byte is sign-extended to int, but a shift of at most 7 followed by masking with 1 still
	 * yields only the wanted bit; for example, bit 126 reads byte 15, shifts it right by 6 and
	 * keeps the low bit.
	 */
	private int getBit (int bit) {
		int whichByte = bit / 8;
		int whichBit = bit % 8;
		int theByte = buffer[whichByte];
		if (whichBit > 0)
			theByte = theByte >> whichBit;
		return (theByte & 0x1);
	}
	private boolean getBoolean (int bit) {
		return getBit(bit) == 0x1;
	}
	/**
	 * Builds the value most significant bit first, from startbit down to endbit inclusive,
	 * shifting left before each new bit. Example: getInt(127,126) with byte 15 equal to 0x40 reads
	 * bit 127 = 0, then bit 126 = 1, giving 1. A startbit below endbit gives 0.
	 */
	private int getInt (int startbit, int endbit) {
		int theInt = 0x0;
		for (int i=startbit;i>=endbit;i--) {
			theInt <<= 1;
			theInt |= getBit(i);
		}
		return theInt;
	}
	
	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer();
		// Unknown codes print "unk " with a trailing space, so the separator appended after it
		// produces two spaces.
		switch (getStructure()) {
			case 0x0: sb.append("v1.0"); break;
			case 0x1: sb.append("v1.1"); break;
			case 0x2: sb.append("v1.2"); break;
			default: sb.append("unk "); break;
		}
		sb.append(' ');
		switch (getVersion()) {
			case 0x0: sb.append("v1.1/2"); break;
			case 0x1: sb.append("v1.4"); break;
			case 0x2: sb.append("v2.0/2"); break;
			case 0x3: sb.append("v3.1"); break;
			default: sb.append("unk "); break;
		}
		sb.append(" read=");
			// Block lengths are stored as powers of two, so a field value of 9 prints 512.
			sb.append(1 << getReadBlLen());
			sb.append(' ');
			sb.append(isReadBlPartial());
			sb.append(' ');
			sb.append(isReadBlkMisalign());
		int blkSize = 1 << getWriteBlLen();
		// Capacity is (cSize+1) times 2^(cSizeMult+2) blocks, times the write block size. For
		// example, cSize 1, cSizeMult 0 and writeBlLen 9 give 2*4*512 = 4096 bytes. The write
		// block length is used here, not the read one.
		int numblocks = (getcSize() + 1) * (1 << (getcSizeMult() + 2));
		sb.append(" size=");
			sb.append(numblocks * blkSize);
			sb.append(" write=");
			sb.append(blkSize);
			sb.append(' ');
			sb.append(isWriteBlPartial());
			sb.append(' ');
			sb.append(isWriteBlkMisalign());
		sb.append(" esect=");
			// Erase sector and group sizes are stored minus one. The sector is counted in write
			// blocks and the group in sectors, so a group of 2 sectors of 4 blocks of 512 bytes
			// prints 4096.
			int esect = getEraseSecSize() + 1;
			sb.append(esect);
			sb.append("=");
			sb.append(esect * blkSize);
		sb.append(" egrp=");
			int egrp = getEraseGrpSize() + 1;
			sb.append(egrp);
			sb.append("=");
			sb.append(egrp * esect * blkSize);
		sb.append(" speeds=");
			// Timing and current fields are printed as raw codes, not converted to units.
			sb.append(getTaac());
			sb.append(":");
			sb.append(getNsac());
			sb.append(":");
			sb.append(getTranSpeed());
		sb.append(" currents=");
			sb.append(getrCurrMin());
			sb.append(":");
			sb.append(getrCurrMax());
			sb.append(":");
			sb.append(getwCurrMin());
			sb.append(":");
			sb.append(getwCurrMax());
		return sb.toString();
	}
	/**
	 * Decodes a fixed sample array and logs its summary through Resources.log.
	 */
	public static void main (String[] args) {
		MMCCSD csd = new MMCCSD(new byte[] {0x00,0x00,0x40,(byte)0x8a,(byte)0xe1,0x01,(byte)0xda,(byte)0xf6,(byte)0xe9,(byte)0x81,(byte)0xf9,0x0f,0x2a,0x01,0x0e,0x48});
		Resources.log(csd.toString());
	}
}
