/*
 * A subclass that only fails: the no-argument constructor delegates to the one-argument
 * constructor, which always throws a RuntimeException naming SpeciesComboBox.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.ui.lang.Species;

public class AutoCompleteSpeciesComboBox extends SpeciesComboBox {

  /**
   * Constructor.
   */
  public AutoCompleteSpeciesComboBox() {
    this(null);
  }

  /**
   * Constructor.
   */
  public AutoCompleteSpeciesComboBox(Species defaultItem) {
    throw new RuntimeException(
        "This class is deprecated.  Use SpeciesComboBox(species, true)");
  }
}
