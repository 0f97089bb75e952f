/*
 * Opens a WAV file read-only, checks that it is 44100 Hz mono with format tag 1, then serves reads
 * of the sample bytes at offsets from the start of the data chunk. The constructor has WavParser
 * read the header straight from the RandomAccessFile through an inner stream, so the file pointer
 * after parsing marks where the sample data begins. fillBuffer and split both seek relative to
 * that position; split writes two new WAV files, each with a PCM16WavHeader followed by a copy of
 * its share of the data.
 */
package com.welmelix.quabevik.tools.wav;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;

public class WavRandomAccessFile
{
	private RandomAccessFile raf;
	private int samples;
	private long dataoffset;
	private final Object lock = new Object();
	
	public WavRandomAccessFile(File f)
		throws IOException
	{
		raf = new RandomAccessFile(f, "r");
		WavParser wp = new WavParser();
		try
		{
			wp.parse(new RandomAccessInputStream());
		}
		catch (ParseException e)
		{
			raf.close();
			throw new IOException("bad header");
		}
		
		if (wp.getSamplesPerSec() != 44100 ||
			wp.getTag() != 1 ||
			wp.getChannels() != 1)
		{
			raf.close();
			throw new IOException("Wrong type of wav");
		}
		
		// A fact chunk's sample count is used when present; otherwise the data length is divided
		// by 2, two bytes per sample.
		samples = wp.getSamples();
		if (samples == 0)
		{
		   samples = wp.getLength() / 2;
		}
		
		// parse stops right after the data chunk header, so this is the position of the first
		// sample byte.
		dataoffset = raf.getFilePointer();
	}
	
	public void close()
		throws IOException
	{
	    if (raf != null)
		{
			raf.close();
		}
		// Calling close again does nothing, since raf is then null.
		raf = null;
	}
	
	public int getSamples()
	{
		return samples;
	}
	
	public int fillBuffer(long offset, byte[] buffer, int len)
		throws IOException
	{
		// Seek and read must happen as one step; the lock keeps another thread's seek from coming
		// between them.
		synchronized (lock)
		{
			raf.seek(offset + dataoffset);
			// Returns the count read, which may be less than len, or -1 at end of file.
			return raf.read(buffer, 0, len);
		}
	}
	
	public void split(double where, File first, File second)
		throws IOException
	{
		// where is a fraction of the sample count; clearing the low bit makes the first part's
		// count even, e.g. 1001 samples at 0.3 → 300, so the second part has 701 samples starting
		// at byte 600.
		int fsize = (int)(samples * where);
		fsize &= (~1);
		int ssize = samples - fsize;
		FileOutputStream fos = new FileOutputStream(first);
		copyPart(fos, fsize, 0);
		fos = new FileOutputStream(second);
		copyPart(fos, ssize, fsize*2);
	}
	
	private void copyPart(OutputStream fos, int samples, int offset)
		throws IOException
	{
		byte[] buffer = new byte[2048];
		
		WavHeader wh = new PCM16WavHeader(samples);
		wh.write(fos);
		
		raf.seek(offset + dataoffset);
		// Copies samples * 2 bytes in pieces of at most 2048, then closes the stream.
		int length = samples * 2;
		while (length > 0)
		{
			int thistime = length;
			if (thistime > buffer.length)
			{
				thistime = buffer.length;
			}
			raf.read(buffer, 0, thistime);
			fos.write(buffer, 0, thistime);
			length -= thistime;
		}
		
		fos.close();
	}
	
	private class RandomAccessInputStream extends InputStream
	{
		public int read()
			throws IOException
		{
			throw new IOException("not implemented");
		}
		
		/**
		 * Only the array form is supported; the single-byte read throws, so parsing works only
		 * because WavParser reads into arrays.
		 */
		public int read(byte[] b, int off, int len)
			throws IOException
		{
			return raf.read(b, off, len);
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			WavRandomAccessFile wraf = new WavRandomAccessFile(new File("/quabevik/testlarge.wav"));
			Resources.log(String.valueOf(wraf.getSamples()));
			wraf.split(0.3, new File("/quabevik/first.wav"), new File("/quabevik/second.wav"));
			wraf.close();
		}
		catch (IOException e)
		{
			Resources.logStackTrace(e);
		}
	}
}
