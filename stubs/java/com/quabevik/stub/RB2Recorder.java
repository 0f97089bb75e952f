/*
 * Stand-in for the RB2 recorder (the device is not rebuilt): it lays out a folder as the
 * recorder's USB volume (RB2.CFG, RB2.LOG, RB2.BIN, RB2.REC, RBLIB.000-006, AUTORUN.INF,
 * RBREADME.PDF, SETUP.EXE, RB2MAC.DMG), records MP3 files into RB2.REC as the device
 * records, and does what the device does when RB2.CFG asks it to reboot: the volume goes
 * away, the files take their new places on the card (a file holds the card's blocks at its
 * place, whatever was written there through the files of the places before), and the volume
 * comes back. Point Quabevik2 at it with -Ddev.volumes=&lt;parent folder&gt;.
 *
 * java com.quabevik.stub.RB2Recorder &lt;volumes folder&gt; [mp3 ...] lays out &lt;volumes folder&gt;/QUABEVIK
 * (or keeps the volume already there, with its serial and recordings), records the mp3 files ten
 * minutes apart up to now after what it holds (a new volume synchronised ten minutes before the
 * first), then acts as the device until stopped.
 */
package com.quabevik.stub;

import com.quabevik.jni.RB2AudioBlock;
import com.quabevik.jni.RB2Params;
import com.quabevik.jni.RB2State;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

public class RB2Recorder
{
	public static final int FIRMWARE_SIZE = 65536;
	public static final int LIB_BLOCKS = (int)(RB2Params.HOMEGROWNLIBMAX / RB2Params.BLOCK_SIZE);
	private static final int SECTORS_PER_AUDIOBLOCK = RB2Params.BYTES_PER_AUDIOBLOCK / RB2Params.BYTES_PER_SECTOR;
	private static final int BYTES_PER_SECOND = 8000;	// 64 kbit/s
	private static final byte[] ZEROS = new byte[(int)RB2Params.BLOCK_SIZE];

	private File root;
	// the files' places on the card since the device last started
	private RB2State.FileLocn[] booted;

	public RB2Recorder(File root)
	{
		this.root = root;
		try {
			booted = getState().getFileLocns();
		} catch (IOException e) {
			// not laid out yet
		}
	}

	public File getRoot() { return root; }

	/**
	 * Lays out an empty volume: state, firmware, recording file and library slots,
	 * with the clock last synchronised at the given time.
	 */
	public static RB2Recorder layOut(File root, int serial, Date synced) throws IOException
	{
		root.mkdirs();
		RB2Recorder rb = new RB2Recorder(root);
		byte[] autorun = "[AutoRun]\r\nOPEN=SETUP.EXE\r\nLABEL=QuabeVik II\r\n".getBytes("UTF-8");

		RB2State st = new RB2State(new byte[512]);
		st.setSerialNum(serial);
		RB2State.FileLocn[] fls = st.getFileLocns();
		// the files tile the card up to its top block, the four last ones a block each
		int tail = RB2Params.RB2FILELIST.length - RB2Params.AUTORUN_FILE_INDEX;
		int libstart = RB2Params.BLOCKS - RB2Params.NUM_LIBS*LIB_BLOCKS - tail;
		fls[0] = st.new FileLocn(RB2Params.BLOCK_OFFSET, 512, 0, 0);
		fls[1] = st.new FileLocn(RB2Params.BLOCK_OFFSET+1, 0, 0, 0);
		fls[2] = st.new FileLocn(RB2Params.BLOCK_OFFSET+2, FIRMWARE_SIZE, 0, 0);
		fls[3] = st.new FileLocn(RB2Params.BLOCK_OFFSET+4, (libstart-RB2Params.BLOCK_OFFSET-4)*RB2Params.BLOCK_SIZE, 0, 0);
		for (int i=0; i<RB2Params.NUM_LIBS; i++)
			fls[RB2Params.FIRST_LIB+i] = st.new FileLocn(libstart + i*LIB_BLOCKS, RB2Params.HOMEGROWNLIBMAX, 0, 0);
		for (int i=RB2Params.AUTORUN_FILE_INDEX; i<fls.length; i++)
			fls[i] = st.new FileLocn(libstart + RB2Params.NUM_LIBS*LIB_BLOCKS + i - RB2Params.AUTORUN_FILE_INDEX, RB2Params.BLOCK_SIZE, 0, 0);
		fls[RB2Params.AUTORUN_FILE_INDEX].setLength(autorun.length);
		st.setFileLocns(fls);
		st.setNextFree(st.getRecStartSector());
		st.sync();
		setUINT32(st.buffer, RB2State.LS_OFFSET, seconds(synced));

		byte[] firmware = new byte[FIRMWARE_SIZE];
		for (int i=0; i<firmware.length; i++)
			firmware[i] = (byte)i;
		st.setFWCheckSum(checksum(firmware));
		write(new File(root, RB2Params.UPGRADE_FILE), firmware);
		write(new File(root, RB2Params.AUTORUN_FILE), autorun);
		write(new File(root, RB2Params.RB2FILELIST[1]), new byte[0]);
		st.write(new File(root, RB2Params.CONFIG_FILE));
		for (int i=RB2Params.REC_FILE_INDEX; i<RB2Params.RB2FILELIST.length; i++)
			new RandomAccessFile(new File(root, RB2Params.RB2FILELIST[i]), "rw").close();
		rb.booted = fls;
		rb.resizeFiles(st);
		return rb;
	}

	/**
	 * Records the MP3 file at the next free sector, as a notes recording started at the given time:
	 * the first block has the start flag, every block the next block count, its time and the serial.
	 */
	public void record(File mp3, Date start) throws IOException
	{
		RB2State st = getState();
		long count = st.getBlockCount();
		long secs = seconds(start);
		long sector = st.getNextFree();

		InputStream in = new FileInputStream(mp3);
		RandomAccessFile rec = new RandomAccessFile(new File(root, RB2Params.REC_FILE), "rw");
		rec.seek((sector - st.getRecStartSector()) * RB2Params.BYTES_PER_SECTOR);
		for (int i=0; ; i++)
		{
			RB2AudioBlock ab = new RB2AudioBlock();
			int len = ab.readAudio(in);
			if (len == 0 && i > 0)
				break;
			ab.setLength(len);
			if (i == 0)
				ab.setStartBlock();
			setUINT32(ab.buffer, 4, ++count);
			setUINT32(ab.buffer, 9, secs + (long)i * RB2AudioBlock.AUDIO_SIZE / BYTES_PER_SECOND);
			ab.buffer[16] = (byte)(st.getSerialNum() >> 16);
			ab.buffer[17] = (byte)(st.getSerialNum() >> 8);
			ab.buffer[18] = (byte)st.getSerialNum();
			rec.write(ab.buffer);
			sector += SECTORS_PER_AUDIOBLOCK;
		}
		in.close();
		rec.close();

		setUINT32(st.buffer, RB2State.BC_OFFSET, count);
		setUINT32(st.buffer, RB2State.RTC_OFFSET, seconds(new Date()));
		st.setNextFree(sector);
		st.write(new File(root, RB2Params.CONFIG_FILE));
	}

	public RB2State getState() throws IOException
	{
		byte[] buffer = new byte[512];
		RandomAccessFile raf = new RandomAccessFile(new File(root, RB2Params.CONFIG_FILE), "r");
		raf.readFully(buffer);
		raf.close();
		return new RB2State(buffer);
	}

	/**
	 * Does what RB2.CFG asks of the device on reboot, while its volume is away: format, the files
	 * at their places in the state, firmware upgrade; then clears the commands.
	 * @return false if an upgrade was asked for whose checksum does not match RB2.BIN (it is refused)
	 */
	public boolean reboot() throws IOException
	{
		RB2State st = getState();
		int command = st.buffer[RB2State.COMMAND_OFFSET];
		if ((command & RB2State.MASK_REBOOT) == 0)
			return true;

		File volume = root;
		root = new File(new File(volume.getParentFile(), "." + volume.getName() + ".rebooting"), volume.getName());
		root.getParentFile().mkdirs();
		Files.move(volume.toPath(), root.toPath());
		try {
			return restart(st, command);
		} finally {
			Files.move(root.toPath(), volume.toPath());
			root.getParentFile().delete();
			root = volume;
		}
	}

	private boolean restart(RB2State st, int command) throws IOException
	{
		boolean ok = true;
		if ((command & RB2State.MASK_FORMAT) != 0)
			st.setNextFree(st.getRecStartSector());
		resizeFiles(st);
		if ((command & RB2State.MASK_UPGRADE) != 0)
		{
			File fw = new File(root, RB2Params.UPGRADE_FILE);
			byte[] firmware = new byte[(int)fw.length()];
			RandomAccessFile raf = new RandomAccessFile(fw, "r");
			raf.readFully(firmware);
			raf.close();
			int fwcs = ((st.buffer[RB2State.FWCS_OFFSET] & 0xff) << 8) + (st.buffer[RB2State.FWCS_OFFSET+1] & 0xff);
			ok = checksum(firmware) == fwcs;
			System.out.println("RB2 stand-in: firmware upgrade " + (ok ? "done" : "refused, bad checksum"));
		}
		setUINT32(st.buffer, RB2State.RTC_OFFSET, seconds(new Date()));
		st.buffer[RB2State.COMMAND_OFFSET] &= ~(RB2State.MASK_REBOOT | RB2State.MASK_FORMAT
			| RB2State.MASK_UPGRADE | RB2State.MASK_WRITEENABLE);
		st.write(new File(root, RB2Params.CONFIG_FILE));
		return ok;
	}

	/**
	 * Gives each file its place and length in the state: a file that keeps its start block keeps its
	 * blocks; the blocks new to a file are those of the card there, read first from the files that held them.
	 */
	private void resizeFiles(RB2State st) throws IOException
	{
		RB2State.FileLocn[] fls = st.getFileLocns();
		byte[] block = new byte[ZEROS.length];
		File[] moved = new File[fls.length];
		for (int i=1; i<fls.length; i++)
		{
			moved[i] = new File(root, "." + RB2Params.RB2FILELIST[i] + ".moved");
			int start = fls[i].getStartblock();
			for (int k = start == booted[i].getStartblock() ? blocks(booted[i]) : 0; k < blocks(fls[i]); k++)
				for (int j=1; j<fls.length; j++)
					if (start + k >= booted[j].getStartblock() && start + k < booted[j].getStartblock() + blocks(booted[j]))
						copy(new File(root, RB2Params.RB2FILELIST[j]), start + k - booted[j].getStartblock(), moved[i], k, block);
		}
		for (int i=1; i<fls.length; i++)
		{
			File f = new File(root, RB2Params.RB2FILELIST[i]);
			if (f.exists())
			{
				if (fls[i].getStartblock() != booted[i].getStartblock())
					setLength(f, 0);
				for (int k=0; moved[i].exists() && k<blocks(fls[i]); k++)
					copy(moved[i], k, f, k, block);
				setLength(f, fls[i].getLength());
			}
			moved[i].delete();
		}
		booted = fls;
	}

	private static int blocks(RB2State.FileLocn fl)
	{
		return (int)(RB2Params.roundUpToBlock(fl.getLength()) / RB2Params.BLOCK_SIZE);
	}

	/** Copies a block of one file into a block of another, unless it holds only zeros. */
	private static void copy(File from, long fromblock, File to, long toblock, byte[] block) throws IOException
	{
		Arrays.fill(block, (byte)0);
		RandomAccessFile raf = new RandomAccessFile(from, "r");
		long offset = fromblock * block.length;
		if (offset < raf.length())
		{
			raf.seek(offset);
			raf.readFully(block, 0, (int)Math.min(block.length, raf.length() - offset));
		}
		raf.close();
		if (!Arrays.equals(block, ZEROS))
		{
			raf = new RandomAccessFile(to, "rw");
			raf.seek(toblock * block.length);
			raf.write(block);
			raf.close();
		}
	}

	private static void setLength(File f, long length) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(length);
		raf.close();
	}

	private static int checksum(byte[] b)
	{
		long sum = 0;
		for (byte x : b)
			sum += x & 0xff;
		return (int)(sum & 0xffff);
	}

	// device time: seconds since the RB2 epoch
	private static long seconds(Date d)
	{
		return (d.getTime() - RB2Params.getEpochStart().getTimeInMillis()) / 1000L;
	}

	static void setUINT32(byte[] b, int offset, long val)
	{
		b[offset] = (byte)(val >> 24);
		b[offset+1] = (byte)(val >> 16);
		b[offset+2] = (byte)(val >> 8);
		b[offset+3] = (byte)val;
	}

	private static void write(File f, byte[] b) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(0);
		raf.write(b);
		raf.close();
	}

	public static void main(String[] args) throws Exception
	{
		long now = System.currentTimeMillis();
		File volume = new File(args[0], "QUABEVIK");
		RB2Recorder rb = new File(volume, RB2Params.CONFIG_FILE).exists() ? new RB2Recorder(volume)
			: layOut(volume, 1234, new Date(now - args.length * 600000L));
		for (int i=1; i<args.length; i++)
			rb.record(new File(args[i]), new Date(now - (args.length - i) * 600000L));
		System.out.println("RB2 stand-in at " + rb.getRoot() + ", " + (args.length - 1) + " recordings added");
		rb.watch(250);
	}

	/** Acts as the device until stopped: reboots when RB2.CFG's bytes change (two writes can fall in one millisecond). */
	public void watch(long pollMillis) throws Exception
	{
		File cfg = new File(root, RB2Params.CONFIG_FILE);
		byte[] seen = Files.readAllBytes(cfg.toPath());
		while (true)
		{
			Thread.sleep(pollMillis);
			byte[] now = Files.readAllBytes(cfg.toPath());
			if (!Arrays.equals(now, seen))
			{
				seen = now;
				reboot();
			}
		}
	}
}
