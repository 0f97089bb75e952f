/*
 * Builds a bird taxonomy from three files in one directory: regions from codelist.txt, then
 * species from ranges.lst, then 84-byte records from namesx.lst. Regions must exist before the
 * species list, because distribution bits refer to area indexes. A namesx.lst record whose name is
 * in the species list copies its raw bytes into that species and adds it to the most recent order.
 * A record with an unknown name starts a new order, so each order must come before its species in
 * the file.
 */
package com.welmelix.listing.birdarea;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Taxonomy {

  public static final int BYTES_PER_RECORD = 84;

  private final HashMap<String, Order> orders = new HashMap<String, Order>();

  private final SpeciesList splist;

  private final Regions regions;

  /**
   * Maps a signed byte to 0–255; e.g. (byte)0xC8 is -56 and gives 200.
   */
  public static int bytetoint(byte in) {
    return in < 0 ? 256 + in : in;
  }

  public Taxonomy(String path) throws IOException {
    File f = new File(path, "namesx.lst");
    regions = new Regions(path);
    splist = new SpeciesList(regions, path);
    try {
      FileInputStream instr = new FileInputStream(f);
      byte[] raw = new byte[BYTES_PER_RECORD];
      Order order = null;
      Species sp = null;
      while (instr.read(raw, 0, BYTES_PER_RECORD) == BYTES_PER_RECORD) {
        // The name length is at byte 7 with text from byte 8; the Latin length is at byte 44 with
        // text from byte 45.
        String name = new String(raw, 8, raw[7]);
        String latin = new String(raw, 45, raw[44]);
        sp = splist.getSpecies(name);
        if (sp != null) {
          // A species whose Latin name differs is neither updated nor added to an order.
          if (sp.getLatin().equals(latin)) {
            sp.setBA(raw, 0);
            sp.setMisc(raw, (raw.length - Order.MISC_BYTES));
            if (order != null) {
              order.addSpecies(sp);
            }
            else {
              System.out.print("no order!");
            }
          }
          else {
            System.out.print("Latin mismatch");
          }
        }
        else {
          // records not in the species list start a new order
          order = new Order();
          order.setBA(raw, 0);
          order.setMisc(raw, (raw.length - Order.MISC_BYTES));
          order.setName(name);
          order.setLatin(latin);
          System.out.print(name + " - " + latin + "\r\n");
          orders.put(name, order);
        }
      }
    }
    catch (Exception e) {
      // Read errors, including a missing namesx.lst, are printed rather than thrown, leaving
      // orders partial.
      e.printStackTrace();
    }
  }

  public HashMap<String, Order> getOrders() {
    return orders;
  }

  public SpeciesList getSplist() {
    return splist;
  }
  
  public Regions getRegions() {
    return regions;
  }

  public static void main(String[] args) {
    try {
      Taxonomy tax = new Taxonomy("C:\\BIRDS");
      Regions regions = tax.getRegions();
      for (int i = 0; i < regions.getAreas(); i++ ){
        Area area = regions.getAreaByNumber(i);
        System.out.print("\r\n" + area.getName() + " has " + area.getSpecies() + " species including " + area.getEndemics() + " endemics.");
        if (area.getName().equals("Burundi")) {
          LinkedHashMap<String, Species> specieslist = area.getSpecieslist();
          for (String name : specieslist.keySet()) {
            Species sp = specieslist.get(name); 
            System.out.print("\r\n" + (sp.isEndemic() ? "E ": "  ") + sp.getName() + " - " + sp.getLatin());
          }
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  
    
    System.out.print("done");
  }
}
