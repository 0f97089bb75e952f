/*
 * Draws library tree rows with bird icons for species and recordings, and marks which nodes belong
 * to the library currently loaded on the device. Group nodes and nodes inside the loaded library
 * are plain and black. Every other node, including all library nodes when nothing is loaded, is
 * italic and grey.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.LibrariesNode;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.tools.library.Species;

import javax.swing.Icon;

public class LibraryNavigatorCellRenderer extends javax.swing.tree.DefaultTreeCellRenderer {
  
  Icon speciesIcon;
  Icon recordingIcon;
  /**
   * Set from the node being rendered before the superclass call, because that call asks
   * getOpenIcon, getClosedIcon and getLeafIcon for its icon, and those overrides read these flags.
   */
  boolean isSpecies, isRecording;
  
  LibraryModel model;
  
  java.awt.Font bold = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 10);
  java.awt.Font plain = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);
  java.awt.Font italic = new java.awt.Font("SansSerif", java.awt.Font.ITALIC, 10);
  
  java.awt.Color black = new java.awt.Color(0,0,0);
  java.awt.Color grey = new java.awt.Color(164,164,164);
  java.awt.Color red = new java.awt.Color(184, 0, 0);
  
  public LibraryNavigatorCellRenderer(LibraryModel model) {
    super();
    this.model = model;
    this.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
    
    speciesIcon = new javax.swing.ImageIcon(Resources.getResource("images/bird.gif"));
    recordingIcon = new javax.swing.ImageIcon(Resources.getResource("images/birdSong.gif"));
  }
  
  public java.awt.Component getTreeCellRendererComponent(javax.swing.JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    isSpecies = (value instanceof Species);
    isRecording = (value instanceof Recording);
    
    // Normal rendering
    java.awt.Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    
    // Now look for special cases
    if (value instanceof LibrariesNode) {
      c.setFont(plain);
      c.setForeground(black);
    }
    else {
      Library lib = model.getLoadedLibrary();
      // The cast assumes every non-group value is a LibraryNode. Membership is checked against the
      // library loaded at paint time, so the model must refresh the tree whenever the loaded
      // library changes.
      if (lib != null && lib.contains((LibraryNode)value)) {
        c.setFont(plain);
        c.setForeground(black);
      }
      else {
        c.setFont(italic);
        c.setForeground(grey);
      }
    }
    
    return c;
  }
  
  public javax.swing.Icon getOpenIcon() {
    if (isSpecies) {
      return speciesIcon;
    }
    else {
      return super.getOpenIcon();
    }
  }
  
  public javax.swing.Icon getClosedIcon() {
    if (isSpecies) {
      return speciesIcon;
    }
    else {
      return super.getClosedIcon();
    }
  }

  public javax.swing.Icon getLeafIcon() {
    // Species nodes get the bird icon whether expanded or collapsed; recordings get the song icon
    // only when drawn as leaves.
    if (isRecording) {
      return recordingIcon;
    }
    else {
      return super.getLeafIcon();
    }
  }
  
  
}
