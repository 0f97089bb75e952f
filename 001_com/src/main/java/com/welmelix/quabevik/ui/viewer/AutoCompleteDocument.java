package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.ui.lang.Species;

import javax.swing.ComboBoxModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Editor document of a species combo box that completes the typed text with
 * the first species of the box whose description starts with it, selects
 * that species and highlights the completed part. Text that no species
 * starts with stays as typed, and a species of that name is selected.
 */
public class AutoCompleteDocument extends SpeciesEditorDocument {

   // true while the document itself changes the selection of the box
   protected boolean selecting = false;

   public AutoCompleteDocument(SpeciesComboBox comboBox) {
      super(comboBox);
      Species selected = comboBox.getSelectedSpecies();
      if (selected != null) {
         setText(selected.getDescription());
      }
   }

   public void remove(int offs, int len) throws BadLocationException {
      // Edits made while the document changes the box's selection are dropped. This way the box
      // writing its new item back into the editor cannot disturb the text.
      if (selecting) {
         return;
      }
      super.remove(offs, len);
   }

   public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      if (selecting) {
         return;
      }
      super.insertString(offs, str, a);
      Species species = lookup(getText(0, getLength()));
      if (species != null) {
         select(species);
         // The text is replaced by the full description and so takes its case, since matching
         // ignores case.
         setText(species.getDescription());
         // Typing "ro" towards "Robin" puts the caret at 5 and selects back to 2. "bin" is then
         // highlighted, and the next keystroke replaces it.
         highlightCompletedText(offs + str.length());
      }
      else {
         select(Species.valueOf(getText(0, getLength())));
      }
   }

   /**
    * Answers the selected species if its description starts with the given
    * text, else the first species of the box whose description does.
    */
   protected Species lookup(String text) {
      // Empty text completes to nothing.
      if (text.length() == 0) {
         return null;
      }
      ComboBoxModel model = comboBox.getModel();
      Object selected = model.getSelectedItem();
      // The current selection is preferred, so typing more of its name does not jump to an earlier
      // entry.
      if (selected instanceof Species && startsWith((Species)selected, text)) {
         return (Species)selected;
      }
      for (int i = 0; i < model.getSize(); i++) {
         Species s = (Species)model.getElementAt(i);
         if (startsWith(s, text)) {
            return s;
         }
      }
      return null;
   }

   protected boolean startsWith(Species species, String text) {
      String description = species.getDescription();
      return description != null && description.regionMatches(true, 0, text, 0, text.length());
   }

   protected void select(Species species) {
      selecting = true;
      try {
         comboBox.getModel().setSelectedItem(species);
      }
      finally {
         selecting = false;
      }
   }

   protected void setText(String text) {
      try {
         // The super methods are called so that setText neither runs the lookup nor meets the
         // selecting check.
         super.remove(0, getLength());
         super.insertString(0, text, null);
      }
      catch (BadLocationException e) {
         throw new IllegalStateException(e.getMessage());
      }
   }

   protected void highlightCompletedText(int start) {
      JTextComponent editor = (JTextComponent)comboBox.getEditor().getEditorComponent();
      // Runs only while the editor still shows this document.
      if (editor.getDocument() == this) {
         editor.setCaretPosition(getLength());
         editor.moveCaretPosition(start);
      }
   }
}
