package com.quabevik.jni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A 2048 byte block of the recorder: a 32 byte header and 2016 bytes of MPEG audio.
 *
 * Header: 0-1 signature 0C DB; 2 flags (downloaded, start, high quality, pre-record);
 * 3 star-rating clicks; 4-7 block count of a recording, or the up link of a library block;
 * 9-15 recording time (RB1 clock, or RB2 seconds at 9-12), or the down link (9-12) and
 * the delay (13-14) of a library block; 16-18 serial number; 19-20 audio length.
 * Library blocks may carry anything in 21-31.
 */
public class AudioBlock extends Block
{
	public static final int BLOCK_SIZE = 2048;
	public static final int AUDIO_OFFSET = 32;
	/**
	 * 2048 - 32 = 2016 bytes of audio.
	 */
	public static final int AUDIO_SIZE = BLOCK_SIZE - AUDIO_OFFSET;

	protected static final int FLAGS_OFFSET = 2;
	protected static final int CLICKS_OFFSET = 3;
	protected static final int COUNT_OFFSET = 4;
	/**
	 * Library blocks reuse the recording fields: the up link sits at the block count and the down
	 * link at the time.
	 */
	protected static final int UPLINK_OFFSET = 4;
	protected static final int TIME_OFFSET = 9;
	protected static final int DOWNLINK_OFFSET = 9;
	protected static final int DELAY_OFFSET = 13;
	protected static final int SERIAL_OFFSET = 16;
	protected static final int LENGTH_OFFSET = 19;

	protected static final int MASK_DOWNLOADED = 0x01;
	protected static final int MASK_START = 0x02;
	protected static final int MASK_HIGHQUAL = 0x04;
	protected static final int MASK_PREREC = 0x08;

	private boolean breakOnClick = false;

	public AudioBlock()
	{
		buffer = new byte[BLOCK_SIZE];
		// A new block carries the signature, so hasGoodSig answers true.
		buffer[0] = 0x0c;
		buffer[1] = (byte)0xdb;
	}

	public AudioBlock(byte[] b)
	{
		this(b, 0, false);
	}

	public AudioBlock(byte[] cluster, int offset, boolean breakOnClick)
	{
		buffer = new byte[BLOCK_SIZE];
		// Copies one block out of a cluster, which must hold offset + 2048 bytes.
		System.arraycopy(cluster, offset, buffer, 0, BLOCK_SIZE);
		this.breakOnClick = breakOnClick;
	}

	public boolean hasGoodSig()
	{
		return buffer[0] == 0x0c && buffer[1] == (byte)0xdb;
	}

	// a start block begins a recording or a library entry; with break on click a click starts one too
	public boolean isStartBlock()
	{
		return testFlag(FLAGS_OFFSET, MASK_START) || (breakOnClick && getClicks() > 0);
	}

	public void setStartBlock()
	{
		setFlag(FLAGS_OFFSET, MASK_START);
	}

	public void setDownloaded()
	{
		setFlag(FLAGS_OFFSET, MASK_DOWNLOADED);
	}

	public boolean isHighQual()
	{
		return testFlag(FLAGS_OFFSET, MASK_HIGHQUAL);
	}

	public boolean isPreRec()
	{
		return testFlag(FLAGS_OFFSET, MASK_PREREC);
	}

	public int getClicks()
	{
		return getUINT8(CLICKS_OFFSET);
	}

	// signed: an erased block reads -1
	public long getBlockCount()
	{
		// The cast makes ff ff ff ff read as -1 rather than 4294967295.
		return (int)getUINT32(COUNT_OFFSET);
	}

	public long getSerial()
	{
		// 24 bits: byte 16 high, then bytes 17-18. 01 00 02 gives 65538.
		return (getUINT8(SERIAL_OFFSET) << 16) + getUINT16(SERIAL_OFFSET+1);
	}

	public Date getDate()
	{
		return new RTCClock(buffer, TIME_OFFSET).getDate();
	}

	public long getUpLink()
	{
		return (int)getUINT32(UPLINK_OFFSET);
	}

	public void setUpLink(long link)
	{
		setUINT32(UPLINK_OFFSET, link);
	}

	// -1 marks the recordings folder
	public long getDownLink()
	{
		return (int)getUINT32(DOWNLINK_OFFSET);
	}

	public void setDownLink(long link)
	{
		setUINT32(DOWNLINK_OFFSET, link);
	}

	public void setDelay(short delay)
	{
		setUINT16(DELAY_OFFSET, delay);
	}

	public int getStart()
	{
		return AUDIO_OFFSET;
	}

	public int getLength()
	{
		return getUINT16(LENGTH_OFFSET);
	}

	public void setLength(int length)
	{
		setUINT16(LENGTH_OFFSET, length);
	}

	public byte getAudioByte(int i)
	{
		return buffer[AUDIO_OFFSET+i];
	}

	public void setAudioByte(int i, byte b)
	{
		buffer[AUDIO_OFFSET+i] = b;
	}

	public void copyAudio(byte[] dst)
	{
		// Copies the header's audio length, so dst must hold that many bytes.
		System.arraycopy(buffer, AUDIO_OFFSET, dst, 0, getLength());
	}

	// fills the audio part from the stream; returns the bytes read, 0 at its end
	public int readAudio(InputStream in) throws IOException
	{
		int n = 0;
		// read may return fewer bytes than asked for, so it loops. A short stream leaves the block
		// partly filled.
		while (n < AUDIO_SIZE)
		{
			int len = in.read(buffer, AUDIO_OFFSET+n, AUDIO_SIZE-n);
			if (len < 0) break;
			n += len;
		}
		return n;
	}

	public void stream(OutputStream out) throws IOException
	{
		// Writes the whole block, header included.
		out.write(buffer);
	}

	public String getTypeString()
	{
		return "AUDIO BLOCK";
	}

	/**
	 * A hook for subclasses to add detail to toString; empty here.
	 */
	protected void appendPayloadString(StringBuffer x)
	{
	}

	public String toString()
	{
		StringBuffer x = new StringBuffer();
		x.append(getTypeString())
			.append(" sig=").append(hasGoodSig())
			.append(" start=").append(isStartBlock())
			.append(" up=").append(getUpLink())
			.append(" down=").append(getDownLink())
			.append(" delay=").append(getUINT16(DELAY_OFFSET))
			.append(" length=").append(getLength())
			.append("\n");
		appendPayloadString(x);
		return x.toString();
	}
}
