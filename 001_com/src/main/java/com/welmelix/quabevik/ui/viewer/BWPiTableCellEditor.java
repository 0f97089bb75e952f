/*
 * Edits a table cell holding a BWPiNode by showing a button. Clicking the button opens a modal
 * dialog containing a BWPiTree, and picking a node whose path starts with "Species/" ends the edit
 * with that node as the value. getTableCellEditorComponent first matches the tree selection to the
 * cell's current node. The tree reports picks through nodeSelected, which stores selectedNode and
 * fires editing stopped, so getCellEditorValue returns it. Closing the dialog also stops editing,
 * keeping whatever node was already held.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.explorer.BWPiTree;
import com.welmelix.quabevik.ui.explorer.BWPiTreeListener;
import com.welmelix.quabevik.util.bwpi.BWPiAsset;
import com.welmelix.quabevik.util.bwpi.BWPiNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

public class BWPiTableCellEditor extends AbstractCellEditor implements
                                                            TableCellEditor, ActionListener, BWPiTreeListener {
    protected static final String CMD_EDIT = "EDIT";
    BWPiTree tree = new BWPiTree(false);
    JButton button;
    BWPiNode selectedNode;
    JDialog dialog;

    /**
     * The button must exist before getDialog, which places the dialog relative to it.
     */
    public BWPiTableCellEditor() throws IOException {
        tree.setListener(this);
        tree.setExpandsSelectedPaths(true);
        button = getButton();
        dialog = getDialog();
    }

    public void actionPerformed(ActionEvent e) {
        if (CMD_EDIT.equals(e.getActionCommand())) {
            // The dialog is modal, so this call blocks until nodeSelected hides the dialog or the
            // user closes it.
            dialog.setVisible(true);
        }
    }

    public void assetSelected(BWPiAsset asset) {
    }

    public void nodeSelected(BWPiNode node) {
        Resources.log("Selected " + node.getPath());
        // Picks outside "Species/" are ignored, and the dialog stays open.
        if (node.getPath().startsWith("Species/")) {
            selectedNode = node;
            fireEditingStopped();
            dialog.setVisible(false);
        }
    }

    protected JButton getButton() {
        JButton b = new JButton();
        b.setActionCommand(CMD_EDIT);
        b.addActionListener(this);
        return b;
    }

    protected JDialog getDialog() {
        // The owner is the window containing QuabevikUI.getView(); the cast requires that window
        // to be a JFrame.
        JFrame f = (JFrame) SwingUtilities.getWindowAncestor(QuabevikUI.getView());
        JDialog d = new JDialog(f, Resources.getInstance().getString("Plugins.ImportBWPiSpeciesDialog.FrameTitle"));
        d.setModal(true);
        JScrollPane sp = new JScrollPane(tree);
        d.getContentPane().add(sp);
        d.pack();
        d.requestFocus();
        // The fixed 400×400 size overrides the size pack() just computed.
        d.setSize(new Dimension(400, 400));
        d.setLocationRelativeTo(button);
        d.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                // Closing the window ends the edit with the node held at that moment, which is the
                // one the cell started with unless a species was picked.
                fireEditingStopped();
            }
        });
        return d;
    }

    public Object getCellEditorValue() {
        return selectedNode;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null or non-node value clears both the tree selection and the held node, so the edit
        // starts empty.
        if (value != null && value instanceof BWPiNode) {
            BWPiNode n = (BWPiNode) value;
            selectedNode = n;
            tree.setSelected(n);
        } else {
            tree.clearSelection();
            selectedNode = null;
        }
        return button;
    }
}
