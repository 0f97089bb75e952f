/*
 * Tree node for a sorted, titled library hierarchy built on Swing's DefaultMutableTreeNode, with
 * the title stored as the user object. Children are always inserted in collator order of title,
 * then id, so XML loading (fromNode, which builds children through LibraryNodeFactory) and the
 * split and collapse operations all rely on addSorted to keep that order. The same tree is walked
 * recursively to write XML, HTML, PDF markup, templates and translations. Long child lists are
 * broken into alphabetical "X to Y" groups by split, which picks its boundaries from shared title
 * prefixes.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class LibraryNode extends DefaultMutableTreeNode implements MutableTreeNode,Comparable {
  
  /**
   * Bounds for split: a node is split only when it has more than MAX_GROUP_SIZE children, and a
   * candidate boundary is dropped if either side would keep fewer than MIN_GROUP_SIZE.
   */
  public static final int MIN_GROUP_SIZE = 3;
  public static final int MAX_GROUP_SIZE = 6;
  
  /**
   * Shared collator used by compareTo, so sibling order follows the collator supplied by Resources
   * rather than raw character codes.
   */
  protected static Collator comparator = Resources.getInstance().getCollator();
  /**
   * Read once at class load; it chooses the prefix rule in getCharactersToConsider (halfUnique
   * when set, childrenAllStartWith otherwise).
   */
  protected static boolean altGrouping = Resources.getInstance().isSet("LibraryBuilderAltGroups",false);
  
  protected String id;
  protected String src;
  /**
   * Written to XML only when positive; 0 means unset, and it is also the value when the attribute
   * is absent on load.
   */
  protected long location = 0;
  
  /**
   * Transient, so it is not serialized; the tree renderer reads it to choose alert icons.
   */
  protected transient boolean hasAlert=false;
  
  public LibraryNode() {
  }
  
  public LibraryNode(LibraryNode n) {
    // Copies only id, title and src; children, location and the alert flag are not carried over.
    this(n.getId(),n.getTitle(),n.getSrc());
  }
  
  public LibraryNode(String id,String title,String src) {
    this.id = id;    
    setTitle(title);
    this.src = src;
  }
  
  /**
   * The Library which is an ancestor of this node, or null if there is none
   */
  public Library getLibrary() {
    // Starts at this node, so a Library returns itself, then walks up parent links until the root.
    TreeNode tmp = this;
    do {
      if (tmp instanceof Library) {
        return (Library)tmp;
      }
      tmp = tmp.getParent();
    } while (tmp != null);
    return null;
  }
  
  public Announcement toAnnouncement() {
    return new Announcement(getId(),getTitle(),getSrc());
  }
  
  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id=id;
  }
  
  public String getTitle() {
    return (String)getUserObject();
  }
  
  public String getTitleForSort() {
    return getTitle();
  }
  
  public void setTitle(String title) {
    setUserObject(title);
  }
  
  public String getSrc() {
    return src;
  }
  
  public void setSrc(String src) {
    this.src=src;
  }
  
  public long getAnnouncementLocation() {
    return getLocation();
  }
  
  public long getLocation() {
    return location;
  }
  
  public void setLocation(long location) {
    this.location=location;
  }
  
  
  //Tree operations
  
  public void add(LibraryNode newChild) throws IllegalArgumentException, IllegalStateException {
    if (!(newChild instanceof LibraryNode)) {
      throw new IllegalArgumentException("You can only add objects of type LibraryNode");
    }
    //we don't allow manual insertion but create sorted trees
    addSorted(newChild);
  }
  
  public void remove(MutableTreeNode aChild) {
    // Detaches the child by clearing its parent; DefaultMutableTreeNode.insert calls this on the
    // old parent, so moving a node into another group goes through here.
    children.remove(aChild);
    aChild.setParent(null);
  }
  
  protected void addSorted(LibraryNode newChild) {
    boolean added = false;
    // Linear scan: the child goes before the first sibling that sorts after it, so a child that
    // compares equal to existing ones lands after them; if none sorts after it, it is appended.
    // This keeps children sorted only if they already were.
    int len = getChildCount();
    for (int i=0;i<len;i++) {
      if (newChild.compareTo(getChildAt(i))<0) {
        insert(newChild,i);
        added=true;
        break;
      }
    }
    if (!added) {
      super.add(newChild);
    }
  }
  
  public int size() {
    // Counts this node plus all of its descendants in preorder, so a leaf gives 1.
    int i=0;
    Enumeration en = preorderEnumeration();
    while (en.hasMoreElements()) {
      en.nextElement();
      i++;
    }
    return i;
  }
  
  public boolean hasSiblings() {
    // The sibling count includes this node, so true means at least one other child under the same
    // parent.
    return getSiblingCount() > 1;
  }
  
  
  
  /** 
   * Whether this item is flagged with an alert
   */
  public boolean hasAlert() {
    return hasAlert;
  }
  
  public void setHasAlert(boolean hasAlert) {
    this.hasAlert=hasAlert;
  }
  
  public boolean testAudioExists(File recordingsRoot,File announcementsRoot, boolean recording) {
    // In recording mode only the announcement counts: true if a .raw or .mp3 file named after src
    // exists under announcementsRoot, and false when there is no root.
    if (recording) {
      if (announcementsRoot!=null) {
        File announcementRaw = getAnnouncementFile(announcementsRoot,".raw");
        File announcementMp3 = getAnnouncementFile(announcementsRoot,".mp3");
        return (announcementRaw.exists() || announcementMp3.exists());
      } else {
        return false;
      }
    } else {
      // Outside recording mode a missing root means nothing can be checked, so the node is
      // reported as present.
      if (recordingsRoot==null || announcementsRoot ==null) {
        return true;
      }
      File announcementFile = getAnnouncementFile(announcementsRoot);
      File recordingFile = getRecordingFile(recordingsRoot);
      // The base getRecordingFile returns null, so plain nodes need only the .mp3 announcement;
      // subclasses that return a file need both files to exist.
      if (recordingFile==null) {
        return announcementFile.exists();
      } else {
        return (announcementFile.exists() && recordingFile.exists());
      }
    }
  }
  
  public File getAnnouncementFile(File announcementsRoot, String postfix) {
    // For src "robin" and postfix ".mp3" this gives announcementsRoot/robin.mp3.
    return new File(announcementsRoot,getSrc()+postfix);
  }
  
  public File getAnnouncementFile(File announcementsRoot) {
    return getAnnouncementFile(announcementsRoot,".mp3");
  }
  
  public File getRecordingFile(File recordingsRoot) {
    return null;
  }
  
  /**
   * Two items are equal if they have the same id
   */
  public boolean equals(Object o) {
    // Equality uses only the id, which matches hashCode; title and position are ignored, so
    // hasChild finds a child with the same id even under a different title.
    try {
      LibraryNode n = (LibraryNode)o;
      return getId().equals(n.getId());
    } catch (ClassCastException e) {
      return false;
    }
  }
  
  
  public boolean hasChild(LibraryNode n) {
    int len = getChildCount();
    for (int i=0;i<len;i++) {
      LibraryNode child = (LibraryNode)getChildAt(i);
      if(child.equals(n)) {
        return true;
      }       
    }
    return false;
  }
  
  
  public int compareTo(Object o) {
    LibraryNode n =(LibraryNode)o;
    // Orders by the collator on the sort title and falls back to the id, so two nodes compare
    // equal only when both match; addSorted keeps this order.
    int c = comparator.compare(getTitleForSort(),n.getTitleForSort());
    return (c==0) ? comparator.compare(getId(),n.getId()) : c;
  }
  
  public int hashCode() {
    return id.hashCode();
  }
  
  
  public String toString() {
    return getTitle();
  }
  
  public String toAttributeHtml() {
    StringBuffer b = new StringBuffer();
    // Builds an HTML fragment: a prompt row showing the title, then one row for each non-null
    // attribute.
    b.append("<table cellspacing=1 cellpadding=1>");
    appendAttributeHtml(b);
    b.append("</table>");
    return b.toString();
  }
  
  protected void appendAttributeHtml(StringBuffer b) {
    String instruction = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInstruction");
    String info = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation");
    String titleLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Title");
    String srcLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Src");
    b.append("<tr><td colspan=2>");
    b.append(instruction).append("<br><b>'").append(getTitle()).append("'</b>");
    b.append("<br><br><b>").append(info).append(":</b></td></tr>");
    b.append(getAttributeHtml(titleLabel,getTitle()));
    b.append(getAttributeHtml(srcLabel,src));
  }
  
  protected String getAttributeHtml(String name, String value) {
    // A null value yields an empty string, so an absent attribute adds no row.
    return (value==null) ? "" : "<tr><td><b>" + name + "</b></td><td>" + value + "</td></tr>";
  }
  
  protected String getInputHtml(String name, String value) {
    StringBuffer b = new StringBuffer();
    b.append("<tr><td colspan='2' valign='bottom'><b>").append(name).append("</b>&nbsp;&nbsp;&nbsp;");
    // The same name serves as the label and the input id; the value attribute is left out when
    // null.
    b.append("<input size='3' id='").append(name).append("'");
    if (value!=null) {
      b.append(" value='").append(value).append("'");
    }
    b.append("></td></tr>");
    return b.toString();
  }
  
  
  public void appendPdf(StringBuffer b) {
    // Preorder walk: this node's markup comes first, then each child in sorted order.
    appendThisPdf(b);
    int len = getChildCount();
    for (int i=0;i<len;i++) {
      LibraryNode n = (LibraryNode)getChildAt(i);
      n.appendPdf(b);
    }
  }
  
  protected void appendThisPdf(StringBuffer b) {
    // Depth selects the style: level 1 is a letter heading, level 2 a plain paragraph, level 3 an
    // italic indented line; the root (level 0) and deeper levels emit nothing.
    int level = getLevel();
    if (level==1) {
      b.append("@Letter = ").append(getTitle()).append("\r\n\r\n");
    } else if (level==2) {
      b.append(getTitle()).append("\r\n\r\n");
    } else if (level==3) {
      b.append("@Indented Italic = ").append(getTitle());
      // A level-3 node with children leaves its line open so that its level-4 children follow on
      // the same line.
      if (getChildCount()==0) {
        b.append("\r\n\r\n");
      }
    } else if (level==4) {
      // Level-4 siblings share one bracketed run: the first opens it, the rest are joined by ", "
      // and the last closes it. For A, B, C this gives " <$[Description Italic Black>- A, B,
      // C<$]Description Italic Black>" followed by a blank line.
      if (getPreviousSibling()==null) {
        b.append(" <$[Description Italic Black>- ");
      }
      b.append(getTitle());
      if (getNextSibling()==null) {
        b.append("<$]Description Italic Black>\r\n\r\n");
      } else {
        b.append(", ");
      }
    }
  }
  
  
  public void appendHtml(StringBuffer b)  {
    // Preorder like appendPdf; HtmlHelper formats each title according to its depth.
    appendThisHtml(b);
    int len = getChildCount();
    for (int i=0;i<len;i++) {
      LibraryNode n = (LibraryNode)getChildAt(i);
      n.appendHtml(b);
    }
  }
  
  protected void appendThisHtml(StringBuffer b) {
    int level = getLevel();
    HtmlHelper.append(b,level,true,getTitle());
  }
  
  public String toDisplayString() {
    StringBuffer b = new StringBuffer();
    appendDisplayString(b);
    String s = b.toString();
    // Drops the trailing ", " left by the last attribute: id "a" and src "b" give "id=a, src=b",
    // and with both null the result is empty.
    return s.endsWith(", ") ? s.substring(0,s.length()-2) : s;
  }
  
  protected void appendDisplayString(StringBuffer b) {
    b.append(getAttributeDisplayString("id",id));
    b.append(getAttributeDisplayString("src",src));
  }
  
  protected String getAttributeDisplayString(String name, String val) {
    
    return val==null ? "" : name + "=" + val + ", ";
  }
  
  public ArrayIterator getChildIterator() {
    int len = getChildCount(); //a snapshot of the children; later changes to the children are not reflected
    LibraryNode[] children = new LibraryNode[len];
    for (int i=0;i<len;i++) {
      children[i] = (LibraryNode)getChildAt(i);
    }
    return new ArrayIterator(children);
  }
  
  
  
  
  protected static String replaceAll(String s,String from, String to) {
    // Character i of from is replaced by character i of to, one pass per character, so to must be
    // at least as long as from; later pairs also act on text produced by earlier ones.
    String replaced = s;
    for (int i=0;i<from.length();i++) {
      replaced = replaced.replaceAll(from.substring(i,i+1),to.substring(i,i+1));
    }
    return replaced;
  }
  //XML
  protected abstract String getXmlTag();
  
  public String toXml() {
    // Recursive: each child's toXml is nested between this node's tags and indented by the child's
    // own depth.
    StringBuffer b = new StringBuffer();
    startTag(b,getXmlTag());
    appendChildren(b);
    endTag(b,getXmlTag());
    return b.toString();
  }
  
  protected void appendChildren(StringBuffer b) {
    int len = getChildCount();
    for (int i=0;i<len;i++) {
      LibraryNode n = (LibraryNode) getChildAt(i); 
      b.append(n.toXml());
    }
  }
  
  protected boolean isGrouping() {
    // When true, the opening tag ends with a newline and the closing tag is indented on its own
    // line; a subclass returning false gets the closing tag on the same line as the opening tag.
    return true;
  }
  
  protected void startTag(StringBuffer b, String tag) {
    b.append(indent());
    b.append("<").append(tag);
    appendAttributes(b);
    b.append(">");
    if (isGrouping()) {
      b.append("\n");
    }
  }
  
  protected void endTag(StringBuffer b,String tag) {
    if (isGrouping()) {
      b.append(indent());
    }
    b.append("</").append(tag).append(">\n");
  }
  
  protected void appendAttributes(StringBuffer b) {
    appendAttribute(b,"id",id);
    appendAttribute(b,"title",StringUtil.xmlEncode(getTitle()));
    appendAttribute(b,"src",src);
    // Location is written only when positive, which mirrors the 0 default on load.
    if (location > 0) {
      appendAttribute(b,"location",String.valueOf(location));
    }
    
  } 
  
  protected void appendAttribute(StringBuffer b,String tag, String val) {
    // Null, empty and "-1" values are skipped, so such attributes never appear in the output.
    if(val==null || val.equals("-1") || val.equals("")) {
      return;
    }
    b.append(" ").append(tag).append("=");
    b.append("\"").append(val).append("\"");
  }
  
  protected String indent() {
    StringBuffer b = new StringBuffer();
    // Two spaces per level of depth, so the root is not indented.
    int spaces = (2)*getLevel();
    for (int i=0;i<spaces;i++) {
      b.append(" ");
    }
    return b.toString();
  }
  
  
  protected void fromNode(Node node) {
    // Attributes are read first. Then each element child is built by the factory from its tag, and
    // an unknown tag throws IllegalArgumentException. Text and whitespace nodes are skipped.
    setAttributes(node.getAttributes());
    NodeList l = node.getChildNodes();
    for (int i=0;i<l.getLength();i++) {
      Node n = l.item(i);
      if (n.getNodeType()==Node.ELEMENT_NODE) {
        LibraryNode ln =  LibraryNodeFactory.newNode(n);
        // The child must be filled before add, because addSorted places it by title and id.
        ln.fromNode(n);
        add(ln);
      }
    }
  }
  
  protected void setAttributes(NamedNodeMap m) {
    // Missing attributes become null; location defaults to 0, and a non-numeric value throws
    // NumberFormatException.
    id= getAttribute(m,"id");
    setTitle(StringUtil.xmlDecode(getAttribute(m,"title")));
    src=getAttribute(m,"src");
    String loc = getAttribute(m,"location");
    location =(loc==null) ? 0 : Long.parseLong(loc);
  }
  
  protected String getAttribute(NamedNodeMap m,String name) {
    Node n = m.getNamedItem(name);
    return (n == null) ? null : n.getNodeValue();
  }
  
  
  public void translate(Map m) {
    // The map is keyed by getTranslationId, which is the id by default; a missing key keeps the
    // current title, and the walk recurses into every descendant.
    String translation = (String)m.get(getTranslationId());
    if (translation != null) {
      setTitle(translation);
    }
    int len = getChildCount();
    for(int i=0;i<len;i++) {
      LibraryNode n = (LibraryNode)getChildAt(i);
      n.translate(m);
    }
  }
  
  protected String getTranslationId() {
    return id;
  }
  
  public String toTemplate() {
    return toTemplate(null);
  }
  
  public String toTemplate(Map m) {
    StringBuffer b = new StringBuffer();
    // Produces one line per node in preorder.
    appendThisTemplate(b,m);
    appendChildrenTemplates(b,m);
    return b.toString();
  }
  
  protected void appendThisTemplate(StringBuffer b,Map m) {
    // The line format is id,title,translation,included,//ClassName; with no map or missing keys
    // the two middle fields are empty, e.g. "robin,Robin,,,//Species".
    b.append(id).append(",");
    b.append(getTitle()).append(",");
    String translation="";
    String include = "";
    if (m!=null) {
      // The map is read with the key id for the translation and id + ".included" for the include
      // field.
      if (m.get(id)!=null) {
        translation = (String)m.get(id);
      }
      if (m.get(id+".included")!=null) {
        include =(String)m.get(id+".included");
      }
    }
    b.append(translation).append(",");
    b.append(include).append(",");
    b.append("//").append(getTemplateComment());
    b.append("\n");
  }
  
  protected void appendChildrenTemplates(StringBuffer b,Map m) {
    int len = getChildCount();
    for (int i=0;i<len;i++) {
      LibraryNode n = (LibraryNode)getChildAt(i);
      b.append(n.toTemplate(m));
    }
  }
  
  public String getTemplateComment() {
    // Returns the simple class name: everything after the last dot, or the whole name when there
    // is no dot.
    String longName = getClass().getName();
    int i = longName.lastIndexOf(".");
    return (i==-1) ? longName: longName.substring(i+1);
  }
  
  public void split(Map translation) {
    // Replaces this node's children with the groups produced by the recursive split, giving one
    // flat layer of groups; nothing happens when there are MAX_GROUP_SIZE or fewer children or
    // when no split point is found.
    int childs = getChildCount();
    if (childs > LibraryNode.MAX_GROUP_SIZE) {
      int split = getSplitPoint();
      if (split > 0) {
        List l = new ArrayList();
        split(l,translation);
        removeAllChildren();
        for (int i=0;i<l.size();i++) {
          LibraryNode group = (LibraryNode)l.get(i);
          add(group);
        }
      }
    }
  }
  
  public void split(List l,Map translation) {
    // Recursive step: group1 takes children [0, split), group2 takes the rest, and each group is
    // split again; a node that cannot be split further adds itself to l, so l ends up holding only
    // the final groups, in order.
    int childs = getChildCount();
    if (childs > LibraryNode.MAX_GROUP_SIZE) {
      int split = getSplitPoint();
      if (split > 0) {
        // The snapshot iterator is needed because adding a child to a group detaches it from this
        // node, which shifts the live indices.
        Iterator i = getChildIterator();
        // Both groups are made before any child moves, since makeGroup reads the boundary titles
        // by index.
        LibraryNode group1 = makeGroup(0,split-1,translation);
        LibraryNode group2= makeGroup(split,childs-1,translation);
        for (int j=0;j<split;j++) {
          group1.add((LibraryNode)i.next());
        }
        if (group1.getChildCount() > 0) {
          for (int j=split;j<childs;j++) {
            group2.add((LibraryNode)i.next());
          }
        }
        group1.split(l,translation);
        group2.split(l,translation);
        return;
      }
    }
    l.add(this);
  }
  
  //Collapse nodes with a single child of the same id: for example 
  //species/
  //family/
  //family/
  //family/recording.wav
  //should be collapsed to
  //species/
  //family/recording.wav
  public void collapse() {
    // Requires a parent; the single child takes this node's place and title, and parent.add
    // re-sorts it, which also detaches it from this node.
    if (getChildCount()==1) {
      LibraryNode parent = (LibraryNode)getParent();
      LibraryNode child = (LibraryNode)getChildAt(0);
      if (getId().equals(child.getId())) {
        parent.remove(this);
        child.setTitle(getTitle());
        parent.add(child);
      }
    }
  }
  
  //prune removes the only child of a node that has exactly one child.
  public void prune() {
    // Removes the child only when there is exactly one, leaving this node a leaf; nodes with zero
    // or several children are unchanged.
    if (getChildCount()==1) {
      LibraryNode child = (LibraryNode)getChildAt(0);
      remove(child);
    }
  }
  
  
  protected int getSplitPoint() {
    //find a point at which to split a list of siblings. The strategy is to find the decision boundary
    //between the first and second half, i.e. a position where the leading characters of adjacent
    //titles differ. If there is no usable boundary -1 is returned and no split is made.
    String title = ((LibraryNode)getChildAt(0)).getTitle();
    // The prefix length is derived from the first child's title.
    int charactersToConsider = getCharactersToConsider(title);
    int childs = getChildCount();
    // Example with 10 children whose prefixes are a,a,a,b,b,b,b,c,c,c: mid 5 sits inside the b
    // run, so the quick check fails. splitHigh is 7 (the first c) and splitLow is 3 (the start of
    // the b run). Both leave at least 3 children on each side and tie at distance 2, so 7 is
    // returned.
    int mid = childs/2; //split in half
    String s0 = getTitlePrefix(mid-1,charactersToConsider);
    String s1 = getTitlePrefix(mid,charactersToConsider);
    String s2 = getTitlePrefix(mid+1,charactersToConsider);
    
    
    int splitLow = -1;
    int splitHigh = -1;
    // A split at mid needs the prefix at mid to differ from both of its neighbours.
    if (!s1.equals(s2) && !s0.equals(s1)) {
      //OK the split is right down the middle. 
      return mid;
    }
    
    //OK we're having another go
    splitHigh = findNotEqual(s1,mid,1,charactersToConsider);
    splitLow = findNotEqual(s1,mid,-1,charactersToConsider);
    
    //Discard candidate splits that would leave fewer than MIN_GROUP_SIZE children on one side.
    if (splitLow <MIN_GROUP_SIZE) {
      splitLow = -1;
    }
    if (childs - splitHigh < MIN_GROUP_SIZE) {
      splitHigh = -1;
    }
    if (splitHigh==-1)  { 
      return splitLow;
    } else if (splitLow==-1) {
      return splitHigh;
    } else {
      // Ties favour splitHigh; the result is -1 when both candidates were discarded, and split
      // treats any value up to 0 as no split.
      return (splitHigh-mid) <= (mid-splitLow) ? splitHigh : splitLow; //take the split closest to the middle
      
    }
  }
  
  protected int findNotEqual(String s,int start,int incr,int charactersToConsider) {
    // Scans from start in steps of incr. When walking down it returns one past the first differing
    // index, which is the start of the equal run: from start 5, with a different prefix at 2, it
    // returns 3.
    for (int i=start;i <getChildCount() && i>=0;i+=incr) {
      String s2 = getTitlePrefix(i,charactersToConsider);
      if (!s2.equals(s)) {
        return (incr<0) ? i+1 : i;
      }
    }
    return -1;
    
  }
  
  private String getTitlePrefix(int i,int charactersToConsider) {
    String t = ((LibraryNode)getChildAt(i)).getTitle();
    // Lowercased, and a shorter title gives its whole text, so these comparisons ignore case.
    return t.substring(0,Math.min(charactersToConsider,t.length())).toLowerCase();
  }
  
  protected int getCharactersToConsider(String title) {
    // Grows the prefix one character at a time. In default mode it returns the first length at
    // which some child no longer shares the first title's prefix: Blackbird, Bluebird, Bunting
    // give 2 ("bl"). In alt mode it returns the first length at which at least half the children
    // have distinct prefixes. It falls back to 1.
    for (int i=1;i<title.length();i++) {
      //note this only works if we assume that each of the children has the same first i characters
      String s = title.substring(0,i).toLowerCase();
      if (altGrouping && halfUnique(s)) {
        
        return i;
      } else if (!altGrouping && !childrenAllStartWith(s)) {
        return i;
      }
      
    }
    return 1;
  }
  
  
  
  
  protected LibraryNode makeGroup(int i, int j,  Map translation) {
    String titlei = ((LibraryNode)getChildAt(i)).getTitle();
    String titlej = ((LibraryNode)getChildAt(j)).getTitle();
    // The translated "to" appears only in the title; the id is built from the literal " to ", so
    // the translation map does not feed into it. For example, the title reads "Blackbird to Crow".
    String to = (translation==null) ? "to" : (String)translation.get("to");
    if (to == null) {
      to = "to";
    }
    String title = titlei + " " + to + " " + titlej;
    String id = BirdUtil.makeId(titlei + " to " + titlej,"");
    // src equals id, so the group's announcement file is named after its id.
    String src = id;
    
    return makeGroup(id,title,src);
  }
  
  protected LibraryNode makeGroup(String id, String title, String src) {
    // Groups are Announcement nodes unless a subclass overrides this method.
    return new Announcement(id,title,src);
  }
  
  protected boolean childrenAllStartWith(String s) {
    for (int i=0;i<getChildCount();i++) {
      LibraryNode n = (LibraryNode)getChildAt(i);
      String title = n.getTitle();
      // The comparison uses lowercased prefixes, and a title shorter than s fails.
      if (title.length() < s.length()) {
        return false;
      }
      if (!s.equals(title.substring(0,s.length()).toLowerCase())) {
        return false;
      }
    }
    return true;
  }
  
  protected boolean halfUnique(String s) {
    int childCount = getChildCount();
    Set unique = new HashSet();
    for (int i=0;i<childCount;i++) {
      LibraryNode n = (LibraryNode)getChildAt(i);
      String title = n.getTitle();
      if (title.length() < s.length()) {
        // A title shorter than s counts as its whole lowercased text.
        unique.add(title.toLowerCase());
      } else {
        unique.add(title.substring(0,s.length()).toLowerCase());
      }
    }
    // Uses integer division: with 7 children, 3 distinct prefixes are enough.
    return unique.size() >=  childCount/2;
  }
}
