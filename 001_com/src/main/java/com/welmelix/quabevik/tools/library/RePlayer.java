/*
 * Plays a headerless raw audio file on its own thread, streaming it in BPF-byte chunks to a line
 * opened for 44.1 kHz, 16-bit, mono, signed big-endian samples, the same format
 * RecordAnnouncements records in. play starts a new thread on each call, and stop sets a flag that
 * is checked between chunks.
 */
package com.welmelix.quabevik.tools.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class RePlayer implements Runnable {
  
  private SourceDataLine sdl;
  protected File sound;
  protected byte[] buffer = new byte[RecordAnnouncements.BPF];
  
  protected volatile boolean cancelled = false;
  
  public RePlayer(File sound) throws LineUnavailableException {
    this.sound = sound;
    AudioFormat format = new AudioFormat(44100, 16, 1, true, true);
    sdl = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
    // The line buffer holds 20 chunks of BPF bytes.
    sdl.open(format, RecordAnnouncements.BPF*20);
  }
  
  public void run() {
    sdl.start();
    InputStream in = null;
    try {
      in = new FileInputStream(sound);
      int len = in.read(buffer);      
      // A stop takes effect only after the current chunk has been written.
      while (len != -1 && !cancelled) {
        sdl.write(buffer, 0, len);
        len = in.read(buffer);        
      }
    } catch (IOException e) {
      return;
    } finally {
      try {if (in != null) in.close();} catch (IOException x) {}
      // Runs even after a read error or a stop, so queued audio still finishes before the line
      // stops.
      sdl.drain();
      sdl.stop();
      sdl.flush();
    }
  }
  
  public void play() {
    Thread replayer = new Thread(this);
    // Cleared before the thread starts so that an earlier stop does not end the new run at once.
    cancelled = false;
    replayer.start();
  }
  
  public void stop() {
    cancelled = true;
  }
}
