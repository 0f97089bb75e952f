package com.welmelix.quabevik.util;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A tree node where individual nodes are sorted by their 
 * natural order.
 * 
 */
public class SortedTreeNode extends DefaultMutableTreeNode { 

	//allows a folder to be empty, it would appear
	//as a leaf normally
	boolean isExpandable = false;

	public SortedTreeNode() {
		super();
	}

	public SortedTreeNode(Object userObject) {
		super(userObject);
	}

	/**
	 * Add a node and sort it.
	 */
	public void add(MutableTreeNode node) {
		if (node instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode newChild = (DefaultMutableTreeNode)node;
			Object userObject = newChild.getUserObject();
			if (userObject != null && userObject instanceof Comparable)
				addSorted(newChild);
			else 
				super.add(node);
		} else {
			super.add(node);
		}
	}

	protected void addSorted(DefaultMutableTreeNode newChild) {
		if (newChild.getParent() == this)
			remove(newChild);
		Comparable newUserObject = (Comparable)newChild.getUserObject();
		// the children added unsorted stay after the sorted ones
		int count = getChildCount();
		while (count > 0 && !(getUserObjectAt(count-1) instanceof Comparable))
			count--;
		if (count != 0 && newUserObject.compareTo(getUserObjectAt(0)) >= 0) {			
			if (newUserObject.compareTo(getUserObjectAt(count-1)) < 0) {
			    int stop = count-1;
	            for (int i=0; i<stop; i++) {
	                if (newUserObject.compareTo(
	                        getUserObjectAt(i)) >= 0
	                    && newUserObject.compareTo(
	                        getUserObjectAt(i+1)) < 0) {
						insert(newChild, i+1);
	                    break;
	                }
	            }			
			} else {
				insert(newChild, count);
			}
		} else {
			insert(newChild, 0);
		}
	}
	
	private final Object getUserObjectAt(int i) {
		return ((DefaultMutableTreeNode) this.getChildAt(i)).getUserObject();
	}

	public void setExpandable(boolean isExpandable) {
		this.isExpandable = isExpandable;
	}

	public boolean isLeaf() {
		return !isExpandable && super.isLeaf();
	}
	
}
