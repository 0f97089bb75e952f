/*
 * Parses a BWPi taxonomy XML file into a Swing tree of SortedTreeNode objects. read parses the
 * file with external entities turned off and finds the first taxon element inside the first tlist
 * element under the document's first child. It then mirrors each element, recursively, as a node
 * whose user object is a BWPiNode built from the path and title attributes and a running order
 * number. That counter is instance state reset by each read, so concurrent reads on one reader
 * share it. Static print helpers dump any DOM subtree to standard output for debugging, and main
 * shows a file's tree in a window.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.util.SortedTreeNode;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TaxonReader{

  public static final String TLIST_TAG = "tlist";
  public static final String TAXON_TAG = "taxon";

  /**
   * When true, an element with no child nodes at all is marked expandable instead of staying a
   * plain leaf.
   */
  protected boolean leavesExpandable;
  /**
   * Gives each element a pre-order sequence number: the root taxon gets 0, its first child element
   * gets 1, that child's first child gets 2, and so on.
   */
  transient protected int order = 0;
  
  public TaxonReader(){
    this(false);
  }

  public TaxonReader(boolean leavesExpandable){
    this.leavesExpandable = leavesExpandable;
  }
  
  public TreeNode read(String path) throws IOException, ParserConfigurationException, SAXException{
    return read(new File(path));
  }

  public TreeNode read(File f) throws IOException, ParserConfigurationException, SAXException{
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder(); 
    Document doc = builder.parse(new FileInputStream(f));
    Node root = findTaxon(doc);
    SortedTreeNode taxon = new SortedTreeNode();
    // Resetting here makes numbering start at 0 for every file read by the same reader.
    order = 0;
    buildTaxonomy(taxon, root);
    return taxon;
  }

  protected Node findTaxon(Document doc){
    // Only the direct children of tlist are checked, and the first taxon element wins.
    NodeList children = findTlist(doc).getChildNodes();
    for(int i=0; i< children.getLength(); i++){
      Node child = children.item(i);
      if(child.getNodeType() == Node.ELEMENT_NODE && 
        child.getNodeName().equals(TAXON_TAG)){
        return child;
      }
    }
    return null;
  }
  
  protected Node findTlist(Document doc){
    // The search covers the children of the document's first child node, normally the root
    // element.
    NodeList children = doc.getFirstChild().getChildNodes();
    for(int i=0; i< children.getLength(); i++){
      Node child = children.item(i);
      if(child.getNodeType() == Node.ELEMENT_NODE && 
        child.getNodeName().equals(TLIST_TAG)){
        return child;
      }
    }
    return null;
  }

  protected void buildTaxonomy(SortedTreeNode tree, Node n){
    // Text, comment and other non-element nodes are skipped both here and in the child loop.
    if(n.getNodeType() == Node.ELEMENT_NODE){
      NamedNodeMap atts = n.getAttributes();
      String title = getAttribute("title", atts);
      String path = getAttribute("path", atts); 
      // A missing title or path attribute gives null in the BWPiNode.
      tree.setUserObject(new BWPiNode(path, title, order++));
      NodeList children = n.getChildNodes();
      // getLength counts text nodes too, so "<taxon/>" becomes expandable but "<taxon> </taxon>"
      // does not; the loop then adds no children for it.
      if(children.getLength() == 0 && leavesExpandable){
        tree.setExpandable(true);
      }
      else{
        for(int i=0; i<children.getLength(); i++){
          Node child = children.item(i);
          if(child.getNodeType() == Node.ELEMENT_NODE){
            SortedTreeNode subtree = new SortedTreeNode();
            buildTaxonomy(subtree, child);
            tree.add(subtree);
          }
        }
      }
    }
  }

  protected String getAttribute(String name, NamedNodeMap map){
    Node n = map.getNamedItem(name);
    return (n == null) ? null : n.getNodeValue();
  }

  protected int getIntAttribute(String name, NamedNodeMap map){
    // A missing attribute or one that is not an integer gives 0.
    String val = getAttribute(name, map);
    if(val != null){
      try{
        return Integer.parseInt(val);
      }
      catch(NumberFormatException nfe){
        return 0;
      }
    }
    return 0;
  }

  /**
   * Used for debugging to display XML tree
   */  
  public static void print(int level, Node n){
    String name = n.getNodeName();
    short type = n.getNodeType();
    String val = n.getNodeValue();
    NodeList children = n.getChildNodes();
    // Attributes are listed only for elements; for other node types the attribute text is null.
    String atts = (type == Node.ELEMENT_NODE) ? getAttributes(n) : null;
    print(level, name, type, val, atts);
    for(int i=0; i<children.getLength(); i++){
      print(level+1, children.item(i));
    }
  }

  /**
   * Used for debugging to display XML tree
   */  
  public static void print(int level, String name, short type, String val, String atts){
    // Text nodes that are empty or only whitespace are left out of the output, but their children
    // are still visited by the caller.
    if(type != Node.TEXT_NODE || (val != null && val.trim().length() > 0)){
      StringBuffer b = new StringBuffer();
      // Indents three spaces per level by cutting a fixed run of spaces.
      b.append("                                                                  ".substring(0,3*level));
      b.append(name);
      b.append(", type="+toString(type));
      b.append(", val="+val);
      if(atts != null) b.append(", attributes="+atts);
      System.out.println(b.toString());
    }
  }

  public static String getAttributes(Node n){
    StringBuffer b = new StringBuffer();
    b.append("{");
    NamedNodeMap atts = n.getAttributes();
    if(atts != null){
      for(int i=0; i<atts.getLength(); i++){
        Node attr = atts.item(i);
        // The separator goes before every attribute except the first, giving output such as "{a=1,
        // b=2}".
        if(i > 0) b.append(", ");
        b.append(attr.getNodeName()+"="+attr.getNodeValue());
      }
    }
    b.append("}");
    return b.toString();
  }
  
  /**
   * Maps DOM node type constants to readable names; any other value gives "Unknown".
   */
  public static String toString(short type){
    if(type == Node.ATTRIBUTE_NODE) return "Attr";
    if(type == Node.CDATA_SECTION_NODE) return "CDATASection";
    if(type == Node.COMMENT_NODE) return "Comment";
    if(type == Node.DOCUMENT_FRAGMENT_NODE) return "DocumentFragment";
    if(type == Node.DOCUMENT_NODE) return "Document";
    if(type == Node.DOCUMENT_TYPE_NODE) return "DocumentType";
    if(type == Node.ELEMENT_NODE) return "Element";
    if(type == Node.ENTITY_NODE) return "Entity";
    if(type == Node.ENTITY_REFERENCE_NODE) return "EntityReference";
    if(type == Node.NOTATION_NODE) return "Notation";
    if(type == Node.PROCESSING_INSTRUCTION_NODE) return "ProcessingInstruction";
    if(type == Node.TEXT_NODE) return "Text node";
    return "Unknown";
  }

  public static final void main(String[] args){
    try{
      TaxonReader reader = new TaxonReader();
      JFrame f = new JFrame("Taxonomy");
      // args[0] is the XML path, read with leaves not expandable.
      JTree tree = new JTree(reader.read(args[0]));
      JScrollPane p = new JScrollPane(tree);
      p.setPreferredSize(new Dimension(400,600));
      f.getContentPane().add(p);
      f.pack();
      f.addWindowListener(new WindowAdapter(){
         // Closing the window ends the whole JVM.
         public void windowClosing(WindowEvent e) {System.exit(0);}
      });
      f.show();
    }
    catch(Exception e){e.printStackTrace();}
  }
}
