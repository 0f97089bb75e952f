/*
 * Builds the byte layout of a RIFF/WAVE header from fixed chunk templates, for subclasses that
 * supply write and the overall length. Each write method copies its template into a fresh array,
 * patches little-endian fields at the named offsets from the protected state, and writes the array
 * to the stream, so the shared templates stay unchanged. The setters fill that state first, and
 * writeHeader calls getOverallLength, so a subclass's sizes must be settled before it writes. The
 * eyre chunk is optional: it is written and counted only when a start time has been set.
 */
package com.welmelix.quabevik.tools.wav;

import java.io.IOException;

import org.apache.poi.util.LittleEndian;
import java.io.OutputStream;
import java.util.Date;

public abstract class WavHeader {

   /**
    * RIFF tag, then four bytes for the size of everything after the first eight bytes (filled in
    * by writeHeader), then the WAVE form type.
    */
   private final static byte[] headerTemplate = { 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E' };
   protected final static int LENGTH_HEADER = headerTemplate.length;
   protected final static int OFFSET_HEADER_LENGTH = 4;
   
   protected short tag;
   protected short channels;
   protected int sampleRate;
   protected short bitsPerSample;
   protected short blockAlign;
   
   /**
    * The chunk size field 0x12 gives an 18-byte body after the 8-byte chunk header, covering the
    * fields below through the two-byte extension size, so LENGTH_FMT is 26.
    */
   protected final static byte[] fmtTemplate = 
      { 'f', 'm', 't', ' ', 0x12, 0, 0, 0,  // chunk name and length
      0, 0,                   // wav format type, 1 = 16-bit mono
      0,0,                    // number of channels (1 in this case)
      0, 0,0,0,               // sample rate quantity (44100 in this case)
      0, 0,0,0,               // bytes/second
      0, 0,                   // block alignment
      0, 0,                   // bits per sample
      0, 0                    // extension size
      };
   protected final static int LENGTH_FMT = fmtTemplate.length;
   /**
    * Offsets count from the start of the chunk name, so each is 8 more than the field's position
    * within the chunk body.
    */
   protected final static int OFFSET_FMT_TAG = 8;
   protected final static int OFFSET_FMT_CHANNELS = 10;
   protected final static int OFFSET_FMT_SAMPLES_SEC = 12;
   protected final static int OFFSET_FMT_BYTES_SEC = 16;
   protected final static int OFFSET_FMT_BLOCK_ALIGN = 20;
   protected final static int OFFSET_FMT_BITS_SAMPLE = 22;
   
   /**
    * Chunk with a 4-byte body holding the sample count, 12 bytes in all.
    */
   protected final static byte[] factTemplate = {
      'f', 'a', 'c', 't',
      4, 0, 0, 0,
      0, 0, 0, 0
   };
   protected final static int LENGTH_FACT = factTemplate.length;
   protected final static int OFFSET_FACT_SAMPLES = 8;
   
   /**
    * Chunk with an 8-byte body holding one 64-bit time value, 16 bytes in all.
    */
   protected final static byte[] eyreTemplate = {
      'e', 'y', 'r', 'e',
      8, 0, 0, 0,
      0, 0, 0, 0,
      0, 0, 0, 0,     
   };
   protected final static int LENGTH_EYRE = eyreTemplate.length;
   protected final static int OFFSET_EYRE_FILETIME = 8;

   protected final static byte[] dataTemplate = {
      'd', 'a', 't', 'a',
      0, 0, 0, 0
   };
   protected final static int LENGTH_DATA = dataTemplate.length;
   protected final static int OFFSET_DATA_LENGTH = 4;
   
   /**
    * Millisecond value subtracted from Date.getTime() in writeEyre before scaling.
    */
   protected final static long epoch = -11644473600000l;
   
   /**
    * length is the data chunk's byte count written by writeData; samples goes into the fact chunk.
    */
   protected int length;
   protected int samples;
   protected Date startTime = null;
   
   public abstract void write(OutputStream os);
   public abstract int getOverallLength();
   /**
    * Lets subclasses add the eyre chunk's 16 bytes to their overall length only when writeEyre
    * will actually emit it.
    */
   protected int getEyreLength() { return (startTime != null) ? eyreTemplate.length : 0; }
   
   protected void writeHeader(OutputStream os)
      throws IOException
   {
      byte[] temp = new byte[headerTemplate.length];
      System.arraycopy(headerTemplate, 0, temp, 0, headerTemplate.length);
      // The RIFF size leaves out the 8 bytes of the tag and size field themselves, e.g. an overall
      // length of 1000 is stored as 992.
      LittleEndian.putInt(temp, OFFSET_HEADER_LENGTH, getOverallLength() - 8);
      os.write(temp);
   }
   
   protected void writeFormat(OutputStream os)
      throws IOException
   {
      byte[] temp = new byte[fmtTemplate.length];
      System.arraycopy(fmtTemplate, 0, temp, 0, fmtTemplate.length);
      LittleEndian.putShort(temp, OFFSET_FMT_TAG, tag);
      LittleEndian.putShort(temp, OFFSET_FMT_CHANNELS, channels);
      LittleEndian.putInt(temp, OFFSET_FMT_SAMPLES_SEC, sampleRate);
      // Bytes per second as sample rate times bytes per sample, e.g. 44100 * 16 / 8 = 88200.
      LittleEndian.putInt(temp, OFFSET_FMT_BYTES_SEC, sampleRate * bitsPerSample / 8);
      LittleEndian.putShort(temp, OFFSET_FMT_BLOCK_ALIGN, blockAlign);
      LittleEndian.putShort(temp, OFFSET_FMT_BITS_SAMPLE, bitsPerSample);
      os.write(temp);
   }
   
   protected void writeFact(OutputStream os)
      throws IOException
   {
      byte[] temp = new byte[factTemplate.length];
      System.arraycopy(factTemplate, 0, temp, 0, factTemplate.length);
      LittleEndian.putInt(temp, OFFSET_FACT_SAMPLES, samples);
      os.write(temp);
   }
   
   protected void writeEyre(OutputStream os)
      throws IOException
   {
      if (startTime == null) {
         return;
      }
      byte[] temp = new byte[eyreTemplate.length];
      System.arraycopy(eyreTemplate, 0, temp, 0, eyreTemplate.length);
      // Shifts the date's milliseconds by the epoch constant and multiplies by 10000, so the
      // stored long counts units of 1/10000 ms; a Date exactly at the epoch constant stores 0.
      LittleEndian.putLong(temp, OFFSET_EYRE_FILETIME, (startTime.getTime() - epoch) * 10000);
      os.write(temp);
   }
   
   protected void writeData(OutputStream os)
      throws IOException
   {
      byte[] temp = new byte[dataTemplate.length];
      System.arraycopy(dataTemplate, 0, temp, 0, dataTemplate.length);
      LittleEndian.putInt(temp, OFFSET_DATA_LENGTH, length);
      os.write(temp);
   }
   
   public void setTag(short tag)             { this.tag = tag; }
   public void setChannels(short channels)   { this.channels = channels; }
   public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
   public void setBitsPerSample(short bps)   { this.bitsPerSample = bps; }
   public void setBlockAlign(short blockAlign) { this.blockAlign = blockAlign; }
   public void setLength(int length)         { this.length = length; }
   public void setStartTime(Date startTime)  { this.startTime = startTime; }
}
