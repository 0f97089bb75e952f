/*
 * Writes a three-level BWPi family list to a temporary XML file and runs BWPiTree's main on it.
 * The test then looks for the showing frame titled "BWPiMedia Viewer" and searches its content
 * pane depth first for the BWPiTree. It checks the tree's shape as one outline string. It also
 * checks that selecting a node through findNode, given the Barn Owl's species id, makes that node
 * the selected one. The window is disposed at the end whether or not the checks pass.
 */
package com.welmelix.quabevik.ui.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welmelix.quabevik.util.bwpi.BWPiNode;

/** BWPiTree's main: the BWPi species tree of a taxon list beside its media panel. */
public class BWPiTreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renders a subtree as "title(child child ...)", recursing in child order, so a leaf is just
     * its title; for example the Owls node gives "Owls(Barn Owl Tawny Owl)". Every node must be a
     * DefaultMutableTreeNode holding a BWPiNode.
     */
    private static String outline(TreeNode n) {
        StringBuilder sb = new StringBuilder(((BWPiNode)((DefaultMutableTreeNode)n).getUserObject()).getTitle());
        if (n.getChildCount() > 0) {
            sb.append("(");
            for (int i = 0; i < n.getChildCount(); i++)
                sb.append(i > 0 ? " " : "").append(outline(n.getChildAt(i)));
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Pre-order depth-first search: the component itself is tested before its children, and the
     * first match wins; null when nothing in the hierarchy is of the type.
     */
    private static Component find(Component c, Class<?> type) {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents()) {
                Component found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void mainShowsTheTaxaOfTheListAsATree() throws Exception {
        // Skips the test on a headless machine, because main opens a frame.
        assumeFalse("a display", GraphicsEnvironment.isHeadless());
        File taxa = tmp.newFile("BWPi_Family_List_en.xml");
        // Each path extends its parent's path with a backslash, giving Birds, then Owls and
        // Herons, then three species leaves.
        Files.write(taxa.toPath(), ("<BWPi><tlist><taxon title=\"Birds\" path=\"Birds\">"
                + "<taxon title=\"Owls\" path=\"Birds\\Owls\"><taxon title=\"Barn Owl\" path=\"Birds\\Owls\\Barn Owl\"/>"
                + "<taxon title=\"Tawny Owl\" path=\"Birds\\Owls\\Tawny Owl\"/></taxon>"
                + "<taxon title=\"Herons\" path=\"Birds\\Herons\"><taxon title=\"Grey Heron\" path=\"Birds\\Herons\\Grey Heron\"/></taxon>"
                + "</taxon></tlist></BWPi>").getBytes());
        BWPiTree.main(new String[] {taxa.getPath()});
        JFrame viewer = null;
        // Scans every frame and keeps the last showing one whose title matches.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "BWPiMedia Viewer".equals(f.getTitle()))
                viewer = (JFrame)f;
        try {
            BWPiTree tree = (BWPiTree)find(viewer.getContentPane(), BWPiTree.class);
            assertEquals("Birds(Owls(Barn Owl Tawny Owl) Herons(Grey Heron))", outline((TreeNode)tree.getModel().getRoot()));
            // a species selected goes to the media panel, which has nothing of it to show
            SwingUtilities.invokeAndWait(() -> tree.setSelected(tree.findNode(
                    ((BWPiNode)((DefaultMutableTreeNode)((TreeNode)tree.getModel().getRoot()).getChildAt(0).getChildAt(0)).getUserObject())
                    .getSpeciesId())));
            // The node selected is root (Birds), child 0 (Owls), child 0 (Barn Owl), so its title
            // must come back as the selection.
            assertEquals("Barn Owl", ((BWPiNode)((DefaultMutableTreeNode)tree.getLastSelectedPathComponent()).getUserObject()).getTitle());
        } finally {
            // Runs in finally so a failed assertion still closes the viewer window.
            viewer.dispose();
        }
    }
}
