/*
 * Reads a WAV stream's RIFF header and the chunks before the data chunk, keeping format, sample
 * count and a stat value in fields exposed by getters. parse checks the RIFF and WAVE tags, then
 * loops over 8-byte chunk headers, passing each non-data chunk to parseBlock, which consumes its
 * declared body so the next header lines up. On reaching the data chunk it records that chunk's
 * length and returns without reading any sample bytes, leaving the stream at the first sample.
 * Every read goes through readBytes, which keeps offset, the count of bytes consumed, as the error
 * position for exceptions. valid becomes true once a fmt chunk has been parsed.
 */
package com.welmelix.quabevik.tools.wav;

import com.welmelix.quabevik.Resources;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.util.LittleEndian;
import java.io.InputStream;
import java.text.ParseException;

public class WavParser
{
   private int offset = 0;
   private int length = 0;
   private boolean valid = false;
   private short tag = 0;
   private int channels = 0;
   private int samplesPerSec = 0;
   private int avgBytesPerSec = 0;
   private int blockAlign = 0;
   private int bitsPerSample = 0;
   private int samples = 0;
   private int maxEnergy = 0;
   
   public int getLength()
   {
      return length;
   }
   
   public boolean isValid()
   {
      return valid;
   }
   
   public int getMaxEnergy()
   {
      return maxEnergy;
   }
   
   public short getTag()
   {
      return tag;
   }
   
   public int getChannels()
   {
      return channels;
   }
   
   public int getSamplesPerSec()
   {
      return samplesPerSec;
   }
   
   public int getAvgBytesPerSec()
   {
      return avgBytesPerSec;
   }
   
   public int getBlockAlign()
   {
      return blockAlign;
   }
   
   public int getBitsPerSample()
   {
      return bitsPerSample;
   }
   
   public int getSamples()
   {
      return samples;
   }
   
   public void parse(InputStream stream)
      throws ParseException
   {
      // Reused for each 8-byte chunk header: four name bytes, then a little-endian 32-bit body
      // length.
      byte[] buffer = new byte[8];

      readBytes(stream, buffer);
      // compare checks only the first four bytes, so the RIFF size in bytes 4 to 7 is read but not
      // used.
      if (!compare(buffer, new byte[] { 'R', 'I', 'F', 'F' }))
      {
         throw new ParseException("missing RIFF", 0);
      }

      // ignore the length, we'll count our own.

      byte[] wave = new byte[4];
      readBytes(stream, wave);
      if (!compare(wave, new byte[] { 'W', 'A', 'V', 'E' }))
      {
         throw new ParseException("missing WAVE", offset);
      }

      boolean done = false;
      // Ends only on a data chunk; a stream without one ends in a "short block" ParseException
      // from readBytes once the input runs out.
      while (!done)
      {
         readBytes(stream, buffer);
         int blockLength = LittleEndian.getInt(buffer, 4);
         // The name is decoded with the platform default charset; only ASCII chunk names match the
         // literals in parseBlock.
         String blockName = new String(buffer, 0, 4);
         
         if (blockName.equals("data"))
         {
            length = blockLength;
            done = true;
         }
         else
         {
            // Every branch must consume exactly blockLength bytes, or the next header read would
            // start mid-chunk.
            parseBlock(stream, blockLength, blockName);
         }
      }
   }
   
   /**
    * Protected so subclasses can handle further chunk names; unknown names are logged and skipped
    * by their declared length.
    */
   protected void parseBlock(InputStream stream, int blockLength, String blockName)
      throws ParseException
   {
      if (blockName.equals("fmt "))
      {
         parseFormat(stream, blockLength);
      }
      else if (blockName.equals("fact"))
      {
         parseFact(stream, blockLength);
      }
      else if (blockName.equals("eyre"))
      {
         parseEyre(stream, blockLength);
      }
      else if (blockName.equals("stat"))
      {
         parseStat(stream, blockLength);
      }
      else
      {
         Resources.log("unknown wav block type: " + blockName);
         skipBlock(stream, blockLength, blockName);
      }
   }
   
   /**
    * Compares shorter against the start of longer; longer must have at least shorter.length bytes.
    */
   private boolean compare(byte[] longer, byte[] shorter)
   {
      int length = shorter.length;
      for (int i = 0; i < length; i++)
      {
         if (longer[i] != shorter[i])
         {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Blocks until the buffer is completely full, looping over partial reads; a read of 0 bytes
    * waits 100 ms before retrying, and end of stream before the buffer fills throws
    * ParseException. offset advances only after a complete read.
    */
   protected void readBytes(InputStream stream, byte[] buffer)
      throws ParseException
   {
      int sofar = 0;
      while (sofar < buffer.length)
      {
         int length;
         try
         {
            length = stream.read(buffer, sofar, buffer.length-sofar);
         }
         catch (IOException e)
         {
            throw new ParseException("IOException " + e.getMessage(), offset);
         }
         if (length == 0)
         {
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException ignore)
            {
               
            }
         }
         if (length == -1)
         {
            throw new ParseException("short block", offset);
         }
         sofar += length;
      }
      offset += buffer.length;
   }
   
   private void skipBlock(InputStream stream, int length, String blockName)
      throws ParseException
   {
      Resources.log("skipping block " + blockName);
      // Reads the whole body into a throwaway array of the declared length just to move the stream
      // past it.
      byte[] crap = new byte[length];
      readBytes(stream, crap);
   }
   
   private void parseFormat(InputStream stream, int length)
      throws ParseException
   {
      byte[] buffer = new byte[length];
      readBytes(stream, buffer);
      // Fields are read at fixed offsets in the standard fmt order, so the body must be at least
      // 16 bytes long.
      tag = LittleEndian.getShort(buffer, 0);
      channels = LittleEndian.getShort(buffer, 2);
      samplesPerSec = LittleEndian.getInt(buffer, 4);
      avgBytesPerSec = LittleEndian.getInt(buffer, 8);
      blockAlign = LittleEndian.getShort(buffer, 12);
      bitsPerSample = LittleEndian.getShort(buffer, 14);
      
      valid = true;
      Resources.log("parsed fmt block " + samplesPerSec + " " + tag);
   }
   
   private void parseFact(InputStream stream, int length)
      throws ParseException
   {
      byte[] buffer = new byte[length];
      readBytes(stream, buffer);
      samples = LittleEndian.getInt(buffer, 0);
      Resources.log("parsed fact block " + samples);
   }
   
   private void parseEyre(InputStream stream, int length)
      throws ParseException
   {
      skipBlock(stream, length, "eyre");
   }
   
   private void parseStat(InputStream stream, int length)
      throws ParseException
   {
      byte[] buffer = new byte[length];
      readBytes(stream, buffer);
      // Only the 16-bit value at offset 2 of the stat body is kept; the rest is read and
      // discarded.
      maxEnergy = LittleEndian.getShort(buffer, 2);
      Resources.log("parsed stat block " + maxEnergy);
   }

   /**
    * Parses one fixed local file and only logs errors; nothing from the parse is printed.
    */
   public static void main(String[] args)
   {
      try
      {
         InputStream stream = new FileInputStream("/java/audio/4139tru.wav");
         WavParser wp = new WavParser();
         wp.parse(stream);
         stream.close();
      }
      catch (IOException e)
      {
         Resources.logStackTrace(e);
      }
      catch (ParseException e)
      {
         Resources.logStackTrace(e);
      }
   }
}
