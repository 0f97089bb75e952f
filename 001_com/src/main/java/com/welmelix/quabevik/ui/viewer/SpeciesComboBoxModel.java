/*
 * Keeps a sorted combo box list of the data model's species, headed by a blank placeholder entry,
 * and follows changes by registering a ModelListener with QuabevikUI.getModel() during
 * construction. Single add, update and delete events patch the list in place, while a bulk change
 * that includes species changes rebuilds the whole list. release unregisters the listener, and
 * after that the list no longer follows the data model.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.ModelChanges;
import com.welmelix.quabevik.data.ModelListener;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Species;

import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;

/**
 * A model for the SpeciesComboBox class.
 */
public class SpeciesComboBoxModel extends DefaultComboBoxModel {

   /**
    * The field is initialized before the constructor body runs, so it already exists when the
    * constructor registers it. An update is handled as a remove followed by a sorted insert, so a
    * renamed species moves to its new position.
    */
   protected ModelListener listener = new ModelAdapter() {
      public void speciesAdded(Species species) {
         addSpecies(species);
      }
      public void speciesUpdated(Species oldSpecies, Species newSpecies) {
         removeSpecies(oldSpecies);
         addSpecies(newSpecies);
      }
      public void speciesDeleted(Species species) {
         removeSpecies(species);
      }
      public void modelChanged(ModelChanges changes) {
         if (changes.hasSpeciesChanges()) {
            reinit();
         }
      }
   };

   public SpeciesComboBoxModel() {
      QuabevikUI.getModel().addModelListener(listener);
      init();
   }

   public boolean contains(String speciesName) {
      for (int i = 0; i < getSize(); i++) {
         Species sp = (Species)getElementAt(i);
         // The match ignores case, unlike selectByDescription and findByDescription.
         if (sp.getDescription().equalsIgnoreCase(speciesName)) {
            return true;
         }
      }
      return false;
   }

   protected void reinit() {
      // Clearing the list first keeps the placeholder from appearing twice when init adds it
      // again.
      removeAllElements();
      init();
   }

   protected void init() {
      DataModel dataModel = QuabevikUI.getModel();
      // Add "no species"
      Species noSpecies = new Species(-99L, 0L, "");
      addElement(noSpecies);
      // If loading or sorting fails, the error is only logged, and the list keeps the placeholder
      // plus any species added before the failure.
      try {
         Species[] s = dataModel.getSpecies();
         // Sorts the array returned by getSpecies in place by the Species natural order, which is
         // the same order addSpecies relies on.
         Arrays.sort(s);
         for (int i = 0; i < s.length; i++) {
            addElement(s[i]);
         }
      }
      catch (Exception e) {
         Resources.logStackTrace(e);
      }
   }

   /**
    * Selects the species with the given description.
    */
   public void selectByDescription(String description) {
      for (int i = 0; i < getSize(); i++) {
         Species s = (Species)getElementAt(i);
         // The comparison is case-sensitive. The first matching entry is selected, and when none
         // matches, the selection stays unchanged.
         if (s.getDescription().equals(description)) {
            setSelectedItem(s);
            break;
         }
      }
   }

   /**
    * Returns the model's own entry with the same description, or the argument itself when no entry
    * matches.
    */
   public Species findByDescription(Species species) {
      for (int i = 0; i < getSize(); i++) {
         Species s = (Species)getElementAt(i);
         if (s.getDescription().equals(species.getDescription())) {
            return s;
         }
      }
      return species;
   }

   /**
    * Adds the given species sorted into the list.
    */
   public void addSpecies(Species species) {
      boolean added = false;
      for (int i = 0; i < getSize(); i++) {
         Species s = (Species)getElementAt(i);
         // The species is inserted before the first entry that compares greater, so equal entries
         // keep their arrival order. For example, with entries A and C, adding B finds
         // C.compareTo(B) > 0 at index 1 and inserts it there; adding D finds nothing greater and
         // is appended.
         int c = s.compareTo(species);
         if (c > 0) {
            added = true;
            insertElementAt(species, i);
            break;
         }
      }
      if (!added) {
         super.addElement(species);
      }
   }

   public void print() {
      for (int i = 0; i < getSize(); i++) {
         Species s = (Species)getElementAt(i);
         Resources.log(s + " " + s.getId());
      }
   }

   public void removeSpecies(Species species) {
      // removeElement finds the entry by equals, so an argument that is not in the list is
      // ignored.
      removeElement(species);
   }

   /**
    * Removes this model as a ModelListener.
    */
   public void release() {
      QuabevikUI.getModel().removeModelListener(listener);
      listener = null;
   }

}
