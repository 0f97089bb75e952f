/*
 * Holds the fixed layout used by the burner and downloader: sector, block and audio-block sizes
 * and the file list whose indices drive burn. It also provides helpers that round lengths up to
 * whole blocks and turn the device's seconds counter into a Date.
 */
package com.quabevik.jni;

import java.util.Calendar;
import java.util.Date;

public class RB2Params {

	public static final int BYTES_PER_SECTOR = 512;
	public static final int SECTORS_PER_BLOCK = 1024;
	/**
	 * 512 * 1024 = 524288 bytes; roundUpToBlock's mask assumes this value, 0x80000.
	 */
	public static final long BLOCK_SIZE = (BYTES_PER_SECTOR * SECTORS_PER_BLOCK);
	public static final int BLOCKS = 8000;
	public static final int BLOCK_OFFSET = 8;
	public static final int BYTES_PER_AUDIOBLOCK = 2048;

	/**
	 * 200 blocks, which is 104857600 bytes.
	 */
	public static final long HOMEGROWNLIBMAX = RB2Params.BLOCK_SIZE * 200;
	public static final int WRITE_BUFF_SIZE = BYTES_PER_SECTOR * SECTORS_PER_BLOCK;

	/**
	 * Indices into RB2FILELIST: 3 is RB2.REC, 4 to 10 are the seven libraries and 11 is
	 * AUTORUN.INF.
	 */
	public static final int REC_FILE_INDEX = 3;
	public static final int AUTORUN_FILE_INDEX = 11;
	public static final int NUM_LIBS = 7;
	public static final int FIRST_LIB = REC_FILE_INDEX+1;

	public static final String CONFIG_FILE = "RB2.CFG";
	public static final String UPGRADE_FILE = "RB2.BIN";
	public static final String REC_FILE = "RB2.REC";
	public static final String AUTORUN_FILE = "AUTORUN.INF";
	public static final String LIB_FILE_ROOT = "RBLIB.";

	public static final int MAX_REC_GAIN = 59; // 0-59
	public static final int PREAMP_GAIN = 20; //datasheet

	/**
	 * Order matters: burn and copyFile address entries by index, and burn places them from the end
	 * of the array downwards.
	 */
	public static final String[] RB2FILELIST = { CONFIG_FILE, "RB2.LOG", UPGRADE_FILE, REC_FILE,
		LIB_FILE_ROOT + "006",  LIB_FILE_ROOT+ "005",  LIB_FILE_ROOT + "004",  LIB_FILE_ROOT + "003", 
		LIB_FILE_ROOT + "002",  LIB_FILE_ROOT + "001",  LIB_FILE_ROOT + "000", AUTORUN_FILE, "RBREADME.PDF",
		  "SETUP.EXE", "RB2MAC.DMG"};

	public static long roundUpToBlock(long length)
	{
		// The int mask sign-extends to a long that clears the low 19 bits; for example, 1 becomes
		// 524288, 524288 stays 524288 and 0 stays 0.
		return (length+RB2Params.BLOCK_SIZE-1l) & 0xfff80000;
	}

	public static Date shiftEpoch(long rbrtc)
	{
		Calendar cal = getEpochStart();
		// rbrtc counts seconds from getEpochStart and is cast to int, so values above
		// Integer.MAX_VALUE wrap.
		cal.add(Calendar.SECOND, (int)rbrtc);
		return cal.getTime();
	}

	public static Calendar getEpochStart()
	{
		Calendar cal = Calendar.getInstance();
		// Clearing first and turning off leniency keep fields of the current time out and reject
		// out-of-range values; the result is in the default time zone.
		cal.clear();
		cal.setLenient(false);
		cal.set(Calendar.AM_PM, 0);
		cal.set(2000, 0, 1, 0, 0, 0);
		return cal;
	}

	public static void main(String[] args)
	{
		Calendar cal = RB2Params.getEpochStart();
		System.out.println("Epochstart=" + cal.getTimeInMillis() + " = " + cal.getTime());
		cal.setTimeInMillis(System.currentTimeMillis());
		System.out.println("Now==" + cal.getTimeInMillis() + " = " + cal.getTime());
	}
}
