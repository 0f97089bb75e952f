/*
 * Shows Species entries with a small fixed font. Any other value goes to the default renderer
 * unchanged, apart from the font.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.ui.lang.Species;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each species of a list by its description.
 */
public class SpeciesListCellRenderer extends DefaultListCellRenderer {

   protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);

   public Component getListCellRendererComponent(JList list, Object value, int index,
         boolean isSelected, boolean cellHasFocus) {
      if (value instanceof Species) {
         String description = ((Species)value).getDescription();
         // "no species" keeps a row of full height
         value = (description == null || description.length() == 0) ? " " : description;
      }
      // The default renderer first sets up this label from the replaced value and the selection
      // state. The font is set afterwards so that the shared small font overrides the list's own.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setFont(FONT);
      return this;
   }
}
