/*
 * Loads both icons once, at construction, and then picks one for each node after the default
 * renderer has set the text and colours.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the location tree: locations with the location icon, the dates
 * of visits at a location with the calendar icon.
 */
public class CustomCellRenderer extends DefaultTreeCellRenderer {

    protected Icon locationIcon;
    protected Icon dateIcon;

    public CustomCellRenderer() {
        setFont(new Font("SansSerif", Font.PLAIN, 10));
        locationIcon = new ImageIcon(Resources.getResource("images/location.gif"));
        dateIcon = new ImageIcon(Resources.getResource("images/calendar.gif"));
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets the label and the default icon first, so the setIcon calls
        // below override that icon.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // LocationDateNode is tested before Location, so a node that is both shows the calendar
        // icon. Nodes of any other type keep the default icon.
        if (value instanceof LocationDateNode) {
            setIcon(dateIcon);
        } else if (value instanceof Location) {
            setIcon(locationIcon);
        }
        return this;
    }
}
