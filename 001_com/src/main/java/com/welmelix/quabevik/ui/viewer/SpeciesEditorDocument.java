package com.welmelix.quabevik.ui.viewer;

import javax.swing.text.PlainDocument;

/**
 * Specialized document implementation for the speciesEditor that keeps a
 * reference to its species combo box.
 *
 */
public class SpeciesEditorDocument extends PlainDocument {
  SpeciesComboBox comboBox;

  public SpeciesEditorDocument(SpeciesComboBox comboBox) {
    super();
    this.comboBox = comboBox;
  }

  public SpeciesComboBox getComboBox() {
    return comboBox;
  }

  /**
   * Drops the reference to the combo box; after this getComboBox returns null.
   */
  public void release() {
    comboBox = null;
  }
}
