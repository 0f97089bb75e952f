/*
 * Renders library tree cells. The icon depends on whether the node is a Species and whether it
 * carries an alert. The text is plain black when testAudioExists finds the node's audio under the
 * configured roots, and italic red otherwise. getTreeCellRendererComponent stores per-cell state
 * in fields that the icon getters then read.
 */
package com.welmelix.quabevik.tools.library;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class LibraryTreeCellRenderer extends DefaultTreeCellRenderer  {
  
  Icon speciesIcon, speciesAlertIcon, recordingIcon,folderAlertIcon;
  boolean isSpecies;
  boolean hasAlert;
    
  Font plain = new Font("SansSerif", Font.PLAIN, 10);
  Font italic = new Font("SansSerif", Font.ITALIC, 10);
  Color black = new Color(0,0,0);
  Color grey = new Color(184,184,184);
  Color red = new Color(184,0,0);
  
  /**
   * These three values are passed unchanged to testAudioExists for every cell, and recording
   * selects its recording-mode rule.
   */
  protected File recordingsRoot;
  protected File announcementsRoot;
  protected boolean recording=false;
  
  public LibraryTreeCellRenderer(File recordingsRoot,File announcementsRoot, boolean recording) {
    setFont(new Font("SansSerif", Font.PLAIN, 10));
    speciesIcon = new ImageIcon(LibraryWizard.getResource("images/bird.gif"));
    recordingIcon = new ImageIcon(LibraryWizard.getResource("images/birdSong.gif"));
    speciesAlertIcon = new ImageIcon(LibraryWizard.getResource("images/tools-bird.gif"));
    folderAlertIcon = new ImageIcon(LibraryWizard.getResource("images/tools-folder.gif"));
    this.recordingsRoot = recordingsRoot;
    this.announcementsRoot = announcementsRoot;
    this.recording = recording;
  }
  
  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus) {
    LibraryNode n = (LibraryNode)value;
    // Both flags must be set before the super call, because DefaultTreeCellRenderer chooses the
    // icon by calling the overridden icon getters.
    isSpecies = (value instanceof Species);
    hasAlert = n.hasAlert();
    Component c = super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row, hasFocus);
    if (n.testAudioExists(recordingsRoot,announcementsRoot,recording)) {
      c.setFont(plain);
      c.setForeground(black);
    } else {
      c.setFont(italic);
      c.setForeground(red);
    }
    return c;
  }
  
  public Icon getOpenIcon() {
    if (isSpecies) {
      return hasAlert ?  speciesAlertIcon : speciesIcon;
    } else {
      // Non-species nodes keep the default folder icon unless they carry an alert.
      return hasAlert ? folderAlertIcon : super.getOpenIcon();
    }
  }
  
  public Icon getClosedIcon() {
    if (isSpecies) {
      return hasAlert ?  speciesAlertIcon : speciesIcon;
    } else {
      return hasAlert ? folderAlertIcon : super.getClosedIcon();
    }
  }
  
  public Icon getLeafIcon() {
    // Every leaf shows the recording icon, regardless of its alert flag or its type.
    return recordingIcon;
  }
}
