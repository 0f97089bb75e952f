/*
 * Maps an XML element's tag name to a new, empty LibraryNode subclass for fromNode to fill;
 * matching is exact and case-sensitive, and any other tag throws IllegalArgumentException.
 */
package com.welmelix.quabevik.tools.library;

import org.w3c.dom.Node;

public class LibraryNodeFactory {
  public static LibraryNode newNode(Node n) {
    String tag = n.getNodeName();
    if (tag.equals("announcement")) {
      return new Announcement();
    } else if (tag.equals("species")) {
      return new Species();
    } else if (tag.equals("recording")) {
      return new Recording();
    } else if (tag.equals("family")) {
      return new Family();
    } else {
      throw new IllegalArgumentException("Tag " + tag + " not understood");
    }
  }
}
