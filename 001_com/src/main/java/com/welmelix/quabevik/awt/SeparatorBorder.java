/*
 * Fills a strip of one colour across the bottom of a component. The strip's thickness is also
 * reserved as the bottom inset, so the content sits above it.
 */
package com.welmelix.quabevik.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A border that draws a separator line of the given colour and thickness
 * along the bottom of its component.
 */
public class SeparatorBorder extends AbstractBorder {

   protected Color               color;
   protected int                 thickness;

   public SeparatorBorder(Color color) {
      this(color, 1);
   }

   public SeparatorBorder(Color color, int thickness) {
      this.color = color;
      this.thickness = thickness;
   }

   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      Color oldColor = g.getColor();
      g.setColor(color);
      // The strip spans the full width and ends at the bottom edge; with thickness 2, height 30
      // and y 0, it fills rows 28 and 29.
      g.fillRect(x, y + height - thickness, width, thickness);
      // Restores the caller's colour so later painting with this Graphics is not tinted.
      g.setColor(oldColor);
   }

   public Insets getBorderInsets(Component c) {
      return new Insets(0, 0, thickness, 0);
   }

   public Insets getBorderInsets(Component c, Insets insets) {
      insets.set(0, 0, thickness, 0);
      return insets;
   }
}
