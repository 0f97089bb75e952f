/*
 * Drives the device through a native library: the static load picks the platform library file and,
 * if it loads, enables support, after which the constructor opens a native handle. Every command
 * is built as a Msg8070i, sent with write and answered by a read on the same handle, so each
 * request must be followed by its read before the next one is sent. State, clock, reset and
 * library reads all use that pattern. A handle left open is closed in finalize, which logs the
 * stack trace recorded when the handle was opened.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.DataAccess;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class Quabevik extends BaseQuabevik
{
	// wait between the two state reads in getState
	public final static int STATE_REFRESH_WAIT = 4000;  // 4 secs

	/**
	 * Set only by load after System.load succeeds; the constructor opens nothing while it is
	 * false.
	 */
	private static boolean rb1support = false;
	public  static boolean isRB1Supported() { return rb1support; }

	/**
	 * Zero means no open handle; close resets it to zero and finalize relies on that to spot
	 * leaks.
	 */
	private int handle = 0;
	private String trace;

	public static native boolean present();
	private native int nopen() throws IOException;
	private native int nwrite(int handle,byte[] buffer) throws IOException;
	private native int nread(int handle,byte[] buffer) throws IOException;
	private native void nclose(int handle);



	public Quabevik() throws IOException
	{
		if (rb1support)
		{
			// The Throwable is never thrown; it only captures the caller's stack so finalize can
			// report where an unclosed handle came from.
			Throwable t = new Throwable();
			PrintWriter out = new PrintWriter(new StringWriter());
			t.printStackTrace(out);
			trace = out.toString();

			handle = nopen();
			Resources.log("Opened QuabeVik handle " + handle);
		}
	}

	public int write(byte[] buffer) throws IOException
	{
		return nwrite(handle, buffer);
	}

	public int read(byte[] buffer) throws IOException
	{
		return nread(handle, buffer);
	}

	/**
	 * The 13-byte reply is read only to finish the exchange; its contents are ignored.
	 */
	public void reset() throws IOException
	{
		Msg8070i dl = new Msg8070i(218, 1, 0, 0);
		write(dl.buffer);

		byte[] reply = new byte[13];
		read(reply);
	}

	public void close()
	{
		nclose(handle);
		Resources.log("Closed QuabeVik handle " + handle);
		handle=0;
	}

	public BaseUploader getUploader(UploadListener l, DataAccess dataAccess) throws IOException
	{
		return new Uploader2(l, this, dataAccess);
	}

	public Downloader getDownloader(DownloadListener l)
	{
		return new RB1Downloader(l);
	}

	/**
	 * Sends the same request twice, reading 512 bytes each time with a four-second pause between,
	 * and only the second read reaches RB1State; an interrupt just cuts the pause short.
	 */
	public RB1State getState() throws IOException
	{
		byte[] buffer = new byte[512];

		Msg8070i gs = new Msg8070i(56, 1, 512, 0);
		write(gs.buffer);

		read(buffer);

		try
		{
			Thread.sleep(STATE_REFRESH_WAIT);
		}
		catch (InterruptedException e) {}

		write(gs.buffer);

		read(buffer);

		return new RB1State(buffer);
	}

	public void setState(State s) throws IOException
	{
		// Pads a 16384-byte block with 0xff and copies in the first 512 bytes of the state, so
		// s.buffer must hold at least 512 bytes or arraycopy throws.
		byte[] buffer = new byte[16384];
		for (int i=0; i<16384; i++) buffer[i] = (byte) 0xff;
		System.arraycopy(s.buffer, 0, buffer, 0, 512);

		Msg8070i ss = new Msg8070i(186, 1, 16384, 128);

		Resources.log("Setting State ... sending 8070i");
		// The command header goes first, then the data block, and then the 13-byte reply is read.
		write(ss.buffer);

		write(buffer);
		byte[] reply = new byte[13];
		read(reply);
		Resources.log("Set State ... read reply");
	}

	public long getTimeLagms()
	{
		return STATE_REFRESH_WAIT; 
	}

	protected void finalize() throws Throwable
	{
		super.finalize();

		// Only a handle that is still non-zero is reported and closed, so an explicit close stops
		// a second nclose here.
		if (handle != 0)
		{
			Resources.log("Someone didnt close a handle");
			Resources.log(trace);
			close();
		}
	}

	public void setClock() throws IOException
	{
		Msg8070i sc = new Msg8070i(234, 1, 0, 0);
		sc.setRTC(new RTCClock());
		write(sc.buffer);

		byte[] reply = new byte[13];
		read(reply);
	}

	/// Library functions

	public int getMaxLibraries() { return 1; }

	/**
	 * Only library 0 exists; it counts as present when the first upload cluster is above 2048, so
	 * 2049 gives true and 2048 gives false.
	 */
	public boolean isLibraryPresent(int libnum) throws IOException
	{
		if (libnum != 0)
		{
			Resources.log("LibraryNotFound:  invalid library number=" + libnum);
			return false;
		}

		RB1State state = getState();
		int start = state.getFirstUploadCluster();
		Resources.log("firstUp=" + start + " base=" + 2048);

		if (start <= 2048)
		{
			Resources.log("LibraryNotFound:  getFirstUploadCluster=" + start);
			return false;
		}

		return true;
	}

	public void readLibCluster(int libnum, int sector, byte[] buffer) throws IOException
	{
		Msg8070i gs = new Msg8070i(40, 1, 16384, sector);
		write(gs.buffer);

		read(buffer);
	}

	/**
	 * Walks clusters from start-1 down to 2048, reading each at sector i*32 (cluster 2050 reads
	 * sector 65600) as 8 blocks of 2048 bytes, checked last to first. Signed type 2 blocks are
	 * added at the front, so the list ends up in ascending order. Type 1 and unsigned blocks are
	 * skipped. Any other signed type ends both loops.
	 */
	public List readLibraryBlocks(int libnum) throws IOException
	{
		LinkedList l = new LinkedList();

		int start = getState().getFirstUploadCluster();
		boolean readingData = true;
		for (int i=start-1; i >= 2048 && readingData; i--)
		{
			int loc = i*32;
			Msg8070i gs = new Msg8070i(40, 1, 16384, loc);
			byte[] buffer = new byte[16384];
			write(gs.buffer);
			read(buffer);

			for (int j=7; j >= 0; j--)
			{
				DataBlock block = new DataBlock(buffer, j*2048);

				if(block.hasGoodSig())
				{
					if (block.getType() == 2L)
					{
						l.addFirst(block);
					}
					else if (block.getType() != 1L)
					{
						readingData = false;
						break;
					}
				}
			}
		}

		return l;
	}

	/**
	 * Picks the library name by os.name prefix and falls back to System.mapLibraryName for other
	 * systems; a load failure is only logged, leaving rb1support false.
	 */
	public static void load(File dir)
	{
		File library;

		String os = System.getProperty("os.name");
		Resources.log(os);
		if (os.startsWith("Windows"))  library = new File(dir, "rbjni.dll");
		else if (os.startsWith("Mac")) library = new File(dir, "librbjni.dylib");
		else library = new File(dir, System.mapLibraryName("rbjni"));

		Resources.log("Loading " + library.getAbsolutePath());
		try
		{
			System.load(library.getAbsolutePath());
			rb1support = true;;
		}
		catch (UnsatisfiedLinkError e) 
		{
			Resources.log("cannot load jni: " + e.getMessage());
		}
	}

	/**
	 * Loads the library from a fixed directory, logs present(), sends a raw command byte table,
	 * reads a 13-byte reply and closes the handle.
	 */
	public static void main(String[] args)
	{
		byte[] resetcmd = {0x55, 0x53, 0x42, 0x43, 0x00, 0x00, 0x00, 0x01, 
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xda,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
				0x00, 0x00, 0x00};
		byte[] reply = new byte[13];
		
		try
		{
			File dir = new File("/quabevik/vcc/jni/Release");

			load(dir);

			Resources.log(String.valueOf(present()));

			Quabevik rb = new Quabevik();
			rb.write(resetcmd);
			rb.read(reply);
			rb.close();
		}
		catch (IOException e) { Resources.logStackTrace(e); }
	}


}
