/*
 * Extends Order with the set of areas a species occurs in, decoded from a bitmap in a species
 * record.
 */
package com.welmelix.listing.birdarea;

import java.util.HashMap;

public class Species extends Order {
  
  public static final int DIST_BYTES = 41;
  
  private byte[] dist = new byte[DIST_BYTES];
  
  private HashMap<String, Area> areas = new HashMap<String, Area>();
  
  public void setDist(Regions regions, byte[] raw, int offset) {
    // each set bit marks presence in the area with that index
    for (int i = 0; i < DIST_BYTES; i++) {
      byte b = raw[offset++];
      dist[i] = b;
      for (int j = 0; j < 8; j++) {
        if ((b & (1 << j)) != 0) {
          // Bit j of byte i is area index i*8+j; e.g. byte 2 with value 0x05 marks areas 16 and
          // 18. An index past the areas list throws IndexOutOfBoundsException.
          Area area = regions.getAreaByNumber(i * 8 + j);
          area.addSpecies(this);
          // Keyed by area name, so isEndemic counts distinct names.
          areas.put(area.getName(), area);
        }
      }
    }
    
  }
  
  public boolean isEndemic() {
    return areas.size() == 1;
  }

}
