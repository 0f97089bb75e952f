/*
 * An annotation that links a Species object to a quantity, comment and star rating, on top of the
 * data fields it inherits. toText builds a one-line label from those parts. compareTo orders
 * annotations by stars, then by species description using the shared collator, then by id.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AnnotationDataImpl;

import java.text.Collator;

public class Annotation extends AnnotationDataImpl implements Comparable {
  protected static final Collator collator = Resources.getInstance().getCollator();

  /**
   * Held alongside the inherited species id; only the id-taking constructor sets both, and the
   * other constructors leave this null until setSpecies is called.
   */
  protected Species species;

  public Annotation() {
  }

  public Annotation(long id, Species species, String quantity, String comment, int stars) {
    super(id, species.getId(), quantity, comment, stars);
    this.species = species;
  }

  public Annotation(AnnotationData data) {
    super(data);
  }

  public Species getSpecies() {
    return species;
  }

  public void setSpecies(Species species) {
    this.species = species;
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

  /**
   * The number of stars assigned to this annotation.
   */
  public int getStars() {
    return stars;
  }

  public void setStars(int stars) {
    this.stars = stars;
  }

  /**
   * Blank or null parts are skipped: species "Robin", quantity " 2 " and comment "by the pond"
   * give "Robin (2) by the pond".
   */
  public String toText() {
    StringBuffer b = new StringBuffer();
    if (getSpecies() != null && getSpecies().getDescription() != null) {
      b.append(getSpecies().getDescription().trim()).append(" ");
    }
    String qty = getQuantity() == null ? "" : getQuantity().trim();
    if (!qty.equals("")) {
      b.append("(").append(qty).append(")");
    }
    if (getComment() != null) {
      b.append(" ").append(getComment());
    }
    return b.toString();
  }

  public int compareTo(Object o) {
    Annotation a = (Annotation)o;
    // The reversed subtraction puts higher ratings first: this at 5 stars against 3 gives 3 - 5 =
    // -2.
    int c = a.getStars() - getStars();
    // Descriptions break ties only when both species are set; a described species sorts before an
    // undescribed one, and two missing descriptions fall through to the id.
    if (c == 0 && species != null && a.getSpecies() != null) {
      String desc1 = species.getDescription();
      String desc2 = a.getSpecies().getDescription();
      if (desc1 != null && desc2 == null) {
        c = -1;
      } else if (desc1 != null && desc2 != null) {
        c = collator.compare(desc1, desc2);
      }
    }
    return  c == 0 ? (int)(id - a.getId()) : c;
  }

  public String toString() {
    return "id=" + id + ", rating=" + stars + " species=" + (species == null ? "null" : species.getId() + " " + species.getDescription()) +
        " quantity=" + quantity + " comment=" + comment;
  }
}
