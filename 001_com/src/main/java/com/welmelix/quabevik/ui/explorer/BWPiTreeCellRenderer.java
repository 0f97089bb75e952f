/*
 * Renders asset rows of a BWPi tree with an icon for each asset type and that type's localized
 * description as tooltip, while other rows keep the default look. The icons are built once, from
 * BWPiAsset.TYPES, when the renderer is created.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.bwpi.BWPiAsset;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BWPiTreeCellRenderer extends DefaultTreeCellRenderer {

  Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
  ImageIcon icon;
  
  public BWPiTreeCellRenderer() {
    super();
    initIconMap();
  }
  
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Cleared on every call so that rows without a typed asset icon fall back to the standard leaf
    // icon.
    icon = null;
    if (value instanceof DefaultMutableTreeNode) {
      Object data = ((DefaultMutableTreeNode)value).getUserObject();
      if (data instanceof BWPiAsset) {
        BWPiAsset asset = (BWPiAsset)data;
        icon = icons.get(asset.type);
        if (icon != null) setToolTipText(icon.getDescription());
      }
    }
    // The superclass asks getLeafIcon for leaf rows, so the icon chosen above has to be set before
    // this call.
    return super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
  }
  
  public Icon getLeafIcon() {
    return icon == null ? super.getLeafIcon() : icon;
  }
  
  protected void initIconMap() {
    String[] types = BWPiAsset.TYPES;
    Resources res = Resources.getInstance();
    for (int i = 0; i < types.length; i++) {
      // Both the image path "images/bwpi_<type>.png" and the description key
      // "Plugins.BWPi.Type.<type>" are built from the type name.
      icons.put(types[i], new ImageIcon(Resources.getResource("images/bwpi_" + types[i] + ".png"), res.getString("Plugins.BWPi.Type." + types[i])));    
    }
  }
  
}
