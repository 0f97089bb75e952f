/*
 * Command-line entry that exports one visit, including song and notes audio, into a directory and
 * logs each listener callback.
 */
package com.welmelix.quabevik.data;

import com.welmelix.quabevik.Resources;

import java.io.File;

public class DataDriver {

  /**
   * args[0] is the export directory and args[1] the visit id, parsed as an int. A missing or
   * non-numeric argument throws, and the catch prints the stack trace.
   */
  public static final void main(String[] args) {
    try {
      DataAccessBridge data = new DataAccessBridge();    
      ExportOptions opt = new ExportOptions() {
        public boolean includeSongAudio() {
          return true;
        }
        public boolean includeNotesAudio() {
          return true;
        }
        
      };
      
      data.exportVisit(new File(args[0]), Integer.parseInt(args[1]), opt, new ExportListener() {
        public void exportStarted() {
          Resources.log("export started");
        }
        public void recordingCount(int count) {
          Resources.log(count + " recordings to export");
        }
        public void recordingExported(String name) {
          Resources.log("Wrote " + name);
        }
        public void exportComplete(String file) {
          Resources.log("Export complete.  Wrote " + file);
        }
      });
      
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
