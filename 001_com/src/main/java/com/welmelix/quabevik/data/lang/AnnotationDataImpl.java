/*
 * Holds an annotation's species id, quantity, comment and star count in memory. The values come
 * from explicit arguments, from an AnnotationAccess reader, or from another AnnotationData. The
 * copy constructors first pass the source to the superclass, which takes over its id, and then
 * copy each field.
 */
package com.welmelix.quabevik.data.lang;

public class AnnotationDataImpl extends DataObjectImpl implements AnnotationData {

  protected long speciesId;
  protected String quantity;
  protected String comment;
  protected int stars;

  /**
   * Starts unsaved with NO_ID, and both strings default to empty rather than null.
   */
  public AnnotationDataImpl() {
    super(NO_ID);
    quantity = "";
    comment = "";
  }

  public AnnotationDataImpl(long id, long speciesId, String quantity, String comment, int stars) {
    super(id);
    this.speciesId = speciesId;
    this.quantity = quantity;
    this.comment = comment;
    this.stars = stars;
  }

  public AnnotationDataImpl(AnnotationAccess aa) throws java.io.IOException {
    super(aa);
    quantity = "";
    comment = "";
    // A null source leaves the id at NO_ID, species id and stars at zero, and both strings empty.
    if (aa != null) {
      speciesId = aa.getSpeciesId();
      quantity = aa.getQuantity();
      comment = aa.getComment();
      stars = aa.getStars();
    }
  }

  public AnnotationDataImpl(AnnotationData ad) {
    super(ad);
    quantity = "";
    comment = "";
    if (ad != null) {
      speciesId = ad.getSpeciesId();
      quantity = ad.getQuantity();
      comment = ad.getComment();
      stars = ad.getStars();
    }
  }

  public long getSpeciesId() {
    return speciesId;
  }

  public void setSpeciesId(long speciesId) {
    this.speciesId = speciesId;
  }

  public String getQuantity() {
    return quantity;
  }

  public void setQuantity(String quantity) {
    this.quantity = quantity;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public int getStars() {
    return stars;
  }

  public void setStars(int stars) {
    this.stars = stars;
  }
}
