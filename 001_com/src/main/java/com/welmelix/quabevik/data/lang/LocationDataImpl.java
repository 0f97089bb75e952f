/*
 * Holds a location's description and time zone on top of the id and parent id kept by
 * ParentedObjectImpl. The values come from arguments, from a LocationAccess reader or from another
 * LocationData.
 */
package com.welmelix.quabevik.data.lang;

public class LocationDataImpl extends ParentedObjectImpl implements LocationData {

  protected String description;
  protected String timeZone;

  /**
   * Unset location: NO_ID, NO_PARENT, and a null description and time zone.
   */
  public LocationDataImpl() {
    super(NO_ID, NO_PARENT);
  }

  public LocationDataImpl(long id, long parentId, String description, String timeZone) {
    super(id, parentId);
    this.description = description;
    this.timeZone = timeZone;
  }

  public LocationDataImpl(LocationAccess la) throws java.io.IOException {
    super(la);
    // A null reader leaves both strings null, while the superclass sets the id to NO_ID and the
    // parent to NO_PARENT.
    if (la != null) {
      description = la.getDescription();
      timeZone = la.getTimeZone();
    }
  }

  public LocationDataImpl(LocationData ld) {
    super(ld);
    if (ld != null) {
      description = ld.getDescription();
      timeZone = ld.getTimeZone();
    }
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  /**
   * The short form is the description alone, which may be null.
   */
  public String toShortString()
  {
    return description;
  }
}
