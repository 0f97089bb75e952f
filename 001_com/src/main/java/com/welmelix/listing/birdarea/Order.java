/*
 * Holds a taxonomic group's names, its species keyed by name, and raw bytes copied from a
 * fixed-size record.
 */
package com.welmelix.listing.birdarea;

import java.util.HashMap;

public class Order {
  
  public static final int MISC_BYTES = 3;
  
  public static final byte[] stdmisc = {(byte)148, (byte)53, (byte)119}; 

  private byte[] ba = new byte[7];
  
  private byte[] misc = new byte[MISC_BYTES];
  
  private String name, latin;
  
  private final HashMap<String, Species> species = new HashMap<String, Species>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLatin() {
    return latin;
  }

  public void setLatin(String latin) {
    this.latin = latin;
  }
  
  public void addSpecies(Species sp) {
    // A species with the same name replaces the earlier entry.
    species.put(sp.getName(), sp);
  }
  
  public int size() {
    return species.size();
  }
  
  /**
   * Copies 7 bytes from offset; raw must hold at least offset+7 bytes, or
   * ArrayIndexOutOfBoundsException is thrown.
   */
  public void setBA(byte[] raw, int offset) {
    for (int i = 0; i < ba.length; i++) {
      ba[i] = raw[offset++];
      if (ba[i] != 0) {
        int tmp = ba[i];
      }
    }
  }
  
  /**
   * Copies MISC_BYTES (3) bytes from offset; Taxonomy passes the last three bytes of each 84-byte
   * record.
   */
  public void setMisc(byte[] raw, int offset) {
    for (int i = 0; i < misc.length; i++) {
      misc[i] = raw[offset++];
    }
  }

}
