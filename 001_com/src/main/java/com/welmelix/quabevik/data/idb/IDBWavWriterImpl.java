/*
 * Decodes the MP3 audio stored under audioid into 16-bit signed little-endian PCM on a background
 * thread and saves it as a WAVE file. writeWav starts run on a new thread and waits up to two
 * seconds on monitor for run to read the first frame header's sample rate into frequency. It then
 * wraps the read end of the pipe as a mono stream of unknown length, and AudioSystem.write
 * consumes it while run fills the write end. The pipe and frequency are the state the two threads
 * share, and the file ends when run closes its end of the pipe.
 */
package com.welmelix.quabevik.data.idb;

import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.access.WavWriter;
import com.welmelix.quabevik.util.AutoGainController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Wav output writer implementation backed by DorsaVo instance and helpers.
 */
public class IDBWavWriterImpl implements WavWriter, Runnable {
    private long audioid;
    /**
     * Holds one frame's amplified samples. len * 2 bytes are written from it, so 1152 samples need
     * 2304 bytes.
     */
    private byte[] buffer = new byte[3000];

    private Bitstream bitstream;
    private DorsaVo db;
    private PipedInputStream pipe;
    private Object monitor;
    /**
     * A value of -1 means no frame header has been read yet. run sets it only once, from the first
     * header.
     */
    private int frequency = -1;

    /**
     * Construct a writer to handle db access.
     *
     * @param audioid The id of the audio file within the DorsaVo instance.
     * @param db The DorsaVo instance
     * @throws IOException problem reading the database
     */
    public IDBWavWriterImpl(long audioid, DorsaVo db) throws IOException {
        monitor = new Object();
        this.audioid = audioid;
        this.db = db;
        // The pipe is not connected yet. run attaches the writing end when it starts.
        pipe = new PipedInputStream();
    }

    /**{@inheritDoc}.
     */
    public void writeWav(File f) throws IOException {
        Thread t = new Thread(this);
        t.start();
        try {
            synchronized(monitor) {
                // If no header arrives within the two seconds, frequency stays at -1 and the
                // exception below is raised.
                monitor.wait(2000);
            }
        } catch (InterruptedException e) {
        }
        if (frequency > 0) {
            // The arguments give 16-bit samples, one channel, signed values and little-endian byte
            // order (bigEndian is false).
            AudioFormat af = new AudioFormat(frequency, 16, 1, true, false);
            // A length of -1 means the length is unknown, so AudioSystem.write reads until the
            // pipe reports end of stream.
            javax.sound.sampled.AudioInputStream ais = new javax.sound.sampled.AudioInputStream(getPipedStream(), af, -1L);
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
        } else {
            throw new IOException("Audio frequency could not be determined");
        }
    }

    /**{@inheritDoc}.
     */
    public InputStream getPipedStream() {
        return pipe;
    }

    /**{@inheritDoc}.
     */
    public void run() {
        try {
            bitstream = new Bitstream(new AudioInputStream(audioid, 0, db));
            PipedOutputStream pos = new PipedOutputStream(pipe);
            Decoder decoder;
            AutoGainController agc = new AutoGainController();

            Header h;
            SampleBuffer output;
            int len;
            decoder = new Decoder();
            for (h = bitstream.readFrame(); h != null; h = bitstream.readFrame()) {
                if (frequency == -1) {
                    synchronized(monitor) {
                        // The sample rate is set inside the lock so that the notify wakes the
                        // thread waiting in writeWav.
                        frequency = h.frequency();
                        monitor.notify();
                    }
                }
                output = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                if (output != null) {
                    len = output.getBufferLength();
                    if (len > 0) {
                        agc.amplify(output.getBuffer(), buffer, output.getChannelCount(), len / output.getChannelCount());
                        // Each 16-bit sample takes two bytes, so len samples fill len * 2 bytes of
                        // buffer.
                        pos.write(buffer, 0, len * 2);
                    }
                }
                bitstream.closeFrame();
            }
            pos.flush();
            // Closing the writing end gives the reader its end of stream, which lets
            // AudioSystem.write finish the file.
            pos.close();
            bitstream.close();
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

    /**
     * test harness.
     *
     * @param args args
     */
    public static void main(String[] args) {
        try {
            DataAccessBridge dab = new DataAccessBridge(null, false);
            // Opens the default data access and fetches a writer for one fixed audio id. The
            // output file is taken from the first argument.
            WavWriter ww = dab.getDataAccess().getWavWriter(9680000349296L);
            ww.writeWav(new File(args[0]));
        } catch (Exception e) {
            Resources.logStackTrace(e);
        }
    }

    /** Ratio between mp3 frames decoded and milliseconds of duration. */
    public static final double FRAMESPERMILLI = 0.03828125;
}
