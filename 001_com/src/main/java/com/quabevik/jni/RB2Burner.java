/*
 * Writes a set of content files onto the device reached through Quabevik2 and checks them
 * afterwards. burn reads the device state and reformats it when the stored file extents are not
 * block aligned. It then walks the file list from the highest index down, giving each file an
 * extent packed down from the top of the card, and uses copyFile to stream its bytes into
 * whichever existing device files cover those blocks. The new extents and serial number go back
 * through setState, optionally followed by a firmware upgrade, and the device is reset. verify
 * compares copies by content, while patchandverify also rewrites mismatched blocks, ignoring the
 * randomised pad bytes of secure library files.
 */
package com.quabevik.jni;

import com.quabevik.jni.RB2State.FileLocn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class RB2Burner 
{
	/**
	 * Each burn clears this and then adds every master file it finds on disk, in the high-to-low
	 * index order of the burn loop.
	 */
	private ArrayList<File> sourcefiles = new ArrayList<File>();
	private ArrayList<File> destfiles = new ArrayList<File>();

	/**
	 * Device handle used for state, write access, upgrade, reset and the root directory holding
	 * the copies.
	 */
	private Quabevik2 rb;

	public RB2Burner(Quabevik2 rb)
	{
		this.rb = rb;
	}

	public void burn(int serialnum, File source, boolean audubon, boolean upgrade) throws IOException
	{
		burn(serialnum, source, null, null, audubon, upgrade);
	}

	/**
	 * A non-null lib000 replaces the entry at index 10 (RBLIB.000) and a non-null pdf replaces any
	 * .PDF entry; the overload above passes null for both, so both then come from source. A
	 * serialnum of zero or less leaves the stored serial unchanged.
	 */
	public void burn(int serialnum, File source, File lib000, File pdf, boolean audubon, boolean upgrade) throws IOException
	{
		sourcefiles.clear();
		destfiles.clear();
		
		RB2State st = rb.getState();

		// Ensure the start block are still all aligned - if not perform a format
		RB2State.FileLocn[] flsold = st.getFileLocns();
		// The first entry (the config file) must be exactly one 512-byte sector, and every later
		// entry must be a whole number of 2048*256 = 524288-byte units, which equals BLOCK_SIZE;
		// for example, 1048576 passes but 1000000 marks the card dirty.
		boolean first = true;
		boolean dirty=false;
		for(FileLocn fl : flsold)
		{
			if (first && fl.getLength()!= RB2Params.BYTES_PER_SECTOR)
				dirty = true;
			if ((fl.getLength()%(RB2Params.BYTES_PER_AUDIOBLOCK*256))!=0 && !first)
				dirty = true;
			first = false;
		}
		if (dirty)
		{
			System.out.println("Dirty");
			// After setFormat the locations are read again into flsnew, but flsold keeps the
			// extents read before it, and copyFile uses flsold to find where the device's existing
			// files sit.
			st.setFormat();
		}
		RB2State.FileLocn[] flsnew = st.getFileLocns();
		
		rb.allowWrite(true);

		// Always burn from last file to first or we will overwrite anyone already burnt.
		File master;
		boolean islibfile;
		// Starts at the top of the card: 8008 - BLOCK_OFFSET gives 8000, the value of BLOCKS, and
		// each placed file moves this down by its size in blocks.
		int fingerinblocks = 8008 - RB2Params.BLOCK_OFFSET;
		File firmware = null;
		// n stops at 1, so index 0, the config file, is never placed or copied and case 0 is never
		// reached.
		for (int n=RB2Params.RB2FILELIST.length-1; n>0; n--)
		{
			String filename = RB2Params.RB2FILELIST[n];
			islibfile = false;

			// complex file location import stuff
			if (filename.startsWith(RB2Params.AUTORUN_FILE))
				master = new File(source, audubon?"AUTORUN_NA.INF":"AUTORUN_ROW.INF");
			else
			if (filename.endsWith(".PDF") && pdf!=null)
				master = pdf;
			else
			if (lib000!=null && n==10)
			{
				// A supplied lib000 fills index 10, which is RBLIB.000 in RB2FILELIST.
				islibfile = true;
				master = lib000;
			}
			else
			{
				// Library files are flagged so that a missing one still reserves space and so that
				// copyFile randomises their pad bytes.
				islibfile = filename.startsWith("RBLIB.");
				master = new File(source, filename);
			}


			// Find new location based on old location
			FileLocn flnew = flsnew[n];
			long length;
			int blocks;

			// Actual file not yet present or doesn't matter
			boolean dummy = false;

			// is the file present?
			if (master!=null && master.exists())
			{
				length = master.length();
				// Rounded up to whole blocks; for example, a 600000-byte file rounds to 1048576
				// bytes, which is 2 blocks.
				blocks = (int)(RB2Params.roundUpToBlock(length)/RB2Params.BLOCK_SIZE);
				sourcefiles.add(master);
				System.out.println("File " + filename + " length=" + length);
			}
			else
			if (islibfile)
			{
				// Make up a dummy length for file placement purposes...100Mb
				length = RB2Params.HOMEGROWNLIBMAX;
				// A missing library still takes HOMEGROWNLIBMAX, which is 200 blocks, so later
				// files are placed below the room it would need, but nothing is copied for it.
				blocks = (int)(RB2Params.roundUpToBlock(length)/RB2Params.BLOCK_SIZE);
				dummy = true;
				System.out.println("Dummy " + filename + " length=" + length);
			}
			else
			{
				System.out.println("File " + filename + " NOT PRESENT");
				// Any other missing file gets a zero-length extent and takes no blocks.
				length = 0;
				blocks = 0;
			}

			// fill in the common stuff, do specials after
			switch(n)
			{
			case 0: case 1:
				break;

			case 2:
				// Only remembered for the upgrade after the state is saved; its extent is left as
				// it was.
				firmware = master;
				break;

			case 3: // common file - backend -  use all remaining space in rb
				// The recording file keeps its start block and stretches up to the current finger;
				// for example, start 300 with the finger at 7000 gives 6700 blocks. Because it is
				// reached after every higher index, it takes whatever space the files above left.
				flnew.setLength((fingerinblocks - flnew.getStartblock()) * RB2Params.BLOCK_SIZE);
				break;

			default:
				// libs above recording
				flnew.setLength(length);

				// Work backwards down the card
				fingerinblocks -= blocks;
				// Files are packed downward: with the finger at 8000, a 2-block file starts at
				// 7998 and the next file ends there.
				flnew.setStartblock( fingerinblocks );

				// Dummy and zero-length entries only reserve space and copy nothing.
				if (length>0 && !dummy)
				{
					try {
						copyFile(master, fingerinblocks, flsold, islibfile, serialnum);
					} catch (Exception e)
					{
						e.printStackTrace();
						// copyFile reports failures as RuntimeException; either way the burn ends
						// here, before the new extents are saved.
						throw new IOException("Copy of " + filename + " failed: " + e.getMessage(), e);
					}
				}
				break;
			}
		}
		
		// Force file locns to be saved in the right order on the faked CFG file
		st.setFileLocns(flsnew);

		if (serialnum>0)
			st.setSerialNum(serialnum);
		
		// The state is handed back before any upgrade and before the reset.
		rb.setState(st);
		
		if (upgrade)
		{
			System.out.println("Copying Firmware and upgrading");
			rb.upgrade(firmware);
		}
			
		rb.reset();
		System.out.println("Done");
	}
	
	/**
	 * Compares every list entry except index 0 that exists under source with the file of the same
	 * name under rb.getRoot(), first by existence and length, then byte by byte in 16 KiB chunks.
	 * A file missing from source is skipped, not failed. Unlike patchandverify, it makes no
	 * exception for randomised pad bytes and repairs nothing.
	 */
	public boolean verify(File source) throws IOException
	{
		File master;
		boolean failed=false;
		for (int n=RB2Params.RB2FILELIST.length-1; n>0; n--)
		{
			String name = RB2Params.RB2FILELIST[n];
			master = new File(source, name);
			if (!master.exists())
				continue;
			
			System.out.println("Verifying " + name);
			File copy = new File(rb.getRoot(), name);
			if (!copy.exists())
			{
				System.out.println("MISSING " + name);
				failed = true;
			}
			else
			if (copy.length()!=master.length())
			{
				System.out.println("LENGTH WRONG " + name);
				failed = true;
			}
			else
			{
				byte[] mbuffer = new byte[16*1024];
				byte[] cbuffer = new byte[16*1024];
				long len = master.length();
				FileInputStream mi = new FileInputStream(master);
				FileInputStream ci = new FileInputStream(copy);
				// len counts the master bytes still expected, so reaching the end of the master
				// while len is above zero is a failure; each pass asks the copy for the same
				// number of bytes the master gave.
				do {
					int bytes = mi.read(mbuffer);
					if (bytes<0)
					{
						if (len>0)
						{
							System.out.println("Cannot read further in master");
							failed = true;
						}
						break;
					}
					else
					if (bytes==0)
					{
						System.out.println("Zero byte read!");
						continue;
					}
					else
					{
						int cbytes = ci.read(cbuffer, 0, bytes);
						if (cbytes!=bytes)
						{
							System.out.println("Mismatch");
						}
						else
						{
							for(int i=0; i<bytes; i++)
							{
								byte mb = mbuffer[i];
								byte cb = cbuffer[i];
								// Every differing byte is reported, not just the first; a copy
								// byte of -1 (0xFF) is printed as BLANK.
								if (mb!=cb)
								{								
									System.out.println(name + "ERROR with " + len + " bytes to go. i=" + i +
											" mb=" + Integer.toHexString(mb) + " cb=" + 
											(cb==-1?"BLANK":Integer.toHexString(cb)));
									failed = true;
								}
							}
						}
						len -= bytes;
					}
				} while (len > 0);
			}
		}
		System.out.println("VERIFY " + (failed?"FAIL":"PASS"));
		return !failed;
	}

	/**
	 * Streams master onto the device from the absolute block startblock, which may span several
	 * device files. For the current block it finds the old extent in flsold that covers it, opens
	 * that device file and writes from the matching offset to the end of the extent. It then moves
	 * block past that extent and keeps scanning until the source is used up. With secure set,
	 * bytes 21 to 31 of every 2048-byte audio block are randomised, and the first buffer carries
	 * two check values from getCheckData(serial).
	 */
	private void copyFile(File master, int startblock, FileLocn[] flsold, boolean secure, int serial) 
	{		
		FileInputStream in = null;
		RandomAccessFile out = null;
		byte[] buffer = new byte[RB2Params.WRITE_BUFF_SIZE];
		long tstart = System.currentTimeMillis();
		int block = startblock;
		CheckParams checkparams = null;
		if (secure)
			checkparams = getCheckData(serial);
		boolean firstblock = true;
		
		try
		{
			in = new FileInputStream(master);
			long bytesleft = master.length();
			int len;
			int blocksinfile;
			int blockoffset;

			// write out the data with audio content randomised
			while (true)
			{
				// Passes over all 15 list entries repeatedly; each extent written advances block,
				// so a later pass can find the file covering the next block.
				for(int filenum=0;filenum<15;filenum++)
				{
					FileLocn fl = flsold[filenum];
					File dest = new File(rb.getRoot(), RB2Params.RB2FILELIST[filenum]);
					blockoffset = block-fl.getStartblock();
					blocksinfile = (int)(RB2Params.roundUpToBlock(fl.getLength())/RB2Params.BLOCK_SIZE);
					// A missing or wrongly sized device file is fatal only when it covers the
					// current block; otherwise it is reported and skipped.
					if (fl.getLength()>0)
					{
						if (!dest.exists())
						{
							System.out.println("Missing dest file " + dest.getName());
							if (blockoffset>=0 && blockoffset<blocksinfile)
								throw new IOException("Missing dest file " + dest.getName());
							continue;
						}
						if (dest.length()!=fl.getLength())
						{
							System.out.println("Invalid length of " + dest.getName() + " should be " + fl.getLength() + " but showing " + dest.length());
							if (blockoffset>=0 && blockoffset<blocksinfile)
								throw new IOException("Invalid length of " + dest.getName());
							continue;
						}
					}
					if (blockoffset>=0 && blockoffset<blocksinfile)
					{
						// buffer.length equals BLOCK_SIZE, so this is one buffer per remaining
						// block of the extent; for example, a 10-block extent entered at offset 4
						// needs 6 buffers.
						long bufferstowrite = (blocksinfile-blockoffset)*(RB2Params.BLOCK_SIZE/buffer.length);
						System.out.println("Left="+bytesleft + ", hole=" + (1l*bufferstowrite*RB2Params.BLOCK_SIZE) +
						    " in " + dest.getName() + " blockoffset=" + blockoffset);
						// In rwd mode each update to the file content is written synchronously to
						// the device.
						out = new RandomAccessFile(dest, "rwd");
						out.seek(blockoffset*RB2Params.BLOCK_SIZE);
						while (bufferstowrite-- > 0)
						{
							len = in.read(buffer);
							if (secure)
							{
								// A buffer holds 256 audio blocks; in each, the 11 bytes from
								// offset 21 are replaced, matching the 21 to 31 range that
								// patchandverify skips in secure mode.
								for(int audioblock=0; audioblock<(RB2Params.BLOCK_SIZE/RB2Params.BYTES_PER_AUDIOBLOCK); audioblock++)
									for(int i=0; i<11; i++)
										buffer[audioblock*RB2Params.BYTES_PER_AUDIOBLOCK+21+i] = (byte)Math.floor(Math.random()*256);
							}
								
							if (secure && firstblock && checkparams!=null)
							{
								// For non-negative serials getCheckData gives a blockoffset from 3
								// to 255, so both check bytes, at offsets 24 and 30 of that audio
								// block, lie inside this first buffer.
								buffer[checkparams.blockoffset*RB2Params.BYTES_PER_AUDIOBLOCK+21+3] = (byte)checkparams.pad3;
								buffer[checkparams.blockoffset*RB2Params.BYTES_PER_AUDIOBLOCK+21+9] = (byte)checkparams.pad9;
								firstblock = false;
							}

							// Only the bytes actually read are written, so the last partial buffer
							// is shorter than a block; reaching zero bytes left or the end of the
							// stream ends the whole copy.
							if (len>0)
							{
								bytesleft -= len;
								out.write(buffer, 0, len);
							}
							if (len==0)
								continue;

							if (bytesleft==0 || len<0)
							{
								in.close();
								out.close();
								long t = System.currentTimeMillis()-tstart;
								// Throughput is bytes per millisecond, labelled Kbps; a time of 0
								// ms prints INFINITE instead of dividing by zero.
								System.out.println("Wrote " + master.length() + " bytes in " + t + "ms = " + (t==0?"INFINITE":master.length()/t) + "Kbps");
								return;
							}
							
							// Monitor the data flow
							if (bufferstowrite%10==0)
								System.out.println("Bufferstowrite = " + bufferstowrite);
						}
						// The next target is the first block after this extent.
						block += (blocksinfile-blockoffset);
					}
				}
			}
		}
		catch(IOException ex)
		{
			System.out.println("Oooops" + ex.getMessage());
			// Turned into an unchecked exception, which burn catches and reports as a failed copy
			// of this file.
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			try {
				if (in!=null)
					in.close();
				if (out!=null)
					out.close();
			} catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * Derives, from the serial number alone, which audio block of the first buffer holds the check
	 * bytes and their two values, each masked to 8 bits. By operator precedence check1 is
	 * (serial>>8) plus (((serial&0xff)<<8)%231). The same serial always gives the same result.
	 */
	public CheckParams getCheckData(int serialnumber)
	{
		int blocksoffset = 3 + ((serialnumber^0xa5b4)%253);
		int check1 = (serialnumber>>8) + ((serialnumber&0xff)<<8)%231;
		check1 &= 0xff;
		int check2 = (check1 * serialnumber) ^ 0x73;
		check2 &= 0xff;
		return new CheckParams(blocksoffset, (byte)check1, (byte)check2);
	}

	/**
	 * Holds getCheckData's result; as an inner class, each instance belongs to an RB2Burner.
	 */
	public class CheckParams
	{
		public int blockoffset;
		public byte pad3, pad9;
		public CheckParams(int offset, byte p3, byte p9)
		{
			blockoffset = offset;
			pad3=p3;
			pad9=p9;
		}
	}
	
	/**
	 * Checks and repairs the installer files against burnroot: the _ROW autorun variant, the
	 * upgrade image, RB2MAC.DMG and SETUP.EXE, plus the PDF and RBLIB.000 when given, with the
	 * library compared in secure mode. &= still evaluates each call after an earlier failure, so
	 * every file is checked and patched, and any failure ends with a device reset.
	 */
	public boolean patchandverify(File burnroot, File libfile, File pdffile)
	{
		boolean good;
		good = patchandverify(new File(burnroot, RB2Params.AUTORUN_FILE.replace(".INF", "_ROW" + ".INF")),new File(rb.getRoot(), RB2Params.AUTORUN_FILE),false);
		good &= patchandverify(new File(burnroot, RB2Params.UPGRADE_FILE),new File(rb.getRoot(), RB2Params.UPGRADE_FILE),false);
		good &= patchandverify(new File(burnroot, "RB2MAC.DMG"),new File(rb.getRoot(), "RB2MAC.DMG"),false);
		good &= patchandverify(new File(burnroot, "SETUP.EXE"),new File(rb.getRoot(), "SETUP.EXE"),false);

		if (pdffile!=null)
			good &= patchandverify(pdffile,new File(rb.getRoot(), "RBREADME.PDF"),false);

		if (libfile!=null)
			good &= patchandverify(libfile,new File(rb.getRoot(), RB2Params.LIB_FILE_ROOT + "000"),true);

		System.out.println("PATCHANDVERIFY = " + good);
		if (!good)
			try {
				rb.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return good;
	}
	
	/**
	 * Compares copy with master one BLOCK_SIZE chunk at a time, reading both at the same offset.
	 * At the first differing byte in a chunk (outside offsets 21 to 31 of each audio block when
	 * secure), it enables writing, rewrites the whole chunk from master and moves on. A repaired
	 * file still returns false, as do a missing copy and a wrong length, neither of which is
	 * repaired.
	 */
	public boolean patchandverify(File master, File copy, boolean secure)
	{
		boolean good = true;
		System.out.print(copy.getName() + " - ");
		if (!copy.exists())
		{
			System.out.print("MISSING");
			good = false;
		}
		else
		if (copy.length()!=master.length())
		{
			System.out.print("LENGTH WRONG");
			good = false;
		}
		else
		{
			byte[] mbuffer = new byte[(int)RB2Params.BLOCK_SIZE];
			byte[] cbuffer = new byte[(int)RB2Params.BLOCK_SIZE];
			int nblock = 0;
			RandomAccessFile fo = null;
			FileInputStream m = null;

			try
			{
				m = new FileInputStream(master);		
				fo = new RandomAccessFile(copy, "rwd");			

				int bytes;
				do {
					bytes = m.read(mbuffer);
					if (bytes<0)
						break;

					else
					if (bytes==0)
					{
						System.out.print("Zero byte read!");
						break;
					}

					else
					{
						fo.seek(1l*nblock*RB2Params.BLOCK_SIZE);
						System.out.print(".");
						int offsetinaudioblock;
						int cbytes = fo.read(cbuffer, 0, bytes);
						if (cbytes!=bytes)
						{
							System.out.print("Mismatch");
							good = false;
							break;
						}
						for(int i=0; i<bytes; i++)
						{
							// randomised padding bytes are allowed to differ
							if (secure)
							{
								offsetinaudioblock = i % RB2Params.BYTES_PER_AUDIOBLOCK;
								if (offsetinaudioblock>=21 && offsetinaudioblock<32)
									continue;
							}
							byte mb = mbuffer[i];
							byte cb = cbuffer[i];
							if (mb!=cb)
							{
								System.out.print(nblock);
								System.out.print(",");
								good = false;
								// overwrite
								rb.allowWrite(true);
								fo.seek(1l*nblock*RB2Params.BLOCK_SIZE);
								fo.write(mbuffer, 0, bytes);
								break;
							}
						}
						nblock++;
					}
				} while (true);
			} catch (Exception e) {
				System.out.print("Exception " + e.getMessage());
				e.printStackTrace();
				good = false;
			} finally {		
				try {
					if (m!=null)
						m.close();
					if (fo!=null)
						fo.close();			
				} catch (Exception e) {}
			}
		}
		System.out.println(good?" GOOD" : " BAD");
		return good;
	}

	/**
	 * Command-line burn: args[0] is the serial number, replacing the one read from the state, and
	 * args[1] is the source folder. It burns with the non-audubon autorun and a firmware upgrade,
	 * waits until BaseQuabevik reports a device again, then checks the clock.
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		boolean failed = false;
		Quabevik2 rb = new Quabevik2();
		RB2State st = rb.getState();
		rb.setClock();
		long tstart, tend;
		tstart = System.currentTimeMillis();
		int serialNum = st.getSerialNum();
		serialNum = Integer.parseInt(args[0]);
		File master = new File(args[1]);

		System.out.println(serialNum + " = [" + st.getIDStr() + "] ");

		RB2Burner burner = new RB2Burner(rb);
		burner.burn(serialNum, master, false, true);

		System.out.println("Waiting for RB to go");
		Thread.sleep(1000);
		System.out.println("Waiting for RB to come back");
		while (BaseQuabevik.getQuabevik()==null)
			Thread.sleep(1000);
		st = rb.getState();
		// Drift is device RTC minus host time, taken as a percentage of the run's elapsed time;
		// for example, 600 ms over 120000 ms is 0.5% and passes, and anything beyond 1% fails.
		long drift = st.getRTC().getTime()-System.currentTimeMillis();
		tend = System.currentTimeMillis();
		double driftpercent = 100d*(drift)/(tend-tstart);
		boolean clockok = Math.abs(driftpercent)<=1;
		failed |= !clockok;
		System.out.println("CLOCK DRIFT = " + drift + " (" + driftpercent + "%) " + 
				(clockok?"PASS":"FAIL"));		

		// display overall results
		System.out.println("RESULTS: " + serialNum + (failed?"FAILED":"PASSED"));
	}
	
}
