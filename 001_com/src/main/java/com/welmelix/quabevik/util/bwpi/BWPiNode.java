/*
 * Holds one taxonomy entry: a path, a display title and a sort order, where setting the path also
 * sets the node's type from the path's leading word. Nodes sort by order first and then by title
 * through the shared locale collator. Equality checks path, title and order, while the hash uses
 * only the path. In this class a node has no children.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BWPiNode implements Comparable {

  public static final int TYPE_SPECIES = 0;
  public static final int TYPE_TRIBE = 1;
  public static final int TYPE_SUBFAMILY = 2;
  public static final int TYPE_FAMILY = 3;
  public static final int TYPE_ROOT = 4;

  /**
   * Only setPath assigns this, so it stays 0 (TYPE_SPECIES) when the path is null or matches no
   * prefix, and it keeps its old value when a later path matches nothing.
   */
  protected int type;
  protected String path;
  protected String title;
  protected int order;

  /**
   * Every node returns this same list from getChildren, so callers must not add to it.
   */
  private static final List<BWPiNode> EMPTY_LIST = new ArrayList<BWPiNode>();

  /**
   * Taken once when the class loads, so locale changes made after that do not change the ordering.
   */
  private static final Comparator comparator = Resources.getInstance().getCollator();

  public BWPiNode() {
  }

  /**
   * All we need for a node is the path and title.  We use the title for displaying in the tree.  We use the path
   * to determine node type.
   */
  public BWPiNode(String path, String title) {

    this(path, title, 0);
  }

  /**
   * All we need for a node is the path and title.  We use the title for displaying in the tree.  We use the path
   * to determine node type.
   */
  public BWPiNode(String path, String title, int order) {

    // Goes through the setters so that setPath can derive the type.
    this();
    setPath(path);
    setTitle(title);
    setOrder(order);
  }

  public int getType() {

    return type;
  }

  public String getPath() {

    return path;
  }

  public void setPath(String path) {

    this.path = path;

    if (path != null) {

      // Prefix test, so "Tribes/Foo" gives TYPE_TRIBE, and an empty path gives TYPE_ROOT.
      if (path.startsWith("Species")) {

        type = TYPE_SPECIES;
      }
      else if (path.startsWith("Tribes")) {

        type = TYPE_TRIBE;
      }
      else if (path.startsWith("SubFamilies")) {

        type = TYPE_SUBFAMILY;
      }
      else if (path.startsWith("Families")) {

        type = TYPE_FAMILY;
      }
      else if (path.equals("")) {

        type = TYPE_ROOT;
      }
    }
  }

  public String getSpeciesId() {

    // For example "Species/123" gives "123".
    return BWPiSpeciesHelper.getId(getPath());
  }

  public String getTitle() {

    return title;
  }

  public void setTitle(String title) {

    this.title = title;
  }

  public int getOrder() {

    return order;
  }

  public void setOrder(int order) {

    this.order = order;
  }

  public List<BWPiNode> getChildren() {

    return EMPTY_LIST;
  }

  public void addChildNode(BWPiNode n) {
  }

  public int compareTo(Object o) {

    BWPiNode n = (BWPiNode) o;

    // Equal nodes compare as 0 before order is looked at.
    if (equals(o)) {

      return 0;
    }

    // Lower order sorts first: orders 2 and 5 give -3.
    int specifiedOrder = order - n.getOrder();

    // Titles break ties only when both are non-null; otherwise a tie returns 0 even if the paths
    // differ.
    if ((specifiedOrder == 0) && (title != null) && (n.getTitle() != null)) {

      return comparator.compare(title, n.getTitle());
    }
    return specifiedOrder;
  }

  public boolean equals(Object o) {

    BWPiNode s = (BWPiNode) o;

    return (eekwalls(path, s.getPath()) &&
        eekwalls(title, s.getTitle()) &&
        (order == s.getOrder()));
  }

  public int hashCode() {

    // Equal nodes have equal paths, so their hashes agree; a null or empty path hashes to 0.
    if ((path != null) && (path.length() > 0)) {

      return path.hashCode();
    }
    return 0;
  }

  /**
   * Two nulls are equal; one null and one non-null are not.
   */
  protected boolean eekwalls(String first, String second) {

    if ((first == null) && (second == null)) {

      return true;
    }

    if ((first != null) && (second != null)) {

      return (first.equals(second));
    }

    return false;
  }

  public String toString() {

    return title;
  }

  public String toDebugString() {

    return "path=" + path + ", title=" + title + ", order=" + order;
  }

  public static final void main(String[] args) {

    // Needs two arguments, each used as both path and title.
    BWPiNode a = new BWPiNode(args[0], args[0]);
    BWPiNode b = new BWPiNode(args[1], args[1]);

    System.out.println("a.compareTo(b) " + a.compareTo(b));
    System.out.println("b.compareTo(a) " + b.compareTo(a));
  }
}
