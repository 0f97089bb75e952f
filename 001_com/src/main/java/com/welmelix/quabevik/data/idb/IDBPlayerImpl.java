package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.data.lang.Waveform;
import com.welmelix.quabevik.util.AutoGainController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Player implementation backed by DorsaVo instance.
 */
public class IDBPlayerImpl implements Player, Runnable {
    /**
     * Milliseconds, derived from the frame count. Stays 0 when built from streams.
     */
    private long duration;
    private long audioid;
    /**
     * Receives amplified 16-bit samples and is written as len * 2 bytes, so a decoded buffer must
     * hold at most 3000 samples.
     */
    private byte[] buffer = new byte[6000];

    private Bitstream bitstream;
    private Thread child = null;
    private boolean playing = false;
    private SourceDataLine line = null;
    private long lastPosition = 0;
    private long originalOffset = 0;
    /**
     * Guards line and lastPosition, which getPosition reads from other threads.
     */
    private final Object lineLock = new Object();
    /**
     * Guards playing and child while play and stop start or end the decoding thread.
     */
    private final Object playLock = new Object();
    private WaveformImpl waveform;
    private DorsaVo db;
    private OutputStream out;
    private InputStream in;

    /**
     * Construct a player from a recording in an DorsaVo instance.
     *
     * @param audioid The id of the audio file within the DorsaVo instance.
     * @param db The DorsaVo instance
     * @throws IOException problem reading the database
     */
    public IDBPlayerImpl(long audioid, DorsaVo db) throws IOException {
        this.audioid = audioid;
        this.db = db;
        // FRAMESPERMILLI is 49/1280, so 49 frames give 1280 ms. The cast truncates, so 50 frames
        // give 1306 ms.
        duration = (long) (new AudioAccessImpl(audioid, db).countFrames() / FRAMESPERMILLI);
    }

    /**
     * Construct a player from input & output streams. This is used primarily for
     * interprocess audio processing and may not fully support all Player
     * operations.
     * @param in Input stream of audio data.
     * @param out Output stream of audio data.
     * @throws IOException problem reading or writing data
     */
    public IDBPlayerImpl(InputStream in, OutputStream out) throws IOException {
        this.out = out;
        // Starts true, so the first play() calls stop() first. With no child thread, that only
        // closes and clears the bitstream.
        playing = true;
        this.in = in;
    }

    /**{@inheritDoc}.
     */
    public long getDuration()
    {
        return duration;
    }

    /**{@inheritDoc}.
     */
    public void play(long millis) {
        synchronized(playLock) {
            if (playing)
            {
                // Waits for the old thread to exit and closes its bitstream before a new one is
                // built. playLock is reentrant, so calling stop here is allowed.
                stop();
            }
            originalOffset = millis;
            // Rounded up. 1280 ms gives exactly 49 frames, and 1000 ms gives ceil(38.28) = 39.
            long skip = (long) Math.ceil(millis * FRAMESPERMILLI);
            try {

                if (in == null) {
                    bitstream = new Bitstream(new AudioInputStream(audioid, skip, db));
                } else {
                    in.skip(skip);
                    bitstream = new Bitstream(in);
                }
            } catch (IOException e) {
                Resources.logStackTrace(e);
            }
            // The previous thread's closeLine has already released its line. run() opens a new one
            // on the first decoded frame.
            line = null;
            child = new Thread(this);
            // Set before start() so run()'s loop does not exit at once.
            playing = true;
            child.start();
        }
    }

    /**{@inheritDoc}.
     */
    public void stop() {
        // Holds playLock while polling, so isPlaying() called from other threads blocks until the
        // decoding thread has ended.
        synchronized(playLock) {
            if (playing)
            {
                // run() checks this flag once per frame, so the thread finishes its current frame,
                // including any blocking write, before it exits.
                playing = false;
                if (child != null)
                {
                    // Poll until the playing thread has exited.
                    while(child.isAlive()) {
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e)
                        {}
                    }
                }
                child = null;
                if (bitstream != null) {
                    try
                    {
                        bitstream.close();
                    } catch (BitstreamException e)
                    {
                    }
                }
                bitstream = null;
            }
        }
    }

    /**{@inheritDoc}.
     */
    public long getPosition() {
        // Example: started at 5000 ms, and the line reports 2,000,000 microseconds, so this
        // returns 7000. Once the line is closed, this returns the value closeLine recorded.
        synchronized (lineLock) {
            if (line != null) {
                 // the line position starts at zero, so add the original starting point by hand.
                return line.getMicrosecondPosition() / 1000 + originalOffset;
            }
            return lastPosition;
        }
    }

    /**{@inheritDoc}.
     */
    public boolean isPlaying()
    {
        synchronized(playLock) {
            return playing;
        }
    }

    /**
     * Request PCM amplitude information, notifying the given listener when
     * the values are available.
     *
     * @param listener to notify when waveform data is available (if requested). Use
     *                passed listener for all required synchronization (or none)
     */
    public void getWaveformLater(ActionListener listener) {
        // The first call computes the waveform on a background thread. Later calls fire the
        // listener at once, even while that computation is still running, so amplitudes may not be
        // filled yet.
        if (waveform == null)
        {
            waveform = new WaveformImpl(listener, db);
        } else {
            listener.actionPerformed(new ActionEvent(waveform, 0, "INITIALIZED"));
        }
    }

    /**
     * Request PCM amplitude information.
     *
     * @return Waveform instance with amplitude data
     */
    public Waveform getWaveform() {
        // Computes on the calling thread, unless an object from getWaveformLater already exists.
        if (waveform == null)
        {
            waveform = new WaveformImpl(db);
        }
        return waveform;
    }

    /**{@inheritDoc}.
     */
    public void run() {
        Decoder decoder;
        Header h;
        SampleBuffer output;
        int freq, len;
        boolean done = false;
        // A new controller per run, so gain state does not carry over between play() calls.
        AutoGainController agc = new AutoGainController();
        try
        {
            decoder = new Decoder();
            while (playing) {
                h = bitstream.readFrame();
                // A null header means end of stream. done makes closeLine drain the line and
                // report the full duration.
                if (h == null)
                {
                    done = true;
                    break;
                }

                freq = h.frequency();
                output = null;
                // A frame that fails to decode is logged and skipped. closeFrame below still runs,
                // so reading continues.
                try {
                    output = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                } catch (Exception e)
                {
                    Resources.log("decodeFrame exception: " + e.getMessage());
                }
                bitstream.closeFrame();
                // Only in line mode. The line is opened lazily with the first decoded frame's rate
                // and channel count, and later frames are played in that format.
                if (out == null) {
                    if (line == null && output != null) {
                        openLine(freq, output.getChannelCount());
                    }
                }
                if (output == null) {
                    continue;
                }
                len = output.getBufferLength();
                if (len == 0) {
                    // skip zero-length buffers
                    continue;
                }
                // amplify takes samples per channel, e.g. 2304 interleaved stereo samples give
                // 1152.
                agc.amplify(output.getBuffer(), buffer, output.getChannelCount(), len / output.getChannelCount());
                if (out == null) {
                    line.write(buffer, 0, len * 2);
                } else {
                    out.write(buffer, 0, len * 2);
                }
            }
        } catch (Exception e) {
            Resources.logStackTrace(e);
        } finally {
            // Only in line mode. In stream mode, out is left open.
            if (line != null)
            {
                closeLine(done);
            }
            // Cleared here as well, so isPlaying() turns false on natural end and on errors.
            playing = false;
        }
    }

    private void openLine(int freq, int channels) throws LineUnavailableException {
        synchronized(lineLock) {
            if (line == null) {
                // 16-bit signed little-endian PCM. The bytes amplify produces must be in this
                // layout.
                AudioFormat af = new AudioFormat(freq, 16, channels, true, false);
                line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, af));
                // An 18432-byte buffer. At 44100 Hz stereo (176400 bytes/s), that holds about 104
                // ms.
                line.open(af, 18 * 1024);
                line.start();
            }
        }
    }
    private void closeLine(boolean done) {
        synchronized(lineLock) {
            if (line != null)
            {
                if (done) {
                    line.drain();
                }
                // Read before stop, flush and close reset the line. After a natural end, the full
                // duration is reported.
                lastPosition = done ? duration : line.getMicrosecondPosition() / 1000 + originalOffset;
                line.stop();
                line.flush();
                line.close();
                line = null;
            }
        }
    }

    // waveform creation

    private static double LN10 = Math.log(10);

    /**
     * Holds one amplitude per decoded frame, scaled to 0..127. db is dropped after init, so the
     * object reads the database only once.
     */
    private class WaveformImpl implements Waveform {
        private byte[] amps;
        ActionListener listener;
        DorsaVo db;

        /**
         * Create waveform object for recording by using data extracted from an
         * underlying Player's audio recording. This method isn't called until
         * the first request for amplitude data.
         *
         * @param db database
         */
        public WaveformImpl(DorsaVo db) {
            this.db = db;
            try
            {
                init();
            } catch (Exception e)
            {
                Resources.logStackTrace(e);
            } finally {
                release();
            }
        }

        /**
         * Create waveform object for recording by using data extracted from an
         * underlying Player's audio recording. This method isn't called until
         * the first request for amplitude data.
         *
         * @param listener an ActionListener to be notified by this thread when
         * the waveform's data is available (notified, if non-null, by firing an
         * ActionEvent whose action command is "INITIALIZED")
         * @param db database
         */
        public WaveformImpl(ActionListener listener, DorsaVo db) {
            this.listener = listener;
            this.db = db;
            Thread t = new Thread(new Runnable() {
                        public void run() {
                            try
                            {
                                init();
                                notifyListener();
                            } catch (Exception e)
                            {
                                Resources.logStackTrace(e);
                            } finally {
                                release();
                            }
                        }
            });
            t.start();
        }

        protected void release() {
            db = null;
        }

        protected void init() throws IOException, BitstreamException, DecoderException {
                Decoder decoder = new Decoder();
                int len;
                SampleBuffer output;
                Bitstream bs = new Bitstream(new AudioInputStream(audioid, 0, db));
                double energy, dec;

                // One entry per frame that decoded to a non-empty buffer. Failed frames add
                // nothing, so indices can drift from bitstream frame numbers.
                List energies = new ArrayList();
                Header h;
                // Samples are integers, so energy is 0 or at least 1, and dB is -Infinity or at
                // least 0. Starting max at 0 therefore loses nothing.
                double min=Double.MAX_VALUE, max=0;
                while ( (h = bs.readFrame()) != null) {
                    output = null;
                    try {
                        output = (SampleBuffer) decoder.decodeFrame(h, bs);
                    } catch (Exception e) {
                        // not fatal, skip
                    }
                    bs.closeFrame();
                    if (output != null) {
                        len = output.getBufferLength();
                        if (len <= 0) {
                            continue;
                        }
                        energy = geometricMean(output.getBuffer());
                        dec = decibels(energy);
                        energies.add(new Double(dec));
                        // Silent frames give -Infinity. They are kept out of min and later mapped
                        // to 0.
                        if (!Double.isInfinite(dec)) {
                            min = Math.min(min, dec);
                        }
                        max = Math.max(max, dec);
                    }
                }
                int count = energies.size();
                double range = max - min;
                Resources.log("max=" + max + " min=" + min + " range=" + range);
                amps = new byte[count];
                for (int i=0; i<count; i++) {
                    dec = ((Double) energies.get(i)).doubleValue();
                    // Example: min 20, max 80, frame 50 gives round(127 * 30 / 60) = 64. If every
                    // frame has the same dB, 0/0 is NaN, which rounds to 0.
                    amps[i] = Double.isInfinite(dec) ? 0 : (byte) Math.round(Byte.MAX_VALUE * (dec - min) / range);
                }
        }
        protected void notifyListener() {
            if (listener != null) {
                ActionEvent e = new ActionEvent(this, 0, "INITIALIZED");
                listener.actionPerformed(e);
            }
        }

        /**
         * Returns the square root of the sum of squares, not divided by length. Samples {3, 4}
         * give 5.
         */
        private double geometricMean(short[] sbuf)
        {
            double ds, sum = 0;
            for (int i=0; i<sbuf.length; i++)
            {
                ds = (double) sbuf[i];
                sum += ds * ds;
            }
            return Math.sqrt(sum);
        }

        private double decibels(double energy)
        {
            // 10 * log10(energy), so 100 gives 20. Energy 0 gives -Infinity.
            return 10.0 * Math.log(energy) / LN10;
        }

        /**{@inheritDoc}.
         */
        public byte[] getAmplitudes() {
            // Returns the internal array itself. It is null until init has finished.
            return amps;
        }

        /**{@inheritDoc}.
         */
        public int getAmplitude(int frame) {
            // Throws for frames outside 0..getFrames()-1.
            return amps[frame];
        }

        /**{@inheritDoc}.
         */
        public long getDuration() {
            return (long) (getFrames() / FRAMESPERMILLI);
        }

        /**{@inheritDoc}.
         */
        public int getFrames() {
            return amps.length;
        }
    }

    /**
     * test harness.
     *
     * @param args args
     */
    public static void main(String[] args) {
        try
        {
            long start = System.currentTimeMillis();
            DorsaVo db = DorsaVo.open("/quabevik/db.dat", false);
            Resources.log("open " + (System.currentTimeMillis() - start));
            IDBPlayerImpl player = new IDBPlayerImpl(148, db);
            Resources.log("open " + (System.currentTimeMillis() - start) + " " + player.getDuration());
            player.play(0);
            while(player.isPlaying())
            {
                Resources.log("" + (System.currentTimeMillis() - start) + " " + player.getPosition());
                Thread.sleep(10);
            }
            db.close();
            System.exit(0);
        } catch (Exception e)
        {
            Resources.logStackTrace(e);
        }
    }

    /** Ratio between mp3 frames decoded and milliseconds of duration. */
    public static final double FRAMESPERMILLI = 0.03828125;
}
