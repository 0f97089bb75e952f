/*
 * Stand-in for the RB1 recorder (the device is not rebuilt): it lays out the memory image that
 * the rbjni driver stand-in (stubs/rbjni/rbjni.c) serves, as an RB1 with a card and no library,
 * and records MP3 files into it as the device records. The driver finds the image through the
 * environment variable QUABEVIK_RB1_IMAGE.
 *
 * java com.quabevik.stub.RB1Recorder &lt;image&gt; [mp3 ...] lays out the image and records the mp3
 * files ten minutes apart up to now (synchronised ten minutes before the first).
 */
package com.quabevik.stub;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.IdentBlock;
import com.quabevik.jni.RB1State;
import com.quabevik.jni.RTCClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

public class RB1Recorder
{
	public static final int CLUSTER = 16384;
	public static final int STATE_SECTOR = 128;
	public static final int MMC_SECTOR = 2048 * 32;
	private static final int BYTES_PER_SECOND = 8000;	// 64 kbit/s

	private File image;

	public RB1Recorder(File image)
	{
		this.image = image;
	}

	/**
	 * Lays out an RB1 with no recordings: erased firmware, ident and log clusters,
	 * and the state of a recorder with a card whose clock was last synchronised at the given time.
	 */
	public static RB1Recorder layOut(File image, int serial, Date synced) throws IOException
	{
		RB1Recorder rb = new RB1Recorder(image);
		byte[] erased = new byte[CLUSTER];
		Arrays.fill(erased, (byte)0xff);
		RandomAccessFile raf = new RandomAccessFile(image, "rw");
		raf.setLength(0);
		raf.write(erased);
		raf.close();
		IdentBlock ident = new IdentBlock();
		ident.setSN(serial);
		rb.write(32, ident.buffer);
		rb.write(160, erased);

		RB1State st = new RB1State(new byte[512]);
		st.buffer[RB1State.SW_REV_OFFSET + 1] = 0x05;
		st.buffer[RB1State.FLAGS_OFFSET] = 0x08 | 0x04;	// has a card, clock synchronised
		RB2Recorder.setUINT32(st.buffer, RB1State.MMCP_OFFSET, 262144);
		st.buffer[RB1State.MMCPS_OFFSET] = 0x02;	// 512-byte pages
		RB2Recorder.setUINT32(st.buffer, RB1State.NF_OFFSET, MMC_SECTOR);
		RB2Recorder.setUINT32(st.buffer, RB1State.FRF_OFFSET, 6 * 32);
		RB2Recorder.setUINT32(st.buffer, RB1State.FRM_OFFSET, MMC_SECTOR);
		st.setNotesCompressionRate(3);
		st.setSongCompressionRate(5);
		st.setInactivityTimeout(15 * 600);	// 15 minutes
		RTCClock clock = new RTCClock();
		clock.setDate(synced);
		clock.copyBuffer(st.buffer, RB1State.TIME_OFFSET);
		clock.copyBuffer(st.buffer, RB1State.LS_OFFSET);
		rb.setState(st);
		return rb;
	}

	/**
	 * Records the MP3 file from the next free sector on, as a notes recording started at the given
	 * time: the first block has the start flag, every block the next block count, its time and the serial.
	 */
	public void record(File mp3, Date start) throws IOException
	{
		RB1State st = getState();
		long count = st.getBlockCount();
		long sector = st.getNextFree();
		byte[] ident = read(32, 4);
		RTCClock clock = new RTCClock();

		InputStream in = new FileInputStream(mp3);
		for (int i=0; ; i++)
		{
			AudioBlock ab = new AudioBlock();
			int len = ab.readAudio(in);
			if (len == 0 && i > 0)
				break;
			ab.setLength(len);
			if (i == 0)
				ab.setStartBlock();
			RB2Recorder.setUINT32(ab.buffer, 4, ++count);
			clock.setDate(new Date(start.getTime() + i * 1000L * AudioBlock.AUDIO_SIZE / BYTES_PER_SECOND));
			clock.copyBuffer(ab.buffer, 9);
			ab.buffer[17] = ident[2];
			ab.buffer[18] = ident[3];
			write(sector, ab.buffer);
			sector += AudioBlock.BLOCK_SIZE / 512;
		}
		in.close();

		RB2Recorder.setUINT32(st.buffer, RB1State.BC_OFFSET, count);
		RB2Recorder.setUINT32(st.buffer, RB1State.NF_OFFSET, sector);
		setState(st);
	}

	public RB1State getState() throws IOException
	{
		return new RB1State(read(STATE_SECTOR, 512));
	}

	private void setState(RB1State st) throws IOException
	{
		byte[] cluster = new byte[CLUSTER];
		Arrays.fill(cluster, (byte)0xff);
		System.arraycopy(st.buffer, 0, cluster, 0, 512);
		write(STATE_SECTOR, cluster);
	}

	/** The bytes of the image from the given sector on. */
	public byte[] read(long sector, int length) throws IOException
	{
		byte[] b = new byte[length];
		RandomAccessFile raf = new RandomAccessFile(image, "r");
		raf.seek(sector * 512);
		raf.readFully(b);
		raf.close();
		return b;
	}

	private void write(long sector, byte[] b) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(image, "rw");
		raf.seek(sector * 512);
		raf.write(b);
		raf.close();
	}

	public static void main(String[] args) throws Exception
	{
		long now = System.currentTimeMillis();
		RB1Recorder rb = layOut(new File(args[0]), 1234, new Date(now - args.length * 600000L));
		for (int i=1; i<args.length; i++)
			rb.record(new File(args[i]), new Date(now - (args.length - i) * 600000L));
		System.out.println("RB1 stand-in in " + args[0] + " holding " + (args.length - 1) + " recordings");
	}
}
