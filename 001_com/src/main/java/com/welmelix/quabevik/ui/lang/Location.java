/*
 * A location node in a sortable Swing tree, whose displayed description is kept as the node's user
 * object. Locations built from data treat their description as a resource key and show its
 * looked-up text. The parent id comes from the live parent node when one is attached. Equality,
 * hashing and ordering depend on whether the location counts as pre-installed: those match by id
 * and others by description, and the home patch key sorts ahead of the rest.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.util.SortedMutableTreeNode;

import java.text.Collator;
import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;

public class Location extends SortedMutableTreeNode implements MutableTreeNode, Comparable, LocationData {
  protected static final Collator collator = Resources.getInstance().getCollator();

  protected long id = 0;
  protected long parentId = 0;
  /**
   * Set only by the LocationData constructor or the setter; compareTo checks it for the home patch
   * key.
   */
  protected String resourceKey;
  protected String timeZone;

  public Location() {
    this(0, null);
  }

  /**
   * Defaults the time zone to UTC.
   */
  public Location(long id, String description) {
    this(id, description, "UTC");
  }

  public Location(LocationData locationData) {
    if (locationData != null) {
      this.id = locationData.getId();
      this.parentId = locationData.getParentId();
      this.timeZone = locationData.getTimeZone();
      resourceKey = locationData.getDescription();
      // The stored description is a resource key, so the node shows its localized text while
      // resourceKey keeps the key itself.
      setUserObject(Resources.getInstance().getString(resourceKey));
    } else {
      // A null source leaves id, parent id and time zone at their defaults.
      setUserObject("Unknown");
    }
  }

  public Location(long id, String description, String timeZone) {
    this.id = id;
    this.timeZone = timeZone;
    setUserObject(description);
  }

  public String getDescription() {
    return (String)getUserObject();
  }

  public void setDescription(String description) {
    setUserObject(description);
  }

  public String getResourceKey() {
    return resourceKey;
  }

  public void setResourceKey(String resourceKey) {
    this.resourceKey = resourceKey;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public String toString() {
    return getDescription();
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public Location getParentLocation() {
    return (Location)getParent();
  }

  public long getParentId() {
    Location parent = (Location)getParentLocation();
    // The stored parentId is used only while the node is detached from a tree.
    return parent == null ? this.parentId : parent.getId();
  }

  public void setParentId(long parentId) {
    this.parentId = parentId;
  }

  public boolean hasChildWithDescription(String description) {
    Enumeration en = children();
    while (en.hasMoreElements()) {
      String thisDescription = ((Location)en.nextElement()).getDescription();
      if (thisDescription.equals(description)) {
        return true;
      }
    }
    return false;
  }

  public boolean isPreInstalled() {
    return id <= 423 && id != 0;
  }

  /**
   * @return True if the ids are equal (pre-installed locations) or the descriptions are equal (other locations); False otherwise.
   */
  public boolean equals(Object o) {
    try {
      LocationData l = (LocationData)o;
      // Any LocationData can match, not just a Location. In the description case two null
      // descriptions count as unequal, and an argument that is not LocationData ends in the catch
      // below.
      return isPreInstalled() ? id == l.getId() : nullEquals(getDescription(), l.getDescription());
    }
    catch (ClassCastException e) {
      return false;
    }
  }

  private final boolean nullEquals(String s1, String s2) {
    return s1 != null && s2 != null && s1.equals(s2);
  }

  public int hashCode() {
    // Mirrors equals so that equal locations share a hash: the id for pre-installed ones, the
    // description otherwise.
    if (isPreInstalled()) return (int)id;
    String description = getDescription();
    return description == null ? 0 : description.hashCode();
  }

  public int compareTo(Object o) {
    Location l = (Location)o;
    if ("Locations.HomePatch".equals(resourceKey)) return -1;
    if ("Locations.HomePatch".equals(l.getResourceKey())) return 1;
    // Collator order on descriptions, then ids break ties so distinct locations with the same name
    // do not compare as equal.
    int result = collator.compare(getDescription(), l.getDescription());
    return  result == 0 ? (int)(getId() - l.getId()) : result;
  }

}
