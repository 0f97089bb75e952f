/*
 * Records a fixed-length mono clip from the audio input, scales and trims it, plays it back, and
 * then saves it as a headerless .raw file for the current library node. start() launches a
 * Recorder thread that reads and throws away input while idle. record(node) arms it, so the next
 * loop pass fills buffer, posts progress, normalizes, and starts a Player. The Player plays the
 * trimmed samples and then calls save(). buffer, samples and current are shared across these
 * threads. playback replays a saved .raw through RePlayer, or beeps when neither .raw nor .mp3
 * exists.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.Toolkit;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JProgressBar;

public class RecordAnnouncements
{
    /**
     * The capture line. sdl is the playback line; both use format.
     */
    private TargetDataLine tdl;
    private SourceDataLine sdl;
    private int samples=0;
    /**
     * Volatile, so the Recorder thread sees the value set by record() and the reset it makes
     * itself.
     */
    private volatile boolean recording;
    private AudioFormat format;
    protected volatile boolean running=false;

    public static final int SPF=1152;   // mp3 samples per frame
    public static final int BPF=SPF*2;   // bytes per frame (16-bit mono: 2 bytes per sample)
    public static final int FRAMES=100; // max mp3 frames to capture

    /**
     * Absolute sample level above which normalize treats a sample as sound when it looks for the
     * clip's first and last samples.
     */
    public static final int TALK_THRESHOLD=300;
    public static final int CLICK_GATE=800;  // leading samples ignored when looking for sound
    public static final float SILENCE_THRESHOLD=TALK_THRESHOLD;  // average level

    public static final float PEAK_LEVEL=5177.186f;   // target peak after normalization

    public static final int BORDER_SAMPLES=1200; // included for playback
    public static final int DEFAULT_TICKS=30;
    /**
     * 100×2304 = 230400 bytes, or 115200 samples, about 2.6 s at 44.1 kHz.
     */
    private byte[] buffer=new byte[FRAMES*BPF];   // maximum for 100 mp3 frames
    private float[] processed=new float[FRAMES*SPF]; // for processing audio
    JProgressBar progressBar;
    File announcementsDir;
    LibraryNode current;
    RecordListener listener;


    public RecordAnnouncements(File announcementsDir, JProgressBar progressBar, RecordListener listener)
        throws LineUnavailableException
    {
        this.announcementsDir=announcementsDir;
        this.progressBar=progressBar;
        this.listener=listener;

        // 44.1 kHz, 16-bit, mono, signed, big-endian: 2-byte frames in high-byte-first order, the
        // order getShort and putShort expect.
        format=new AudioFormat(44100.0f, 16, 1, true, true);
        tdl=(TargetDataLine)AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
        sdl=(SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
        // The line's internal buffer holds ten mp3 frames: 2×1152×10 = 23040 bytes.
        tdl.open(format, format.getFrameSize()*SPF*10);
        sdl.open(format, format.getFrameSize()*SPF*10);
    }


    protected void save()
        throws IOException
    {
        if(current!=null)
        {
            File raw=current.getAnnouncementFile(announcementsDir, ".raw");
            DataOutputStream out=new DataOutputStream(new FileOutputStream(raw));
            // Writes only the trimmed samples, 2 bytes each, with no header.
            out.write(buffer, 0, samples*2);
            out.flush();
            out.close();
            listener.saveComplete();
        }
    }


    public void start()
    {
        try
        {
            // Reopens lines that a previous stop() closed, so start() can follow stop().
            if(!tdl.isOpen()) tdl.open(format, format.getFrameSize()*SPF*10);
            if(!sdl.isOpen()) sdl.open(format, format.getFrameSize()*SPF*10);
        }
        catch(LineUnavailableException e)
        {
            e.printStackTrace();
            return;
        }
        Thread t=new Thread(new Recorder());
        // Set before the thread starts, so its loop does not exit at once.
        running=true;
        t.start();
    }


    public void stop()
    {
        running=false;
        tdl.stop();
        tdl.close();
        sdl.close();
    }


    public void record(LibraryNode n)
    {
        // Only arms recording; the Recorder begins capture on its next loop pass, after the
        // current discard read returns.
        current=n;
        recording=true;
    }


    /**
     * Beeps only when neither file exists; if only an .mp3 exists, nothing is played.
     */
    public void playback(LibraryNode n)
    {
        File sound=n.getAnnouncementFile(announcementsDir, ".raw");
        if(sound.exists())
        {
            Thread replayer=new Thread(new RePlayer(sound));
            replayer.start();
        }
        else
        {
            sound=n.getAnnouncementFile(announcementsDir, ".mp3");
            if(!sound.exists())
                Toolkit.getDefaultToolkit().beep();
        }
    }


    /**
     * Called by name from the Recorder through AwtUtil.invokeLater.
     */
    public void setProgress(Integer percent)
    {progressBar.setValue(percent.intValue());}


    private class Recorder
        implements Runnable
    {
        public void run()
        {
            // While idle, each loop pass reads one frame and throws it away.
            byte[] dummy=new byte[BPF];
            tdl.start();
            while(running)
            {
                if(!recording)
                {tdl.read(dummy, 0, dummy.length);}
                else
                {
                    int progress;
                    listener.recordStarted();
                    // Fills the whole buffer frame by frame. Progress for i=99 is round(99.0) =
                    // 99, so 100 is never posted here.
                    for(int i=0; i<FRAMES; i++)
                    {
                        tdl.read(buffer, i*BPF, BPF);
                        progress=(int)Math.round(100.0*i/FRAMES);
                        AwtUtil.invokeLater(getThis(), "setProgress", new Integer(progress));
                    }
                    listener.recordComplete();
                    recording=false;

                    // Scale and trim the clip, then play it back (which also saves it)
                    normalize();
                    // The Player uses the buffer and samples that normalize just set, while this
                    // loop goes back to throwing input away.
                    new Thread(new Player()).start();
                }
            }
        }


        // Normalize to the peak level and trim leading and trailing silence,
        // keeping a border of samples around the detected sound.
        private void normalize()
        {
            // If no sample past CLICK_GATE rises above the threshold, first stays 0; if no sample
            // does at all, last stays 0.
            float max=0;
            int first=0;
            int last=0;
            float avg;
            float sum=0;
            float sample;
            for(int i=0; i<buffer.length; i+=2)
            {
                sample=getShort(buffer, i);
                float absamp=Math.abs(sample);
                if(i==0||absamp>max)
                    max=absamp;
                if(first==0&&absamp>TALK_THRESHOLD&&i/2>CLICK_GATE)
                    first=i/2;
                if(absamp>TALK_THRESHOLD)
                    last=i/2;
                sum+=sample;
                processed[i/2]=sample;
            }
            avg=sum/processed.length;

            // With an all-zero clip, max is 0 and scale is Infinity; each 0×Infinity is NaN, and
            // the short cast turns NaN into 0.
            float scale=PEAK_LEVEL/max;

            // leading border
            first-=BORDER_SAMPLES;
            // Sound first found at sample 5000 gives 3800. Sound at 1500, or none found (0), gives
            // a value below 800, which is raised to 800.
            if(first<CLICK_GATE) first=CLICK_GATE;
            // trailing border
            last+=BORDER_SAMPLES;
            // With no sound, last becomes 1200, so samples = 1200−800+1 = 401.
            if(last>=processed.length) last=processed.length-1;

            for(int i=first; i<=last; i++)
            {
                processed[i]=processed[i]*scale;
                // Packs the kept samples at the start of buffer, at byte offset (i−first)×2. The
                // original values are read from processed.
                putShort(buffer, (i-first)<<1, (short)processed[i]);
            }
            // need to add silence at the end to get to a full block
            samples=last-first+1;
            // Zeroes the tail, so the Player's whole-frame writes past samples play silence.
            for(int i=2*samples; i<buffer.length; i++)
            {buffer[i]=0;}
        }


        private void putShort(byte[] buf, int offset, short s)
        {
            buf[offset]=(byte)(s>>8);
            buf[offset+1]=(byte)s;
        }


        private short getShort(byte[] buf, int offset)
        {
            int t=buf[offset]<<8;
            t|=buf[offset+1] & 0xff;
            return (short)t;
        }


    }


    private class Player
        implements Runnable
    {
        public void run()
        {
            listener.playbackStarted();
            sdl.start();
            // Writes samples/SPF+1 whole frames, so 2000 samples give 2 frames. Since first ≥ 800,
            // samples ≤ 114400, i stays ≤ 99 and writes stay inside buffer.
            for(int i=0; i<=samples/SPF; i++)
                sdl.write(buffer, i*BPF, BPF);
            // drain waits for the queued audio to finish; stop and flush leave the line ready for
            // the next start.
            sdl.drain();
            sdl.stop();
            sdl.flush();
            try
            {save();}
            catch(IOException e)
            {Resources.logStackTrace(e);}
            listener.playbackComplete();
        }
    }


    private class RePlayer
        implements Runnable
    {
        File sound;
        /**
         * This field hides the outer buffer, so a replay does not overwrite the recorded clip.
         */
        byte[] buffer=new byte[BPF];   // one mp3 frame


        public RePlayer(File sound)
        {
            this.sound=sound;
        }


        public void run()
        {
            sdl.start();
            InputStream in=null;
            try
            {
                in=new FileInputStream(sound);
                // Streams the headerless file in chunks of up to BPF bytes, which are taken to be
                // in the line's format.
                for(int len=in.read(buffer); len!=-1; len=in.read(buffer))
                    sdl.write(buffer, 0, len);
            }
            catch(java.io.IOException e)
            {
                // On a read error the run ends, but the finally block still drains and stops the
                // line.
                return;
            }
            finally
            {
                try
                {
                    if(in!=null) in.close();
                }
                catch(java.io.IOException x)
                {}
                sdl.drain();
                sdl.stop();
                sdl.flush();
            }
        }


    }


    /**
     * Gives the inner classes the outer instance to use as the invokeLater target.
     */
    public RecordAnnouncements getThis()
    {return this;}
}
