/*
 * Treats the device as a mounted volume, found by scanning the directory named by the dev.volumes
 * property (default /Volumes) or the file system roots for one holding both RB2.CFG and RB2.BIN.
 * Device state is the first 512 bytes of RB2.CFG. Most operations are read-modify-write: getState
 * reads that state, an RB2State setter changes it, and setState writes it back. Writes to the
 * device are gated by a write-enable flag that allowWrite toggles in the same way. Libraries are
 * RBLIB.nnn files whose 16384-byte chunks hold 2048-byte data blocks.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.data.access.DataAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Quabevik2 extends BaseQuabevik
{
	/**
	 * Static, so it is shared by all instances; once set, checkAutoRun does nothing for the rest
	 * of the process.
	 */
	private static boolean checkedautorun = false;
	/**
	 * Formats serial numbers to four digits, so 42 becomes "0042".
	 */
	private static DecimalFormat df = new DecimalFormat("0000");


	public static boolean present()
	{
		return getRB2Root() != null;
	}

	public static File getRB2Root()
	{
		return getRB2Root(null);
	}


	/**
	 * Returns the first candidate in listing order that is not in excludes and has both files, or
	 * null when none matches; a null excludes skips nothing.
	 */
	public static File getRB2Root(HashSet<File> excludes)
	{
		File vols = new File(System.getProperty("dev.volumes", "/Volumes"));
		File[] possibles;

		if (vols.exists())
		{
			possibles = vols.listFiles();
		}
		else
		{
			// No /Volumes directory: use the file system roots
			possibles = File.listRoots();
		}

		for (File root : possibles)
		{
			if (excludes != null)
			{
				if (excludes.contains(root)) continue;
			}

			if (dirContainsRB2Files(root)) return root;
		}

		return null;
	}

	private static boolean dirContainsRB2Files(File root)
	{
		File cfg = new File(root, "RB2.CFG");
		File firmware = new File(root, "RB2.BIN");
		return cfg.exists() && firmware.exists();
	}

	/**
	 * Reads RB2.REC in 2048-byte records and stops at a short read or at a record without the
	 * expected two-byte marker. Each whole record is copied to the raw file, and bytes 32 to 2047
	 * (0x7e0 = 2016 bytes) go to the current mp3. A new numbered file (rb2_001.mp3, rb2_002.mp3,
	 * ...) starts at the first record and whenever bit 1 of byte 2 is set.
	 */
	public static void getRec(File rbroot) throws IOException
	{
		byte[] buffer = new byte[2048];

		File cfg = new File(rbroot, "RB2.REC");
		FileInputStream fis = new FileInputStream(cfg);

		File foutraw = new File("H:\\rb2\\rb2.rec");
		FileOutputStream fosraw = new FileOutputStream(foutraw);

		int n=0;
		File fout = null;
		FileOutputStream fos = null;

		while (true)
		{
			int length = fis.read(buffer);
			if (length < 2048)
			{
				System.out.println("End of recordings");
				break;
			}

			if (buffer[0] != 12 || buffer[1] != -37) 
			{
				break;
			}

			if (fout == null || (buffer[2] & 2) != 0)
			{
				n++;
				if (fout != null) fos.close();
				fout = new File("H:\\rb2\\recs\\rb2_" + new DecimalFormat("000").format(n) + ".mp3");
				fos = new FileOutputStream(fout);
			}

			fos.write(buffer, 32, 0x7e0);
			fosraw.write(buffer);
		}
		fis.close();
		if (fos != null) fos.close();
		fosraw.close();
	}


	private File rb2root;




	public Quabevik2()
	{
		rb2root = getRB2Root();
	}

	public Quabevik2(HashSet<File> excludes)
	{
		rb2root = getRB2Root(excludes);
	}

	public File getRoot() { return rb2root; }

	/**
	 * upgrade(InputStream) wraps IO failures in a RuntimeException, so this unwraps the cause to
	 * give callers an IOException again.
	 */
	public void upgrade(File firmware) throws IOException
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(firmware);
			upgrade(fis);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			throw e;
		}
		finally
		{
			if (fis != null) fis.close();
		}
	}

	/**
	 * Copies the stream into RB2.BIN in 2048-byte chunks while adding every byte as unsigned
	 * (bytes 0xff and 0x01 sum to 0x100). Only the low 16 bits go to setUpgrade, and write-enable
	 * is set before the state is saved. The input stream is closed here as well.
	 */
	public void upgrade(InputStream fis)
	{
		RandomAccessFile fo = null;
		try
		{
			File fout = new File(rb2root, "RB2.BIN");
			fo = new RandomAccessFile(fout, "rw");
			allowWrite(true);

			byte[]  buff = new byte[0x800];
			long   checksum = 0;
			int     n = 0;
			while ((n = fis.read(buff)) > 0)
			{
				for (int i = 0; i < n; i++)
					checksum += (short) (buff[i] & 0xff);
				fo.write(buff, 0, n);
			}

			System.out.println("Checksum for upgrade file = " + Long.toHexString(checksum));

			RB2State s = getState();
			s.setUpgrade((int)(checksum & 0xffff));
			s.setWriteEnable(1);
			setState(s);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw new RuntimeException(ioe);
		}
		finally
		{
			try	
			{
				if (fo != null) fo.close();
				if (fis != null) fis.close();
			}
			catch (IOException e) { }
		}
	}

	/**
	 * Builds the expected AUTORUN.INF text and compares it, ignoring case, with up to 2048 bytes
	 * of the existing file. It rewrites the file only when the sizes differ. Before writing, the
	 * length in file-location entry 11 is updated in the config, and write access is enabled
	 * around the rewrite.
	 */
	public void checkAutoRun(File exe)
	{
		File autorun = new File(rb2root, "AUTORUN.INF");
		if (autorun.exists() && !checkedautorun)
		{
			FileInputStream fis = null;
			RandomAccessFile raf = null;
			try
			{
				StringBuffer sb = new StringBuffer();
				sb.append("[AutoRun]\r\n");
				sb.append("OPEN=\"");
				sb.append(exe.getAbsolutePath());
				sb.append("\"\r\n");
				sb.append("ACTION=Run Song and Notes Organiser\r\n");
				sb.append("LABEL=QuabeVik II\r\n");

				fis = new FileInputStream(autorun);
				byte[] buffer = new byte[2048];
				fis.read(buffer);
				fis.close();
				fis = null;

				String oldcontents =  new String(buffer);

				// Set before the comparison, so a failed rewrite is not retried in this process.
				checkedautorun = true;

				if (!oldcontents.equalsIgnoreCase(sb.toString()))
				{
					byte[] bytes = sb.toString().getBytes("UTF-8");
					if (autorun.length() != bytes.length)
					{
						allowWrite(true);
						RB2State st = getState();
						RB2State.FileLocn[] fls = st.getFileLocns();
						fls[11].setLength(bytes.length);
						st.setFileLocns(fls);
						st.setWriteEnable(1);
						st.write(getConfigFile());

						raf = new RandomAccessFile(autorun, "rw");
						raf.write(bytes);
						raf.close();

						allowWrite(false);
					}
				}
			}
			catch (IOException e) { e.printStackTrace(); }
			finally
			{
				try 
				{
					if (raf != null) raf.close();
					if (fis != null) fis.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Sets the reboot flag and saves the state; format follows the same pattern with its own flag.
	 */
	public void reset() throws IOException
	{
		RB2State s = getState();
		s.setReboot();
		setState(s);
	}

	public void format() throws IOException
	{
		RB2State s = getState();
		s.setFormat();
		setState(s);
	}

	public void close()
	{
		// no open handle to close
	}

	public RB2Uploader getUploader(UploadListener l, DataAccess dataAccess) throws IOException
	{
		return new RB2Uploader(l, this, dataAccess);
	}

	/**
	 * Saves the flag as 1 or 0 through a full read-modify-write of the state.
	 */
	public void allowWrite(boolean allow) throws IOException
	{
		RB2State s = getState();
		s.setWriteEnable(allow ? 1 : 0);
		setState(s);
	}

	public RB2State getState() throws IOException
	{
		byte[] buffer = new byte[512];

		FileInputStream fis = new FileInputStream(getConfigFile());
		// A single read must return all 512 bytes; anything shorter raises IOException.
		if (fis.read(buffer) == 512)
		{
			fis.close();
			return new RB2State(buffer);
		}

		fis.close();
		throw new IOException("Cannot read config");
	}

	/**
	 * The state must be an RB2State, otherwise the cast throws ClassCastException.
	 */
	public void setState(State state) throws IOException
	{
		((RB2State)state).write(getConfigFile());
	}

	/**
	 * State comes straight from the config file, so no lag is reported.
	 */
	public long getTimeLagms()
	{
		return 0;
	}

	public void setClock() throws IOException
	{
		RB2State st = getState();
		st.sync();
		setState(st);
	}

	/**
	 * Library numbers are formatted as three digits in getLibFile, so library 3 is RBLIB.003.
	 */
	public int getMaxLibraries() { return 7; }

	public boolean isLibraryPresent(int libnum) throws IOException
	{
		return getLibFile(libnum).exists();
	}

	/**
	 * Callers number sectors from 65536; sector 65600 becomes 64, which is byte offset 32768 in
	 * the file.
	 */
	public void readLibCluster(int libnum, int sector, byte[] buffer) throws IOException
	{
		sector -= 65536;
		readLibClusterZeroOffset(libnum, sector, buffer);
	}

	protected void readLibClusterZeroOffset(int libnum, int sector, byte[] buffer) throws IOException
	{
		File flib = getLibFile(libnum);
		RandomAccessFile raf = new RandomAccessFile(flib, "r");

		// Offsets are 512 bytes per sector, and the read fills at most buffer.length bytes.
		raf.seek(sector*512);
		raf.read(buffer);

		raf.close();
	}

	// Binary search for the end of the signed blocks, then scan backwards collecting song blocks
	public List readLibraryBlocks(int libnum) throws IOException
	{
		LinkedList l = new LinkedList();
		File flib = getLibFile(libnum);

		// Indexes are 16384-byte chunks; with 10 chunks upper starts at 9. The search keeps lower
		// on a signed chunk and upper on an unsigned one, and it assumes signed chunks form a
		// prefix of the file.
		int lower = 0;
		int upper = (int) (flib.length() / 16384L) - 1;

		RandomAccessFile raf = new RandomAccessFile(flib, "r");

		boolean readingData = true;
		while ((upper - lower) > 1)
		{
			byte[] buffer = new byte[16384];
			int current = (upper+lower) / 2;

			raf.seek(current*16384);
			raf.read(buffer);
			DataBlock block = new DataBlock(buffer, 0);

			if(block.hasGoodSig())  lower = current;
			else								 upper = current;
		}

		// Counts chunks scanned since the last song block. After a signed block of another type
		// stops reading, the scan keeps going until 32 such chunks pass without a song block, and
		// any new song block restarts reading.
		int tailendblocks = 0;
		for (int i=upper; (i >= 0) && (readingData || (tailendblocks < 32)); i--)
		{
			byte[] buffer = new byte[16384];

			raf.seek(i*16384);
			int n = raf.read(buffer);
			tailendblocks ++;

			// n/2048 blocks per chunk, so a short final read yields fewer blocks.
			for (int j=(n/2048)-1; j >= 0; j--)
			{
				DataBlock block = new DataBlock(buffer, j*2048);

				if(block.hasGoodSig())
				{
					if (block.getType() == 2L)
					{
						l.addFirst(block);
						readingData = true;
						tailendblocks = 0;
					}
					else if (block.getType() != 1L)
					{
						readingData = false;
						break;
					}
				}
			}
		}

		raf.close();
		return l;
	}

	public Downloader getDownloader(DownloadListener l)
	{
		return new RB2Downloader(l); 
	}

	private File getConfigFile() { return new File(rb2root, "RB2.CFG"); }

	public File getRecFile() { return new File(rb2root, "RB2.REC"); }
	public File getLibFile(int libnum) { return new File(rb2root, "RBLIB." + new DecimalFormat("000").format(libnum)); }
	/**
	 * Stores the size, enables writing, saves, then reset reads the state again and saves it with
	 * the reboot flag.
	 */
	public void setLibFileLength(int libnum, long length) throws IOException
	{
		RB2State st = getState();
		st.setLibSize(libnum, length);
		st.setWriteEnable(1);
		setState(st);
		reset();
	}

	/**
	 * Writes the config directly with the reboot flag set, without touching write-enable.
	 */
	public void setPreferences(int prerecLoopDuration, int powerTimeout, int autospeakerswitch, int internalspeaker, int songbuttoncontrols, RecCtrl[] rcs) throws IOException
	{
		RB2State s = getState();
		s.setInactivityTimeout(powerTimeout);
		s.setPrerecDuration((short) prerecLoopDuration);
		s.setRecCtrls(rcs);
		s.setAutoSpeakerSwitch(autospeakerswitch);
		s.setInternalSpeaker(internalspeaker);
		s.setSongButtonControls(songbuttoncontrols);
		s.setReboot();
		s.write(getConfigFile());
	}

	/**
	 * Gives the serial and mount path, for example "0042 @ /Volumes/X".
	 */
	public String getNameAndPath() throws IOException
	{
		RB2State st = getState();

		return df.format(st.getSerialNum()) + " @ " + getRoot().getPath();
	}


	/**
	 * Upgrades from a fixed firmware path, then formats and resets the device.
	 */
	public static void main(String[] args) 
	{
		Quabevik2 rb = new Quabevik2();
		if (rb == null)
		{
			System.out.println("No RB2");
		}
		else
		{
			try {
				rb.upgrade(new File("D:\\java\\source\\bird\\etc\\RB2.BIN"));
				rb.format();
				rb.reset();
			} catch (IOException e) { e.printStackTrace(); }
		}
	}
}
