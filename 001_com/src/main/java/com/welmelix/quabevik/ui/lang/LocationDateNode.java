/*
 * A location tree node tied to a timestamp and labelled with that date, formatted in the
 * location's time zone; equals also requires equal dates.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;

public class LocationDateNode extends Location implements Comparable {
  protected long date;

  public LocationDateNode(Location location, long date) {
    super(location);
    this.date = date;
    // Replaces the description set by the Location copy constructor.
    setUserObject(Resources.getInstance().getDisplayDate(date, location.getTimeZone()));
  }

  public Location getLocation() {
    return this;
  }

  public long getDate() {
    return date;
  }

  public boolean equals(Object o) {
    if (o instanceof LocationDateNode) {
      LocationDateNode ldn = (LocationDateNode)o;
      return super.equals(o) && date == ldn.getDate();
    }
    return false;
  }

  public int compareTo(Object o) {
    int locComp = super.compareTo(o);
    // Against another date node whose location compares unequal, the later date sorts first, and
    // equal dates give 0.
    if (o instanceof LocationDateNode && locComp != 0) {
      LocationDateNode ldn = (LocationDateNode)o;
      long c = date - ldn.getDate();
      if (c < 0) return 1;
      if (c > 0) return -1;
      return 0;
    }
    return locComp;
  }

}
