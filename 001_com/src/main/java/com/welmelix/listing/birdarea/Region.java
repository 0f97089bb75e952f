/*
 * Groups areas under a named region, keyed by area code, so an area with a repeated code replaces
 * the earlier one.
 */
package com.welmelix.listing.birdarea;

import java.util.HashMap;

public class Region {
  
  private String name;
  
  private HashMap<String, Area> areas = new HashMap<String, Area>();

  public Region(String name) {
    this.name = name;
  }
  
  public void addArea(Area area) {
    areas.put(area.getCode(), area);
  }

  public String getName() {
    return name;
  }
  
  public int size() {
    return areas.size();
  }

}
