/*
 * Draws a Swing label's text with anti-aliasing turned on for both shapes and text.
 */
package com.welmelix.quabevik.awt;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A label whose text is drawn anti-aliased.
 */
public class AntiAliasedLabel extends JLabel {

   public AntiAliasedLabel(String text) {
      super(text);
   }

   protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // The hints are set before the superclass paints, because it draws the text with this same
      // Graphics.
      super.paintComponent(g);
   }
}
