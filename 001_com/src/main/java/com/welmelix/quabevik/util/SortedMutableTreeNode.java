package com.welmelix.quabevik.util;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A tree node where individual nodes are sorted by their 
 * compareTo() methods.
 *
 */
public abstract class SortedMutableTreeNode extends DefaultMutableTreeNode
												implements MutableTreeNode,
														   Comparable {

    /**
     * Defines child order, which add relies on to keep children sorted.
     */
    public abstract int compareTo(Object o);
    
    /**
     * Adds a node and sorts it. 
     */
	public void add(MutableTreeNode newChild) throws IllegalArgumentException, IllegalStateException {
        // Other node types throw IllegalArgumentException.
        if (!(newChild instanceof SortedMutableTreeNode))
            throw new IllegalArgumentException("Node must be comparable to be sorted");
        
        addSorted((SortedMutableTreeNode)newChild);
	}

	/**
	 * Add a sorted node.
	 */
	protected void addSorted(SortedMutableTreeNode newChild) {
	    boolean added = false;
	    int len = getChildCount();
        // Inserts before the first child it sorts strictly below, so equal nodes go after existing
        // ones. Otherwise the node is appended.
        for (int i=0; i<len; i++) {
            if (newChild.compareTo(getChildAt(i)) < 0) {
                insert(newChild, i);
                added = true;
                break;
            }
        }
        if (!added)
            super.add(newChild);
	}
	
}
