/*
 * Adds children in mixed order, including one with no user object and one added twice. It expects
 * the labelled children sorted, the unlabelled one last, and c only once.
 */
package com.welmelix.quabevik.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class SortedTreeNodeTest {

    @Test
    public void childrenSortBeforeTheUnsortedOnesAndWhenAddedAgain() {
        SortedTreeNode node = new SortedTreeNode();
        node.add(new SortedTreeNode());
        node.add(new SortedTreeNode("b"));
        SortedTreeNode c = new SortedTreeNode("c");
        node.add(c);
        node.add(new SortedTreeNode("a"));
        // add first takes c off this node, so c appears once.
        node.add(c);
        List<Object> order = new ArrayList<Object>();
        for (Object child : Collections.list(node.children()))
            order.add(((DefaultMutableTreeNode) child).getUserObject());
        assertEquals("[a, b, c, null]", order.toString());
    }
}
