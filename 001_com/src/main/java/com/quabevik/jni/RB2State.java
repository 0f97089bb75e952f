/*
 * Wraps the device's state block as a byte buffer and maps each setting onto a fixed byte offset,
 * with typed getters and setters built on the inherited getUINT8/16/32 and flag helpers. The
 * offsets are chained so each field starts right after the previous one, giving a 197-byte state
 * (STATE_SIZE) that setChecksum sums over. Callers read a state, change fields such as recording
 * controls, file locations or command bits, then call write, which stamps the written-by-app bit
 * and the checksum before the buffer goes to the file. getLog renders the decoded values as HTML
 * lines for error reports.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles the interpretation of the Quabevik2 State.
 */
public class RB2State extends State {
	
	/**
	 * Offsets are chained: each constant is the previous offset plus that field's width in bytes,
	 * so inserting or resizing a field moves every later offset. For example FILELOCN_OFFSET is 27
	 * and FLAGS_OFFSET is 27 + 6*15 = 117.
	 */
	public final static int SIG1_OFFSET = 0x00;	// address 0x00
	public final static int WRITECNT_OFFSET = SIG1_OFFSET+2;
	public final static int SWREV_OFFSET = WRITECNT_OFFSET+4;
	public final static int FLASHID_OFFSET = SWREV_OFFSET+2;
	public final static int FLASHID_LENGTH = 16;	
	public final static int HWREV_OFFSET = FLASHID_OFFSET+FLASHID_LENGTH;
	public final static int SN_OFFSET = HWREV_OFFSET+1;
	public final static int FILELOCN_OFFSET = SN_OFFSET+2; // NUM_FILES entries of [start block, length]
	/**
	 * Fifteen file entries are reserved, but setLibSize and getRecStartSector only touch entries 3
	 * to 10, which are the recording file and the seven libraries.
	 */
	public final static int NUM_FILES = 10+5;
	public final static int NUM_LIBS = 7;
	public final static int FIRST_LIB_FILE = 4; // the first library file (recording is file 3)
	/**
	 * Each file entry is a 16-bit start block followed by a 32-bit length, as getFileLocns reads
	 * it.
	 */
	public final static int FILELOCN_SIZE = 6;
	public final static int FLAGS_OFFSET = FILELOCN_OFFSET + FILELOCN_SIZE*NUM_FILES;
	public final static int RECCTRL_OFFSET = FLAGS_OFFSET+1;
	public final static int NUM_RECCTRLS = 4;
	public static final int SONG_REC = 1;
	/**
	 * Each recording control is three bytes: format, gain and a flag byte, in that order.
	 */
	public final static int RECCTRL_SIZE = 3;
	public final static int PR_OFFSET = RECCTRL_OFFSET+RECCTRL_SIZE*NUM_RECCTRLS;
	public final static int INACT_OFFSET = PR_OFFSET+1;
	public final static int BV_OFFSET = INACT_OFFSET+2;
	public final static int SG_OFFSET = BV_OFFSET+3;
	public final static int LG_OFFSET = SG_OFFSET+2;
	public final static int VI_OFFSET = LG_OFFSET+2;
	public final static int VO_OFFSET = VI_OFFSET+1;
	public final static int COMMAND_OFFSET = VO_OFFSET+1;
	/**
	 * Command bits live in the single byte at COMMAND_OFFSET (142); FLAGS_OFFSET holds a separate
	 * set of setting bits.
	 */
	public final static int MASK_REBOOT = 0x0001;
	public final static int MASK_WRITEENABLE = 0x0002;
	public final static int MASK_UPGRADE = 0x0004;
	public final static int MASK_FORMAT = 0x0008;
	public final static int MASK_TIMESYNCH = 0x0010;
	public final static int MASK_WRITTENBYAPP = 0x0020;
	public final static int RTC_OFFSET = COMMAND_OFFSET+1;
	public final static int LS_OFFSET = RTC_OFFSET+4;
	public final static int BC_OFFSET = LS_OFFSET+4;
	public final static int NF_OFFSET = BC_OFFSET+4;
	public final static int TC_OFFSET = NF_OFFSET+4;
	public final static int TR_OFFSET = TC_OFFSET+1;
	public final static int FWCS_OFFSET = TR_OFFSET+14;
	public final static int VIN_OFFSET = FWCS_OFFSET+2;
	public final static int VON_OFFSET = VIN_OFFSET+1;
	public final static int SPARE_OFFSET = VON_OFFSET+1;
	/**
	 * The checksum byte sits at 194 and SIG2 follows at 195, so STATE_SIZE is 197 and the checksum
	 * loop covers both signatures.
	 */
	public final static int CS_OFFSET = SPARE_OFFSET+16;  
	public final static int CS_SECRET_OFFSET = CS_OFFSET+8;
	public final static int SIG2_OFFSET = CS_OFFSET+1;
	public final static int STATE_SIZE = SIG2_OFFSET+2;

	/**
	 * Clears the time-synch command bit on load, so a state read from the device and written back
	 * does not carry that bit unless sync() sets it again.
	 */
	public RB2State(byte[] buffer) {
		super(buffer);
		// zap the timesynch flag
		resetFlag(COMMAND_OFFSET,MASK_TIMESYNCH);
	}
	
	/**
	 * Marks the buffer as app-written, computes the checksum last so that it covers that change,
	 * then writes the whole buffer to fout. An IOException from opening or writing is caught and
	 * only reported on stdout, so callers do not see it; close failures are ignored as well.
	 */
	public void write(File fout) throws IOException {
		RandomAccessFile fo = null;
		Resources.log("Setting State ... writing config file");
		try {
			// Must come before setChecksum: the command byte lies inside the summed range, so
			// setting the bit afterwards would leave the checksum out of step.
			setWrittenByApp();
			setChecksum();
			fo = new RandomAccessFile(fout, "rw");
			fo.write(buffer);
		} catch (IOException ioe) {
			// this is actually good since it rebooted it
			System.out.println("Expected exception on reboot");
		}	finally {
			try {
				if (fo != null) fo.close();				
			} catch (Exception e) {
				// ignore close failure
			}
		}
	}


	/**
	 * Only 1 sets the bit; any other value clears it. The other int-flag setters in this class
	 * follow the same convention.
	 */
	public void setWriteEnable(int i) {
		if (i==1)
			setFlag(COMMAND_OFFSET,MASK_WRITEENABLE);
		else
			resetFlag(COMMAND_OFFSET,MASK_WRITEENABLE);
	}

	/**
	 * Stores the firmware checksum and then raises the upgrade command bit; both exist only in the
	 * buffer until the next write.
	 */
	public void setUpgrade(int checksum) {
		setUINT16(FWCS_OFFSET, checksum);
		setFlag(COMMAND_OFFSET,MASK_UPGRADE);
	}
	public void setFormat() {
		setFlag(COMMAND_OFFSET,MASK_FORMAT);		
	}
	private void setTimesynch(int i) {
		if (i==1)
			setFlag(COMMAND_OFFSET,MASK_TIMESYNCH);
		else
			resetFlag(COMMAND_OFFSET,MASK_TIMESYNCH);
	}

	private void setWrittenByApp() {
		setFlag(COMMAND_OFFSET,MASK_WRITTENBYAPP);
	}

	public boolean isWrittenByApp() {
		return testFlag(COMMAND_OFFSET,MASK_WRITTENBYAPP);
	}
	public int getSignature1() {
		return getUINT16(SIG1_OFFSET);
	}
	
	@Override
	public long getStateWriteCount() {
		return getUINT32(WRITECNT_OFFSET);		
	}
	@Override
	public int getSoftwareRev() {
		return getUINT16(SWREV_OFFSET);
	}
	
	public byte[] getFlashID() {
		byte[] id = new byte[FLASHID_LENGTH];
		System.arraycopy(buffer, FLASHID_OFFSET, id, 0, FLASHID_LENGTH);
		return id;
	}
	/**
	 * Renders each flash ID byte as unpadded hex after a space, masking with 0xff so negative
	 * bytes print as 80 to ff; for example, bytes 0x0a and 0xc3 give " a c3".
	 */
	public String getIDStr() {
		StringBuffer sb = new StringBuffer();
		for (byte f : getFlashID()) 
			sb.append(" ").append(Integer.toHexString(f & 0xff));
		return sb.toString();
	}
	public short getHardwareRev() {
		return getUINT8(HWREV_OFFSET);
	}
	public int getSerialNum() {
		return getUINT16(SN_OFFSET);
	}
	public void setSerialNum(int serialnum) {
		setUINT16(SN_OFFSET, serialnum);
	}
	// the library files have a fixed total length. If one changes size, the ones before it are shifted to keep the total
	public void setLibSize(int libnum, long filelength) {
		// libnum counts libraries from the end of the table: index = 7 + 4 - libnum - 1, so
		// library 0 is entry 10 and library 6 is entry 4.
		FileLocn[] locns = getFileLocns();
		
		// work out which file entry
		int index = NUM_LIBS+FIRST_LIB_FILE-libnum-1;
		
		// work out the change in blocks
		int newblocks = (int) (RB2Params.roundUpToBlock(filelength) / RB2Params.BLOCK_SIZE);
		// The old length must be read before setLength below overwrites it. Lengths are rounded up
		// to whole blocks, so a size change that stays within the same block count gives
		// deltablocks 0 and moves nothing.
		int oldbblocks = (int) (RB2Params.roundUpToBlock(locns[index].getLength()) / RB2Params.BLOCK_SIZE);

		int deltablocks = newblocks - oldbblocks;
		// set this file
		locns[index].setLength(filelength);

		// shift the start of this and the preceding lib files and shrink the rec file by deltablocks 
		while (index>= FIRST_LIB_FILE) {
			// Example: library 2 (entry 8) grows by 2 blocks, so entries 8, 7, 6, 5 and 4 each
			// start 2 blocks earlier. The recording file at entry 3 keeps its start but loses 2
			// blocks of length, so the libraries still end where they did.
			locns[index].setStartblock(locns[index].getStartblock()-deltablocks);
			index--;
		}
		long oldrecfilelength = locns[FIRST_LIB_FILE-1].getLength(); // the recording file is just before the first library
		locns[FIRST_LIB_FILE-1].setLength(oldrecfilelength - (deltablocks*RB2Params.BLOCK_SIZE));
		
		// The change is only made in the buffer; it reaches the file on the next write.
		setFileLocns(locns);	
	}

	/**
	 * Decodes all 15 entries from consecutive 6-byte slots. Date and time are not part of the
	 * state layout, so they are always 0 in the returned objects.
	 */
	public FileLocn[] getFileLocns() {
		FileLocn[] fls = new FileLocn[NUM_FILES];
		int offset = FILELOCN_OFFSET;
		for (int i = 0; i < fls.length; i++) {
			
			fls[i] = new FileLocn(getUINT16(offset), getUINT32(offset+2), 0, 0);
			offset += FILELOCN_SIZE;
		}
		return fls;
	}
	/**
	 * Writes entries back in array order from FILELOCN_OFFSET, so the array should hold NUM_FILES
	 * entries, as getFileLocns returns. mdate and mtime are not written.
	 */
	public void setFileLocns(FileLocn[] fls) {
		int offset = FILELOCN_OFFSET;
		for (FileLocn fl : fls) {
			setUINT16(offset, fl.getStartblock());
			setUINT32(offset+2, fl.getLength());
			offset += FILELOCN_SIZE;
		}	
	}
	
	/**
	 * Bits 0x01 and 0x02 of the flags byte hold the speaker settings, returned as 0 or 1.
	 */
	public int getAutoSpeakerSwitch() {
		return (testFlag(FLAGS_OFFSET,0x01)  ? 1 : 0);
	}

	public void setAutoSpeakerSwitch(int i) {
		if (i==1)
			setFlag(FLAGS_OFFSET,0x01);
		else
			resetFlag(FLAGS_OFFSET,0x01);
	}

	public int getInternalSpeaker() {
		return (testFlag(FLAGS_OFFSET,0x02)  ? 1 : 0);
	}

	public void setInternalSpeaker(int i) {
		if (i==1)
			setFlag(FLAGS_OFFSET,0x02);
		else
			resetFlag(FLAGS_OFFSET,0x02);
	}
	

	/**
	 * Packs two flag bits into a value from 0 to 3: 0x04 gives 1 and 0x08 gives 2, so both set
	 * reads as 3.
	 */
	public int getSongButtonControls() {
		return (testFlag(FLAGS_OFFSET,0x04)  ? 1 : 0)
			+(testFlag(FLAGS_OFFSET,0x08)  ? 2 : 0);
	}

	/**
	 * Inverse of getSongButtonControls: bit 0 of i maps to flag 0x04 and bit 1 maps to 0x08, so 2
	 * clears 0x04 and sets 0x08.
	 */
	public void setSongButtonControls(int i) {
		if ((i&0x01) != 0)
			setFlag(FLAGS_OFFSET,0x04);
		else
			resetFlag(FLAGS_OFFSET,0x04);
		if ((i&0x02) != 0)
			setFlag(FLAGS_OFFSET,0x08);
		else
			resetFlag(FLAGS_OFFSET,0x08);
	}
	@Override
	public boolean isTimeSynched() {
		// This is the 0x10 bit of the flags byte, which sync sets; the MASK_TIMESYNCH bit in the
		// command byte is a separate bit.
		return testFlag(FLAGS_OFFSET, 0x10);
	}
	@Override
	public long getBlockCount() {
		return getUINT32(BC_OFFSET);
	}
	
	/**
	 * Reads four 3-byte entries into RecCtrl objects, turning each flag bit into 0 or 1.
	 */
	public RecCtrl[] getRecCtrls() {
		RecCtrl[] rcs = new RecCtrl[NUM_RECCTRLS];
		int offset = RECCTRL_OFFSET;
		for (int i = 0; i < NUM_RECCTRLS; i++) {
			rcs[i] = new RecCtrl(getUINT8(offset), getUINT8(offset+1),
					            testFlag(offset+2,0x01) ? 1 : 0,
					            testFlag(offset+2,0x02) ? 1 : 0,
					            testFlag(offset+2,0x04) ? 1 : 0,
					            testFlag(offset+2,0x08) ? 1 : 0,
					            testFlag(offset+2,0x10) ? 1 : 0,
					            testFlag(offset+2,0x20) ? 1 : 0);
			offset += RECCTRL_SIZE;
		}
		
		// add back the 20db of song gain
		rcs[SONG_REC].setGain((short) (rcs[SONG_REC].getGain()+20));
		return rcs;
	}
	/**
	 * Applies the -20 to the caller's SONG_REC object in place, so after this call that object
	 * holds the stored value, and passing the same array again lowers it by another 20. For
	 * example, an app gain of 30 is stored as 10. Entries are written in array order, one 3-byte
	 * slot each.
	 */
	public void setRecCtrls(RecCtrl[] rcs) {
		int offset = RECCTRL_OFFSET;
		// the song gain is stored 20db lower than shown in the app
		rcs[SONG_REC].setGain((short) (rcs[SONG_REC].getGain()-20));
		
		for (RecCtrl rc : rcs) {
			setUINT8(offset, rc.getFormat());
			setUINT8(offset+1, rc.getGain());
			
			flag(rc.getEnabled(), offset+2, 0x01);
			flag(rc.getAgc(), offset+2, 0x02);
			flag(rc.getManualgain(), offset+2, 0x04);
			flag(rc.getMicbias(), offset+2, 0x08);
			flag(rc.getMonitor(), offset+2, 0x10);
			flag(rc.getWind(), offset+2, 0x20);

			offset += RECCTRL_SIZE;
		}	
	}
	
	/**
	 * Shared helper for the RecCtrl flag bits: a value of 1 sets mask in the byte at offset, and
	 * anything else clears it.
	 */
	private void flag(int i, int offset, int mask) {
		if (i==1)
			setFlag(offset,mask);
		else
			resetFlag(offset,mask);		
	}

	@Override
	public int getPrerecDuration() {
		return getUINT8(PR_OFFSET);
	}
	public void setPrerecDuration(short secs) {
		setUINT8(PR_OFFSET, secs);
	}
	
	@Override
	public int getInactivityTimeout() {
		return getUINT16(INACT_OFFSET);
	}

	@Override
	public void setInactivityTimeout(int it) {
		setUINT16(INACT_OFFSET, it);
	}

	/**
	 * Three consecutive unsigned bytes starting at BV_OFFSET, returned in order.
	 */
	public short[] getVoltageLevels() {
		short[] levels = new short[3];
		levels[0] = getUINT8(BV_OFFSET);		
		levels[1] = getUINT8(BV_OFFSET+1);		
		levels[2] = getUINT8(BV_OFFSET+2);
		return levels;
	}
	public void setVoltageLevels(short[] levels) {
		setUINT8(BV_OFFSET, levels[0]);		
		setUINT8(BV_OFFSET+1, levels[1]);		
		setUINT8(BV_OFFSET+2, levels[2]);
	}
	public int getShortGap() {
		return getUINT16(SG_OFFSET);
	}
	public void setShortGap(int secs) {
		setUINT16(SG_OFFSET, secs);
	}
	public int getLongGap() {
		return getUINT16(LG_OFFSET);
	}
	public void setLongGap(int secs) {
		setUINT16(LG_OFFSET, secs);
	}
	public short getTestCycle() {
		return getUINT8(TC_OFFSET);
	}
	public short getPlayVolInt() {
		return getUINT8(VI_OFFSET);
	}
	public short getPlayVolExt() {
		return getUINT8(VO_OFFSET);
	}
	public short getPlayVolIntNotes() {
		return getUINT8(VIN_OFFSET);
	}
	public short getPlayVolExtNotes() {
		return getUINT8(VON_OFFSET);
	}

	@Override
	public long getNextFree() {
		return getUINT32(NF_OFFSET);
	}
	
	public void setNextFree(long nextfree) {
		setUINT32(NF_OFFSET, nextfree);
	}
	// get the number of bytes of recording that can be uploaded
	public long getUploadableLength() {
		// NextFree and the recording start are both in 512-byte sectors, so their difference times
		// 512 gives bytes. For example, start 3072 and next free 3100 give 28 * 512 = 14336 bytes.
		return (getNextFree() - getRecStartSector())*512L;
	}
	
	// note - this is in 512 byte sector units, not blocks (1/2MB)
	public long getRecStartSector() {
		FileLocn[] fls = getFileLocns();
		FileLocn fl = fls[FIRST_LIB_FILE-1]; // the recording file is the one before the first library
		// Start blocks are multiplied by 1024 sectors per block, so block 3 begins at sector 3072.
		return fl.getStartblock() * 1024;
	}

	
	/**
	 * Only sets the reboot command bit in the buffer; it takes effect when the buffer is next
	 * written.
	 */
	public void setReboot() {
		setFlag(COMMAND_OFFSET,MASK_REBOOT); // this causes it to reboot
	}
	
	@Override
	public Date getRTC() {
		// Both clock fields are 32-bit counts of seconds since the device epoch, turned into a
		// Date by RB2Params.shiftEpoch.
		return RB2Params.shiftEpoch(getUINT32(RTC_OFFSET));
	}

	@Override
	public Date getLastSync() {
		return RB2Params.shiftEpoch(getUINT32(LS_OFFSET));		
	}

	public void sync() {
		// calculate the seconds since the device epoch, rounded
		long t = ((System.currentTimeMillis() - RB2Params.getEpochStart().getTimeInMillis()+500L) /1000L);
		// Adding 500 ms before dividing rounds to the nearest second, so 1499 ms gives 1 s and
		// 1500 ms gives 2 s. The same value goes into both the RTC and last-sync fields.
		setUINT32(RTC_OFFSET, t);
		setUINT32(LS_OFFSET, t);
		// Sets both the synched bit in the flags byte and the time-synch command bit that the
		// constructor clears.
		setFlag(FLAGS_OFFSET,0x10);
		setTimesynch(1);
	}

	public int getSignature2() {
		return getUINT16(SIG2_OFFSET);
	}
	
	public void setFWCheckSum(int cs) {
		setUINT16(FWCS_OFFSET, cs);
	}
	
	/**
	 * Sets the checksum byte so that the byte sum of the state ends in the same
	 * low byte as 458.
	 */
	private void setChecksum() {	
		// Zeroing the checksum byte first keeps any old checksum out of the sum. Example: if the
		// bytes sum to 0x430, the low byte is 0x30 (48), delta is 458 - 48 = 410, masked to 154
		// (0x9A), and the new sum 0x430 + 0x9A = 0x4CA has the same low byte as 458 (0x1CA).
		int cs = 0;
		
		setUINT8(CS_OFFSET, (short) 0);
		for (int n = 0; n < STATE_SIZE; n++) 
			cs += getUINT8(n);
		System.out.println("Checksum with 0 in = " + Integer.toHexString(cs));
		// the checksum is the amount to add living at location CS
		int delta = 458 - (cs&0xff); 
		// delta can be -ve so keep it within a byte
		delta &= 0xff;
		System.out.println("Delta = " + Integer.toHexString(delta));
		
		setUINT8(CS_OFFSET, (short) delta);		
		
		// recompute to check
		cs = 0;
		// The second pass only prints the new sum; its result is not kept.
		for (int n = 0; n < STATE_SIZE; n++) 
			cs += getUINT8(n);
		System.out.println("Checksum with = " + Integer.toHexString(cs));		
	}
	
	/**
	 * Mutable holder for one file-table entry. Because it is an inner class, it is created through
	 * an RB2State instance.
	 */
	public class FileLocn {
		private int startblock;
		private long length;
		private int mtime, mdate;
		
		public FileLocn(int startblock, long length, int mdate, int mtime) {
			this.startblock = startblock;
			this.length = length;
			this.mdate = mdate;
			this.mtime = mtime;
		}
		public int getStartblock() {
			return startblock;
		}
		public void setStartblock(int startblock) {
			this.startblock = startblock;
		}
		public long getLength() {
			return length;
		}
		public void setLength(long length) {
			this.length = length;
		}
		public int getMtime() {
			return mtime;
		}
		public int getMdate() {
			return mdate;
		}
		/**
		 * Unpacks 16-bit packed fields. Time holds seconds/2 in bits 0-4, minutes in bits 5-10 and
		 * hours in bits 11-15; date holds day in bits 0-4, month in bits 5-8 and years since 1980
		 * in bits 9-15. For example, mtime 3105 decodes to hour 1, minute 33, second 2. Fields
		 * that are not set, such as milliseconds, keep the current time from Calendar.getInstance.
		 */
		public Date getDate() {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.SECOND, (mtime & 0x1f)*2);
			cal.set(Calendar.MINUTE, (mtime >> 5) & 0x3f);
			cal.set(Calendar.HOUR, (mtime >> 11) & 0x1f);
			
			cal.set(Calendar.DAY_OF_MONTH, (mdate & 0x1f));
			cal.set(Calendar.MONTH, ((mdate >> 5) & 0xf) - 1); // zero is Jan 
			cal.set(Calendar.YEAR, 1980+((mdate >> 9) & 0x7f));
			
			return cal.getTime();
		}
	}

	/**
	 * For error logging - produces html output of values
	 * @return the values as html
	 */
	@Override
	public String getLog() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("Sig1="+Integer.toHexString(getSignature1())+"<br>\r\n");
		sb.append("Software Rev="+getSoftwareRev()+"<br>\r\n");
		System.out.print("FlashID="+getIDStr()+"<br>\r\n");
		sb.append("");
		sb.append("Hardware Rev="+getHardwareRev()+"<br>\r\n");
		sb.append("<strong>SerialNum="+getSerialNum()+"</strong>"+"<br>\r\n");
		int n = 0;
		for (FileLocn f : getFileLocns()) {
			sb.append("File "+(n++)+" firstblock="+f.getStartblock()+
					          ", length="+f.getLength()+
					          " mdate="+DateFormat.getDateTimeInstance().format(f.getDate())+"<br>\r\n");
		}
		sb.append("AutoSpeakerSwitch="+getAutoSpeakerSwitch()+"<br>\r\n");
		sb.append("InternalSpeaker="+getInternalSpeaker()+"<br>\r\n");
		sb.append("SongButtonControls="+getSongButtonControls()+"<br>\r\n");
		sb.append("TimeSynched="+isTimeSynched()+"<br>\r\n");
		sb.append("WrittenByApp="+isWrittenByApp()+"<br>\r\n");
		
		n = 0;
		for (RecCtrl rc : getRecCtrls()) {
			sb.append("RecCtrl "+(n++)+" fmt="+rc.getFormat()+
					", gain="+rc.getGain()+
					", enable="+rc.getEnabled()+
					", agc="+rc.getAgc()+
					", manual="+rc.getManualgain()+
					", micbias="+rc.getMicbias()+
					", monitor="+rc.getMonitor()+
					", windfilter="+rc.getWind()+"<br>\r\n");
		}
		sb.append("Prerecord secs="+getPrerecDuration()+"<br>\r\n");
		sb.append("Inactivity secs="+getInactivityTimeout()+"<br>\r\n");
		short[] levels = getVoltageLevels();
		sb.append("Voltage levels="+levels[0]+", "+levels[1]+", "+levels[2]+"<br>\r\n");
		sb.append("Shortgapsecs="+getShortGap()+"<br>\r\n");
		sb.append("Longgapsecs="+getLongGap()+"<br>\r\n");

		sb.append("PlayVolume (song): Internal="+getPlayVolInt()+
				            ", external="+getPlayVolExt()+"<br>\r\n");

		sb.append("PlayVolume (notes and lib): Internal="+getPlayVolIntNotes()+
		            ", external="+getPlayVolExtNotes()+"<br>\r\n");
		
		// secsrunning is the seconds since the last sync and terr is how far the RTC is ahead of
		// the host clock, so percenterr is drift as a percentage of run time; 36 s ahead after
		// 3600 s gives 1.0. A zero secsrunning does not throw: the double division yields an
		// infinity or NaN, which Math.round turns into a long extreme or 0.
		long secsnow = System.currentTimeMillis() / 1000;
		long secsrunning = secsnow - getLastSync().getTime() / 1000;
		Date rtc = getRTC();
		long terr = rtc.getTime() / 1000 - secsnow;
		double percenterr = Math.round(100.0 * terr / secsrunning);
		sb.append("Time: RTC="+rtc.getTime()+"="+rtc
				+" last synched="+getLastSync()
				+" Running for "+secsrunning+"s and gained "+percenterr+"% "+"<br>\r\n");
		sb.append("BlockCnt="+Long.toHexString(getBlockCount())+"<br>\r\n");
		sb.append("NextFree="+Long.toHexString(getNextFree())+"<br>\r\n");
		sb.append("Sig2="+Integer.toHexString(getSignature2())+"<br>\r\n");
		return sb.toString();
	}

	/**
	 * Demo run: reads the device state, sets write enable, passes the state to setState, sets the
	 * clock and prints the log.
	 */
	public static void main(String[] args) {
		try {
			Quabevik2 rb2 = new Quabevik2();
			RB2State st = rb2.getState();
			st.setWriteEnable(1);
			rb2.setState(st);
			rb2.setClock();
			
			System.out.println(st.getLog());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	}
