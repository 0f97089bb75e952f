package com.welmelix.quabevik.tools.library;

/**
 * A Family node is one that may be collapsed: when it has a single child,
 * it is replaced by that child.
 */
public class Family extends Announcement {    
    public Family() {        
    }
    
    public Family(Family f) {
        super(f);
    }
    
    public Family(String id, String title, String src) {
        super(id, title, src);
    }
    
    protected String getXmlTag() {
        return "family";
    }
    
    public String getTemplateComment() {
        return "Family Name";
    }      
    
    /**
     * Acts only with exactly one child. This node leaves its parent and the child is added to the
     * parent instead. Assumes the node has a parent.
     */
    public void collapse() {
        if(this.getChildCount() == 1) {
            LibraryNode parent = (LibraryNode)getParent();
            LibraryNode child = (LibraryNode)getChildAt(0);
            parent.remove(this);
            parent.add(child);
        }
    }
}
