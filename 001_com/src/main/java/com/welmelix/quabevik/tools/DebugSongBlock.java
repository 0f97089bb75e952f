/*
 * Song counterpart of the debug directory streamer: each audio block read from the source file is
 * linked, printed, written to the output and kept, and the whole song is played back once the file
 * is closed.
 */
package com.welmelix.quabevik.tools;

import com.quabevik.jni.AudioBlock;
import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.SongBlock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javazoom.jl.player.Player;

public class DebugSongBlock extends SongBlock
{
   public DebugSongBlock(String name, File mp3) {
      super(name,mp3);
   }
   
   @Override
   public void stream(OutputStream stream, boolean setParent) throws IOException {
      System.out.println(location+": SONG " + name + " parent=" + (parent != null ? parent.getName() : "none"));
      FileInputStream is = new FileInputStream(source);
      AudioBlock[] blocks = new AudioBlock[numberOfAudioBlocks];
      for (int i = 0; i < numberOfAudioBlocks; i++) {
         AudioBlock ab = new AudioBlock();
         int len = ab.readAudio(is);
         ab.setLength(len);
         ab.setDownloaded();
         ab.setDelay(delay);
         // Only the first block is marked as start and, when setParent is true, given the parent's
         // location as up link.
         if (i == 0) {
            ab.setStartBlock();
            if (setParent)
               ab.setUpLink(parent.getLocation());
         }
         if (specialFolder)
            ab.setDownLink(-1L);
         else if (children.size() > 0)
            ab.setDownLink(getChildren()[0].getLocation());
         System.out.println(ab.toString());
         blocks[i] = ab;
         ab.stream(stream);
      }
      is.close();
      try {
         Player player = new Player(new AudioBlockInputStream(blocks));
         // Unlike the directory version, no pause follows playback; any exception from the player
         // is printed and not rethrown.
         player.play();
      }
      catch (Exception e) {
			e.printStackTrace();
		}
   }
}
