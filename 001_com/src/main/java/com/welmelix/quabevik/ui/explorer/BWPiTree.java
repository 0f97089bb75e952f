/*
 * Displays a species taxonomy, read by TaxonReader from a taxon file, as a single-selection tree.
 * Each selection is forwarded to one BWPiTreeListener as either a species node or an asset. When
 * assets are shown, a species node's asset children are loaded from BWPiAssetFactory only on its
 * first expansion, so the tree starts out with species only. The setSelected overloads find a node
 * by species id with a breadth-first search, optionally descend to an asset of a given type, and
 * then select and scroll to the result. A small main method wires the tree to a BWPiMediaPanel in
 * a split window.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.SortedTreeNode;
import com.welmelix.quabevik.util.bwpi.BWPiAsset;
import com.welmelix.quabevik.util.bwpi.BWPiAssetFactory;
import com.welmelix.quabevik.util.bwpi.BWPiNode;
import com.welmelix.quabevik.util.bwpi.CrexProperties;
import com.welmelix.quabevik.util.bwpi.TaxonReader;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BWPiTree extends JTree implements TreeExpansionListener, TreeSelectionListener, TreeWillExpandListener {
  
  DefaultTreeModel model;
  BWPiTreeListener listener;
  boolean showAssets = false;
  
  public BWPiTree() throws IOException {
    // The no-argument form shows assets.
    this(true);
  }

  public BWPiTree(boolean showAssets) throws IOException {
    File taxonFile = null;
    try {
      // The taxon file is chosen by the language of the current locale. XML parser failures are
      // logged and rethrown as IOException naming the file, while an IOException from reading
      // passes through unchanged.
      CrexProperties props = CrexProperties.getInstance();
      String lang = Resources.getInstance().getLocale().getLanguage();
      taxonFile = props.getTaxonFile(lang);
      init(taxonFile, showAssets);
    } catch (ParserConfigurationException e) {
      Resources.logStackTrace(e);
      throw new IOException("Error reading taxon file: " + taxonFile.getPath());
    } catch (SAXException e) {
      Resources.logStackTrace(e);
      throw new IOException("Error reading taxon file: " + taxonFile.getPath());
    }
  }
  
  /**
   * Always shows assets and reads the given taxon file directly.
   */
  public BWPiTree(File taxonFile) throws IOException {
    try {
      init(taxonFile, true);
    } catch (ParserConfigurationException e) {
      Resources.logStackTrace(e);
      throw new IOException("Error reading taxon file: " + taxonFile.getPath());
    } catch (SAXException e) {
      Resources.logStackTrace(e);
      throw new IOException("Error reading taxon file: " + taxonFile.getPath());
    }
  }

  protected void init(File taxonFile, boolean showAssets) throws IOException, ParserConfigurationException, SAXException {
    this.showAssets = showAssets;
    TaxonReader reader = new TaxonReader(showAssets);
    model = new DefaultTreeModel(reader.read(taxonFile));
    this.setModel(model);
    this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    this.setCellRenderer(new BWPiTreeCellRenderer());
    addTreeSelectionListener(this);
    // Expansion listeners are registered only when assets are shown, because their work is loading
    // asset children on first expansion.
    if (showAssets) {
      addTreeExpansionListener(this);
      addTreeWillExpandListener(this);
    }
  }

  public void setListener(BWPiTreeListener listener) {
    this.listener = listener;
  }

  /**
   * Selects by the node's species id, so whichever tree node findNode returns for that id is
   * selected.
   */
  public void setSelected(BWPiNode n) {
    setSelected(n.getSpeciesId());
  }

  /**
   * Does nothing when no node has the id.
   */
  public void setSelected(String speciesId) {
    DefaultMutableTreeNode n = findNode(speciesId);
    setSelected(n);
  }
  
  public void setSelected(String speciesId, String bwpiType) {
    DefaultMutableTreeNode n = findNode(speciesId);
    if (n == null) return;
    // If an asset type is requested but the species has no children yet, the assets are loaded
    // first. Both steps are queued through AwtUtil.invokeLater in this order, so the asset search
    // in setSelected sees the loaded children.
    if (bwpiType != null && n.getChildCount() == 0) {
      BWPiNode node = (BWPiNode)n.getUserObject();
      AwtUtil.invokeLater(this, "loadAssetNodes", n, node.getPath());
      AwtUtil.invokeLater(this, "setSelected", n, bwpiType);
    }
    else {
      // Assumes tree nodes are SortedTreeNode instances; any other node class would raise a
      // ClassCastException here.
      setSelected((SortedTreeNode)n, bwpiType);
    }
  }

  public void setSelected(DefaultMutableTreeNode n) {
    if (n != null) {
      TreePath tp = new TreePath(n.getPath());
      setSelectionPath(tp);
      scrollPathToVisible(tp);
    }
  }
  
  /**
   * Falls back to selecting the species node itself when no child asset has the requested type,
   * including when the type is null.
   */
  public void setSelected(SortedTreeNode n, String bwpiType) {
    DefaultMutableTreeNode assetNode = findAsset(n, bwpiType);
    if (assetNode != null) setSelected(assetNode);
    else setSelected(n);
  }

  /**
   * Searches breadth-first, so the match nearest the root wins when several nodes share a species
   * id. Nodes whose user object is not a BWPiNode are skipped, and null is returned when nothing
   * matches.
   */
  public DefaultMutableTreeNode findNode(String speciesId) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
    if (root != null) {
      Enumeration en = root.breadthFirstEnumeration();
      while (en.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
        Object o = node.getUserObject();
        BWPiNode bwpiNode = o instanceof BWPiNode ? (BWPiNode)o : null;
        if (bwpiNode != null && 
            bwpiNode.getSpeciesId().equals(speciesId)) {
          return node;
        }
      }
    }
    return null;
  }
  
  /**
   * Checks only direct children, and every child's user object must be a BWPiAsset; the first
   * child whose type equals the argument is returned.
   */
  public DefaultMutableTreeNode findAsset(DefaultMutableTreeNode speciesRoot, String type) {
    if (speciesRoot != null && type != null) {
      for (int i = 0; i < speciesRoot.getChildCount(); i++) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)speciesRoot.getChildAt(i);
        BWPiAsset a = (BWPiAsset)node.getUserObject();
        if (a.type.equals(type)) return node;
      }
    }
    return null;
  }
  
	/**
	 * Uses the lead of the single selection. A cleared selection, an unset listener, or a user
	 * object that is neither a species node nor an asset produces no callback.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		if (node != null && listener != null) {
		  Object o = node.getUserObject();
		  if (o instanceof BWPiNode) {
		    BWPiNode n = (BWPiNode)o;
		    listener.nodeSelected(n);
		  }
		  else if (o instanceof BWPiAsset) {
		    BWPiAsset a = (BWPiAsset)o;
		    listener.assetSelected(a);
		  }
		} 
	}

  public void treeCollapsed(TreeExpansionEvent event) {
    TreePath path = event.getPath();
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
    if (node != null) {
      Object o = node.getUserObject();
    }
  }

	public void treeExpanded(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		if (node != null) {
		  Object o = node.getUserObject();
		} 
	}

  /**
   * Runs before the node opens, so children added here are shown by that same expansion; the
   * empty-children check keeps a later expansion from adding the assets a second time.
   */
  public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
    if (showAssets) {
      TreePath path = event.getPath();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      if (node != null) {
        Object o = node.getUserObject();
        if (o instanceof BWPiNode) {
          BWPiNode n = (BWPiNode)o;
          if (node.getChildCount() == 0) loadAssetNodes(node, n.getPath());
        }
      } 
    }
  }

  public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    TreePath path = event.getPath();
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
    if (node != null) {
      Object o = node.getUserObject();
    }
  }
  
  public void loadAssetNodes(SortedTreeNode parent, String speciesPath) throws ExpandVetoException {
    // The cast selects the protected overload; without it this call would resolve to itself and
    // recurse.
    loadAssetNodes((DefaultMutableTreeNode)parent, speciesPath);
  }

	protected void loadAssetNodes(DefaultMutableTreeNode parent, String speciesPath) throws ExpandVetoException {
		try {
      // The finally block resets the wait cursor even if loading fails; an IOException is logged
      // and leaves the node with no asset children.
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      Resources.log("Loading assets for " + speciesPath);
      BWPiAsset[] assets = BWPiAssetFactory.getInstance().getAssets(speciesPath);
      for (int i = 0; i < assets.length; i++) {
        // Each asset is wrapped in a SortedTreeNode, the node type that setSelected later casts
        // to.
        parent.add(new SortedTreeNode(assets[i]));
      }
    } 
		catch (IOException e) {
      Resources.logStackTrace(e);
    }
		finally {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
	}
	
  /**
   * Takes the taxon file path as the first argument; any startup error is printed rather than
   * rethrown.
   */
  public final static void main(String[] args) {
    try {
      BWPiTree tree = new BWPiTree(new File(args[0]));

      JFrame f = new JFrame("BWPiMedia Viewer");
      f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      JScrollPane stree = new JScrollPane(tree);
      stree.setPreferredSize(new Dimension(400, 600));
      BWPiMediaPanel media = new BWPiMediaPanel();
      media.setPreferredSize(new Dimension(600, 600));
      tree.setListener(media);
      JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, stree, media);
      // A divider at 400 matches the tree's preferred width and leaves the media panel its 600
      // pixels.
      sp.setDividerLocation(400);
      f.getContentPane().add(sp);
      f.pack();
      f.show();
    } 
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
