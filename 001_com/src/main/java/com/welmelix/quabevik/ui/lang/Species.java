/*
 * A species record ordered by collator on its description, with a helper that may supply that
 * description through bwpiId. equals is defined by compareTo, so two species are equal when their
 * descriptions compare equal.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.SpeciesHelper;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.SpeciesDataImpl;

import java.text.Collator;

public class Species extends SpeciesDataImpl implements Comparable {
  protected static final Collator collator = Resources.getInstance().getCollator();

  protected SpeciesHelper helper;

  public Species() {
  }

  public Species(long id, long parentId, String description) {
    super(id, parentId, description);
  }

  public Species(SpeciesData data, SpeciesHelper helper) {
    super(data);
    this.helper = helper;
  }

  public String toString() {
    return description;
  }

  public int compareTo(Object o) {
    Species s = (Species)o;
    // Checks on this object come first: id -99 or a null or empty description returns -1 before
    // the other species is examined, so two such species never compare as 0.
    if (id == -99) return -1;
    if (description == null) return -1;
    if (description.equals("")) return -1;
    if (s.getId() == -99) return 1;
    if (s.getDescription() == null) return 1;
    if (s.getDescription().equals("")) return 1;
    return collator.compare(getDescription(), s.getDescription());
  }

  public boolean equals(Object o) {
    return o == this || o instanceof Species && compareTo(o) == 0;
  }

  /**
   * Gets the description for this species, looked up through the helper when one is set.
   */
  public String getDescription() {
    // Passes the stored description along with bwpiId to the helper.
    if (helper != null && bwpiId != null) {
      return helper.getDescription(bwpiId, description);
    } else {
      return description;
    }
  }

/**
 * Creates a species that carries only a description.
 */
public static Species valueOf(String description) {
// Id and parent id are both 0.
return new Species(0,0,description);
}
}
