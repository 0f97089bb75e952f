/*
 * Records a short spoken announcement for a library node, trims and normalizes it, plays it back,
 * then saves it as a headerless .raw file. start launches a Recorder thread that keeps reading the
 * capture line until stop. record marks a node, and the Recorder then captures a fixed number of
 * frames into the shared buffer. normalize rewrites that buffer in place, a Player thread plays
 * the trimmed clip and then calls save, and the listener hears of each stage. playback replays a
 * saved file on the same output line.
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

public class RecordAnnouncements {
  
  private TargetDataLine tdl;
  private SourceDataLine sdl;
  /**
   * Length in samples of the trimmed clip at the start of buffer; normalize sets it, and Player
   * and save read it.
   */
  private int samples = 0;
  private volatile boolean recording;
  
  protected volatile boolean running = false;
  
  public static final int SPF = 1152;
  /**
   * Bytes per frame: 1152 samples of 2 bytes each.
   */
  public static final int BPF = SPF*2;  
  public static final int FRAMES_PER_SEC = 40;
  public static final int TALK_THRESHOLD = 300;
  public static final int CLICK_GATE = 800;
  public static final float SILENCE_THRESHOLD = 300f;   
  public static final float PEAK_LEVEL = 32767f;
  public static final int BORDER_SAMPLES = 1200;
  public static final int DEFAULT_TICKS = 30;
  
  int frames;
  private byte[] buffer;
  private float[] processed;
  JProgressBar progressBar;
  File announcementsDir;
  LibraryNode current;
  RecordListener listener;
  
  public RecordAnnouncements(File announcementsDir, JProgressBar progressBar, RecordListener listener) 
      throws LineUnavailableException {
    this.announcementsDir = announcementsDir;
    this.progressBar = progressBar;
    this.listener = listener;
    // With the default of 3 seconds this is 120 frames, giving a buffer of 276480 bytes and 138240
    // processed samples.
    frames = FRAMES_PER_SEC*Resources.getInstance().getIntProperty("AnnounceSecs", 3);
    buffer = new byte[BPF*frames];
    processed = new float[SPF*frames];
    AudioFormat format = new AudioFormat(44100, 16, 1, true, true);
    tdl = (TargetDataLine)AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
    sdl = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
    tdl.open(format, BPF*10);
    sdl.open(format, BPF*10);
  }
  
  protected void save() throws IOException {    
    if (current != null) {
      File raw = current.getAnnouncementFile(announcementsDir, ".raw");
      DataOutputStream out = new DataOutputStream(new FileOutputStream(raw));
      // Two bytes per sample, so only the trimmed clip is written.
      out.write(buffer, 0, samples * 2);
      out.flush();
      out.close();      
      listener.saveComplete();
    }
  }
  
  public void start() {
    Thread t = new Thread(new Recorder());
    running = true;
    t.start();
  }
  
  public void stop() {
    running = false;
  }
  
  public void record(LibraryNode n) {
    current = n;
    // Picked up by the Recorder loop, so start must have been called for anything to be captured.
    recording = true;
  }
  
  public void playback(LibraryNode n) {
    File sound = n.getAnnouncementFile(announcementsDir, ".raw");
    if (sound.exists()) {
      // Resolves to the inner RePlayer, which shares this object's output line.
      Thread replayer = new Thread(new RePlayer(sound));
      replayer.start();
    } else {
      sound = n.getAnnouncementFile(announcementsDir, ".mp3");
      if (!sound.exists()) {
        // Beeps only when neither a .raw nor an .mp3 file exists.
        Toolkit.getDefaultToolkit().beep();
      }
    }
  }
  
  private class Recorder implements Runnable {
    public void run() {
      
      byte[] dummy = new byte[BPF];      
      tdl.start();
      
      while (running) {
        if (recording) {
          listener.recordStarted();
          for (int i = 0; i < frames; i++) {
            tdl.read(buffer, i * BPF, BPF);
            // Percent done before this frame: with 120 frames the last update is round(99.17) =
            // 99.
            final int val = (int) Math.round(100d * i / frames);
            // getThis is needed because this refers to the Recorder here; the method is named as a
            // string, so the string must match setProgress.
            AwtUtil.invokeLater(getThis(), "setProgress", Integer.valueOf(val));
          }
          listener.recordComplete();
          recording = false;
          normalize();
          new Thread(new Player()).start();
        } else {
          // keep draining the line while idle
          tdl.read(dummy, 0, dummy.length);
        }
      }
    }
    
    // trims the silence around the speech and scales it to peak level
    private void normalize() {

      float max = 0, sample, absamp, sum = 0, avg;
      int first = 0, last = 0;
      
      // Samples are big-endian 16-bit values, so i steps two bytes at a time and i/2 is the sample
      // index.
      for (int i = 0; i < buffer.length; i+=2) {
        sample = getShort(buffer, i);
        absamp = Math.abs(sample);
        if (i == 0 || absamp > max) {
          max = absamp;
        }
        // first is the first loud sample past the click gate; 0 doubles as not-found, because a
        // real hit is always above 800.
        if (first == 0 && absamp > TALK_THRESHOLD && i/2 > CLICK_GATE) {
          first = i/2;
        }
        if (absamp > TALK_THRESHOLD) {
          last = i/2;
        }
        sum += sample;
        processed[i/2] = sample;
      }
      avg = sum/processed.length;
      float scale = PEAK_LEVEL/max;
      
      // Widens the clip by 1200 samples on each side, clamped to [800, length-1]: speech from 5000
      // to 60000 gives 3800 to 61200, which is 57401 samples. With no loud sample the clip runs
      // from 800 to 1200, which is 401 samples.
      first = first - BORDER_SAMPLES;
      if (first < CLICK_GATE) first = CLICK_GATE;
      last = last + BORDER_SAMPLES;
      if (last >= processed.length) last = processed.length - 1;
      
      for (int i = first; i <= last; i++) {
        processed[i] *= scale;
        // Moves the kept samples to the start of buffer; a write never overtakes the reads,
        // because the target offset is never above the source.
        putShort(buffer, (i - first)<<1, (short) processed[i]);
      }
      
      samples = last - first + 1;
      // Zeroes the rest so that the final partial frame Player writes is silence.
      for (int i = 2 * samples; i < buffer.length; i++) {
        buffer[i] = 0;
      }      
    }
    
    private void putShort(byte[] buf, int offset, short s){
      // High byte first, matching the line's big-endian format.
      buf[offset] = (byte)(s>>8);
      buf[offset+1] = (byte)s;
    }
    
    private short getShort(byte[] buf, int offset) {
      // Sign-extends the high byte and masks the low byte.
      int t = buf[offset]<<8;
      t |= (buf[offset + 1] & 0xFF);
      return (short)t;
    }
  }

  private class Player implements Runnable {
    public void run() {
      listener.playbackStarted();
      sdl.start();

      // Writes samples/SPF + 1 frames to cover the partial last frame: 57401 samples gives 50
      // frames, or 57600 samples.
      for (int i = 0; i <= samples/SPF; i++) {
        sdl.write(buffer, i * BPF, BPF);
      }
      
      sdl.drain();
      sdl.stop();
      sdl.flush();
      try {
        // Saved only after playback has drained.
        save();
      } catch (IOException e) {
        Resources.logStackTrace(e);
      }
      listener.playbackComplete();
    }
  }
  
  /**
   * Inside this class it shadows the top-level RePlayer; it plays through the shared sdl and has
   * no cancel flag.
   */
  private class RePlayer implements Runnable {
    
    File sound;
    byte[] buffer = new byte[BPF];
  
    public RePlayer(File sound) {
      this.sound = sound;
    }
    
    public void run() {
      sdl.start();
      InputStream in = null;
      try {
        in = new FileInputStream(sound);
        int len = in.read(buffer);      
        while (len != -1) {
          sdl.write(buffer, 0, len);
          len = in.read(buffer);        
        }
      } catch (IOException e) {
        return;
      } finally {
        try {if (in != null) in.close();} catch (IOException x) {}
        sdl.drain();
        sdl.stop();
        sdl.flush();
      }
    }
  }
  
  public void setProgress(Integer percent) {
    // Reached from the Recorder through AwtUtil.invokeLater.
    progressBar.setValue(percent);
  }
  
  public RecordAnnouncements getThis() {
    return this;
  }
}
