/*
 * Reads fixed 116-byte species records from ranges.lst and indexes the resulting Species by common
 * name; the given Regions must already be loaded so that distribution bits resolve to areas.
 */
package com.welmelix.listing.birdarea;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class SpeciesList {

  private HashMap<String, Species> species = new HashMap<String, Species>();
  
  private int BYTES_PER_SPECIES = 116;
  
  public SpeciesList(Regions regions, String path) {
    File f = new File(path, "ranges.lst");
    try {
      FileInputStream instr = new FileInputStream(f);
      byte[] raw = new byte[BYTES_PER_SPECIES];
      // A trailing partial record ends the loop, and any exception is only printed.
      while (instr.read(raw) == BYTES_PER_SPECIES) {
        Species sp = new Species();
        // Byte 0 holds the name length and the name starts at byte 1; byte 37 holds the Latin
        // length and the Latin name starts at byte 38; the bitmap starts at byte 72. A length byte
        // above 127 reads as negative and makes new String throw.
        sp.setName(new String(raw, 1, raw[0]));
        sp.setLatin(new String(raw, 38, raw[37]));
        sp.setDist(regions, raw, 72);
        if (sp.getName().equals("Cameroon Francolin")) {
          String x = sp.getLatin();
        }
        species.put(sp.getName(), sp);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }
  
  public Species getSpecies(String name) {
    return species.get(name);
  }
  
  public int getSize() {
    return species.size();
  }
  
  public static void main(String[] args) {
    
  }
}
