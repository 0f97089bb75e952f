/*
 * Holds a species' description and BWPi id on top of the id and parent fields. The values come
 * from arguments, from a SpeciesAccess reader or from another SpeciesData.
 */
package com.welmelix.quabevik.data.lang;

public class SpeciesDataImpl extends ParentedObjectImpl implements SpeciesData {

  protected String description;
  protected String bwpiId;

  public SpeciesDataImpl() {
    super(NO_ID, NO_PARENT);
  }

  /**
   * bwpiId is not taken here and stays null until setBWPiId is called.
   */
  public SpeciesDataImpl(long id, long parentId, String description) {
    super(id, parentId);
    this.description = description;
  }

  public SpeciesDataImpl(SpeciesAccess sa) throws java.io.IOException {
    super(sa);
    if (sa != null) {
      description = sa.getDescription();
      bwpiId = sa.getBWPiId();
    }
  }

  public SpeciesDataImpl(SpeciesData sd) {
    super(sd);
    if (sd != null) {
      description = sd.getDescription();
      bwpiId = sd.getBWPiId();
    }
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getBWPiId() {
    return bwpiId;
  }

  public void setBWPiId(String bwpiId) {
    this.bwpiId = bwpiId;
  }
}
