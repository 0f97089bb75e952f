/*
 * Plays a 44100 Hz 16-bit mono WAV file through a Java Sound SourceDataLine and computes a coarse
 * amplitude outline of it. play opens a new line and starts a feeder thread running run, which
 * copies bytes from the WavRandomAccessFile into the line; stop signals that thread by clearing
 * child, then closes the line. Playback state (playing, line, child, positions) is guarded by
 * lock, and the position is reported in milliseconds as the line's own played time plus the offset
 * playback started from. The waveform is built on the calling thread by getWaveform, or on a
 * background thread by getWaveformLater, which then notifies its listener.
 */
package com.welmelix.quabevik.tools.wav;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.data.lang.Waveform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class WavPlayerImpl implements Player, Runnable
{
	/**
	 * All reads go through its fillBuffer, which is synchronized, so the playback and waveform
	 * threads can share it.
	 */
	private WavRandomAccessFile wraf;

	private long duration;
	/**
	 * Start position in ms of the current playback, added to the line's played time.
	 */
	private long originalOffset;
	private WaveformImpl waveform;
	private boolean playing;
	private final Object lock = new Object();
	private SourceDataLine line;
	/**
	 * Position captured at the last stop, returned by getPosition while no line is open.
	 */
	private long lastPosition = 0;
	
	/**
	 * Start position converted to samples, read by the feeder thread when it starts.
	 */
	private long childOffset;
	/**
	 * run keeps going only while this still refers to its own thread, so setting it to null or to
	 * a new thread ends the old one.
	 */
	private Thread child;

	public WavPlayerImpl(File f) throws IOException
	{
		wraf = new WavRandomAccessFile(f);
		// Duration in ms at 44100 samples per second: samples * 10 / 441, e.g. 88200 samples →
		// 2000 ms.
		duration = (wraf.getSamples() * 10l) / 441l;
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
		wraf.close();
	}
	
	public void close()
	{
		try
		{
		   wraf.close();
		}
		catch (IOException e)
		{
			Resources.log("ioexception closing: " + e.getMessage());
		}
	}

	public void play(long millis)
	{
		synchronized (lock)
		{
			if (playing)
			{
				// This thread already holds lock, and Java monitors are reentrant, so stop runs
				// under it.
				stop();
			}
			// Milliseconds to samples, e.g. 1000 ms → 44100 samples.
			childOffset = (millis * 441l) / 10l;
			originalOffset = millis;
	
			AudioFormat af = new AudioFormat(44100f, 16, 1, true, false);
			try
			{
				line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class,af));
				// A buffer of 88200 bytes holds one second of 16-bit mono audio at 44100 Hz.
				line.open(af, 88200);
				line.start();
			}
			catch (LineUnavailableException e)
			{
				Resources.logStackTrace(e);
				// On failure playing stays false and no thread is started.
				return;
			}

			playing = true;
			child = new Thread(this);
			child.start();
		}
	}
	
	public void stop()
	{
		synchronized (lock)
		{
			if (!playing)
			{
				return;
			}
			
			playing = false;
			child = null;
			line.stop();
			// Read before flush and close so the line's played time is still available.
			lastPosition = (line.getMicrosecondPosition() / 1000) + originalOffset;
			line.flush();
			line.close();
			line = null;
		}
	}
	
	public boolean isPlaying()
	{
		synchronized (lock)
		{
			return playing;
		}
	}

	/**
	 * Builds the waveform on the calling thread the first time; later calls return the same
	 * object.
	 */
	public Waveform getWaveform()
	{
		if (waveform == null)
		{
			waveform = new WaveformImpl();
		}
		return waveform;
	}

	/**
	 * With no waveform yet, creates one whose calculation runs on a new thread and calls the
	 * listener when done; otherwise the listener is called at once on this thread with the
	 * existing waveform as source.
	 */
	public void getWaveformLater(ActionListener listener)
	{
		if (waveform == null)
		{
			waveform = new WaveformImpl(listener);
		}
		else
		{
			listener.actionPerformed(new ActionEvent(waveform, 0, "INITIALIZED"));
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public long getPosition()
	{
		synchronized (lock)
		{
			if (line != null)
			{
				return ((line.getMicrosecondPosition() / 1000) + originalOffset);
			}
			return lastPosition;
		}
	}

	private class WaveformImpl implements Waveform
	{
		private ActionListener listener;
		private int frames;
		/**
		 * One value from 0 to 127 per frame of 1152 samples.
		 */
		private byte[] amps;

		public WaveformImpl()
		{
			calculate();
		}

		public WaveformImpl(ActionListener listener)
		{
			this.listener = listener;
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						calculate();
						notifyListener();
					}
					catch (Exception e)
					{
						Resources.logStackTrace(e);
					}
				}
			});
			t.start();
		}

		private void calculate()
		{
			// Frames of 1152 samples, 2304 bytes each; trailing samples that do not fill a whole
			// frame are left out.
			frames = wraf.getSamples() / 1152;
			amps = new byte[frames];

			double min = Double.MAX_VALUE;
			// Starting max at 0 works because every db is at least 0, energy being clamped to 1
			// before the logarithm.
			double max = 0;

			byte[] buffer = new byte[2304];
			short[] sbuf = new short[1152];
			double[] energies = new double[frames];

			int i;
			for (i = 0; i < frames; i++)
			{
				try
				{
					wraf.fillBuffer(i * 2304, buffer, 2304);
				}
				catch (IOException e)
				{
					Resources.logStackTrace(e);
				}

				for (int j = 0; j < 1152; j++)
				{
					// Little-endian sample: the high byte keeps its sign, and the low byte is
					// masked to stop sign extension; e.g. bytes 0x34, 0x12 → 0x1234 = 4660.
					sbuf[j] = (short) ((buffer[j * 2 + 1] << 8) | (buffer[j * 2] & 0xff));
				}

				double energy = geometricMean(sbuf);
				double db = decibels(Math.max(energy, 1.0));
				energies[i] = db;

				min = Math.min(min, db);
				max = Math.max(max, db);
			}

			double range = (max - min);
			for (i = 0; i < frames; i++)
			{
				// Scales each frame linearly between the quietest and loudest frames; e.g. min 20
				// dB, max 60 dB, frame 40 dB → 127 * 20 / 40 = 63.5, rounded to 64.
				amps[i] = (byte) Math.round((127 * (energies[i] - min)) / range);
			}
		}

		public byte[] getAmplitudes()
		{
			return amps;
		}

		public int getAmplitude(int frame)
		{
			// amps stays null until calculate allocates it, so a waveform still being computed in
			// the background reports 0 until then.
			if (amps != null)
			{
				return amps[frame];
			}
			return 0;
		}

		public long getDuration()
		{
			return duration;
		}

		public int getFrames()
		{
			return frames;
		}

		protected void notifyListener()
		{
			if (listener != null)
			{
				ActionEvent e = new ActionEvent(this, 0, "INITIALIZED");
				listener.actionPerformed(e);
			}
		}

		/**
		 * Returns the square root of the sum of the squared samples in the frame.
		 */
		private double geometricMean(short[] sbuf)
		{
			double sum = 0;
			for (int i = 0; i < sbuf.length; i++)
			{
				double ds = (double)sbuf[i];
				sum += ds * ds;
			}
			return Math.sqrt(sum);
		}
		
		private double decibels(double energy)
		{
			// Ten times the base-10 logarithm, taken as the natural log divided by ln 10.
			return (10.0 * Math.log(energy)) / LN10;
		}
	}
	
	public void run()
	{
		Thread me = Thread.currentThread();
		
		// childOffset counts samples; times 2 gives the byte offset into the sample data.
		long workingOffset = childOffset * 2;
		byte[] buffer = new byte[2048];
		while (child == me)
		{
			synchronized (lock)
			{
				// Rechecked under lock because stop may have run between the loop test and taking
				// the lock.
				if (child != me)
				{
					return;
				}
				int avail = line.available();
				// Reads and writes only when the line reports more than 1000 free bytes; otherwise
				// sleeps 10 ms and checks again.
				if (avail > 1000)
				{
					int len;
					try
					{
						len = wraf.fillBuffer(workingOffset, buffer, buffer.length);
					}
					catch (IOException e)
					{
						Resources.logStackTrace(e);
						return;
					}
					if (len == -1)
					{
						// At the end of the data, drain lets the queued audio finish, then stop
						// clears child and closes the line, ending this loop.
						line.drain();
						stop();
						return;
					}
					
					line.write(buffer, 0, len);
					workingOffset += len;
				}
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ignore)
					{
						
					}
				}
			}
		}
	}
	
	
	private static double LN10 = Math.log(10.0);

	/**
	 * Manual check: plays, stops, restarts at 1000 ms, stops again, then exits.
	 */
	public static void main(String[] args)
	{
		try
		{
			WavPlayerImpl wp = new WavPlayerImpl(new File("/quabevik/testlarge.wav"));
			wp.play(0l);
			Thread.sleep(2000l);
			wp.getWaveform();
		   wp.stop();
			Thread.sleep(1000l);
			wp.play(1000l);
			Thread.sleep(2000l);
			wp.stop();
			Thread.sleep(5000l);
			System.exit(0);
		}
		catch (Exception e)
		{
			Resources.logStackTrace(e);
		}
	}
}
