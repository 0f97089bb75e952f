/*
 * Reads codelist.txt from the given directory and builds regions and areas from it. Short lines
 * name a region, and longer lines define an area in the most recent region. The areas list keeps
 * file order, and that position is the bit index Species.setDist uses to find an area.
 */
package com.welmelix.listing.birdarea;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Regions {
  
  private LinkedHashMap<String, Region> regions = new LinkedHashMap<String, Region>();
 
  private ArrayList<Area> areas = new ArrayList<Area>();
  
  public Regions(String path) {
    File f = new File(path, "codelist.txt");
    Region currentregion = null;
    try {
      FileInputStream instr = new FileInputStream(f);
      // The file is read with a single read call into a 65356-byte buffer, and only the bytes that
      // call returns are parsed.
      byte[] raw = new byte[65356];
      int index = 0;
      int count = instr.read(raw);
      if (count > 0) {
        String total = new String(raw, 0, count);
        // Lines must end in CR LF; with bare LF the whole text is one line.
        String[] lines = total.split("\r\n");
        // long lines are areas (name, then code from column 42), short ones start a region
        for (String line : lines) {
          // E.g. in a 50-character line, columns 0–40 give the name, column 41 is skipped, and
          // columns 42–49 give the code.
          if (line.length() > 42) {
            String name = line.substring(0, 41).trim();
            String code = line.substring(42).trim();
            if (code.equals("hi")) {
              String tmp = code;
            }
            // Area lines before any region line are dropped and get no index in areas.
            if (currentregion != null) {
              Area area = new Area(name, code);
              currentregion.addArea(area);
              areas.add(area);
            }
            index++;
          }
          else {
            String name = line.trim();
            if (name != null && name.length() > 0) {
              currentregion = new Region(name);
              regions.put(currentregion.getName(), currentregion);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }
  
  public int getAreas() {
    return areas.size();
  }
  
  public Area getAreaByNumber(int i) {
    return areas.get(i);
  }
  
}
