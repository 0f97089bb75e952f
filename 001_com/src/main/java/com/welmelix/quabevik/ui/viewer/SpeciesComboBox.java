/*
 * A non-editable combo box over a SpeciesComboBoxModel that keeps itself in step with the data
 * model, with each entry drawn by SpeciesListCellRenderer. When the box is switched to editable,
 * it installs a SpeciesEditorDocument as the editor's text document, or an AutoCompleteDocument
 * when autoComplete was requested. Owners call release when they are done, so that the model stops
 * listening to the data model.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.Species;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * A combo box for choosing species.
 */
public class SpeciesComboBox extends JComboBox implements
JComboBox.KeySelectionManager {

   protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);

   protected SpeciesEditorDocument document;
   protected boolean autoComplete = false;

   public SpeciesComboBox() {
      this(null, false);
   }

   public SpeciesComboBox(Species species) {
      this(species, false);
   }

   public SpeciesComboBox(Species species, boolean autoComplete) {
      // This is assigned before setEditable runs below, because getEditorDocument reads it to
      // choose which document type to create.
      this.autoComplete = autoComplete;
      setModel(new SpeciesComboBoxModel());  // this model adds itself as a ModelListener
      if (species != null) {
         // The selection is set after the species model is installed, so it goes to that model
         // rather than to the default one.
         setSelectedItem(species);
      }
      setEditable(false);
      setFont(FONT);
      setBackground(Colors.WHITE);
      setPreferredSize(new Dimension(130, 20));
      setRenderer(new SpeciesListCellRenderer());
   }

   public void setEditable(boolean editable) {
      super.setEditable(editable);
      if (editable) {
         // Each switch to editable builds a new document and replaces the editor component's
         // document; switching back to false leaves the last document in place.
         this.document = getEditorDocument();
         JTextComponent editorComponent = (JTextComponent)getEditor().
            getEditorComponent();
         editorComponent.setDocument(document);
      }
   }

   protected SpeciesEditorDocument getEditorDocument() {
      if (autoComplete) {
         return new AutoCompleteDocument(this);
      }
      return new SpeciesEditorDocument(this);
   }

   /**
    * Always answers index 1, whatever the key.
    */
   public int selectionForKey(char aKey, ComboBoxModel aModel) {
      return 1;
   }

   public Species getSelectedSpecies() {
      // The result may be the blank placeholder entry that the model places first.
      return (Species)getSelectedItem();
   }

   public SpeciesComboBoxModel getSpeciesComboBoxModel() {
      return (SpeciesComboBoxModel)getModel();
   }

   public boolean contains(String s) {
      return getSpeciesComboBoxModel().contains(s);
   }

   public void release() {
      getSpeciesComboBoxModel().release();
   }

   /**
    * Exposes the protected fireActionEvent, so callers can notify action listeners without
    * changing the selection.
    */
   public void forceActionEvent() {
      fireActionEvent();
   }

}
