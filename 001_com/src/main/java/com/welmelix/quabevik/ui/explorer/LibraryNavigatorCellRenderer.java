/*
 * Draws the rows of the library tree. Species nodes get a bird icon and recording leaves get a
 * song icon. Rows whose library the model does not report as loaded are drawn in grey italics.
 * getTreeCellRendererComponent stores the node's type in two flags before it calls the superclass,
 * whose icon lookups go through the overridden getOpenIcon, getClosedIcon and getLeafIcon and read
 * those flags. The flags are per-call state on one shared renderer, so they hold only for the row
 * being painted.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.LibrariesNode;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.tools.library.Species;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class LibraryNavigatorCellRenderer extends DefaultTreeCellRenderer {
    Icon speciesIcon;
    Icon recordingIcon;

    boolean isSpecies;
    boolean isRecording;
    LibraryModel model;

    Font bold = new Font("SansSerif", Font.BOLD, 10);
    Font plain = new Font("SansSerif", Font.PLAIN, 10);
    Font italic = new Font("SansSerif", Font.ITALIC, 10);
    Color black = new Color(0, 0, 0);
    Color grey = new Color(0xa4, 0xa4, 0xa4);
    Color red = new Color(0xb8, 0x00, 0x00);

    public LibraryNavigatorCellRenderer(LibraryModel model) {
        this.model = model;
        // Default font for the label; the font of each row is set again after the super call.
        setFont(new Font("SansSerif", Font.PLAIN, 10));

        String dir = "images/";
        speciesIcon = new ImageIcon(Resources.getResource(dir + "bird.gif"));
        recordingIcon = new ImageIcon(Resources.getResource(dir + "birdSong.gif"));

    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {

        // Set before the super call because the superclass asks the icon getters during that call;
        // setting them afterwards would give each row the icon meant for the row painted before
        // it.
        isSpecies = value instanceof Species;
        isRecording = value instanceof Recording;
        Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // The libraries root belongs to no single library and always draws plain black; every
        // other value is cast to LibraryNode, so the model must supply only these two kinds.
        if (value instanceof LibrariesNode) {
            c.setFont(plain);
            c.setForeground(black);
        } else if (model.isLoaded(((LibraryNode) value).getLibrary())) {
            // Font and colour are set after the super call, so they replace the foreground the
            // superclass chose, on selected rows as well.
            c.setFont(plain);
            c.setForeground(black);
        } else {
            c.setFont(italic);
            c.setForeground(grey);
        }

        return c;
    }

    /**
     * Override this method to show the Library Navigator's
     * Species icon for species nodes in the Open state.
     */
    public Icon getOpenIcon() {
        if (isSpecies) {
            return speciesIcon;
        } else {
            return super.getOpenIcon();
        }
    }

    /**
     * Override this method to show the Library Navigator's
     * Species icon for species nodes in the Closed state.
     */
    public Icon getClosedIcon() {
        if (isSpecies) {
            return speciesIcon;
        } else {
            return super.getClosedIcon();
        }
    }

    /**
     * Override this method to show the Library Navigator's
     * Recording icon for recording leaves.
     */
    public Icon getLeafIcon() {
        // A species with no children is drawn as a leaf, and because isRecording is false it gets
        // the default leaf icon rather than the species icon.
        if (isRecording) {
            return recordingIcon;
        } else {
            return super.getLeafIcon();
        }
    }
}
