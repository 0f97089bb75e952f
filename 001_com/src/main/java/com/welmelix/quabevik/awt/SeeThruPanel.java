package com.welmelix.quabevik.awt;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that paints no background of its own, so whatever lies
 * behind it stays visible.
 */
public class SeeThruPanel extends JPanel {
   /**
    * Empty on purpose: skipping super.paintComponent leaves the background unpainted.
    */
   protected void paintComponent(Graphics g) {
   }
}
