/*
 * Holds one geographic area with its name, code and the species recorded there, keyed by species
 * name in insertion order.
 */
package com.welmelix.listing.birdarea;

import java.util.LinkedHashMap;

public class Area {
  
  private String name;
    
  private String code;
  
  /**
   * -1 means not yet counted; getEndemics caches the count on its first call, so species added
   * afterwards are not counted.
   */
  int endemics = -1;
  
  private LinkedHashMap<String, Species> specieslist = new LinkedHashMap<String, Species>();
  
  public Area(String name, String code) {
    this.name = name;
    this.code = code;
  }
  
  public String getName() {
    return name;
  }
  
  public String getCode() {
    return code;
  }
  
  public void addSpecies(Species species) {
    // A species with the same name replaces the earlier entry.
    specieslist.put(species.getName(), species);
  }
  
  public int getEndemics() {
    if (endemics == -1) {
      endemics = 0;
      for (String sp : specieslist.keySet()) {
        if (specieslist.get(sp).isEndemic()) {
          endemics++;
        }
      }
    }
    return endemics;
  }
  
  public int getSpecies() {
    return specieslist.size();
  }
  
  public LinkedHashMap<String, Species> getSpecieslist() {
    return specieslist;
  }

}
