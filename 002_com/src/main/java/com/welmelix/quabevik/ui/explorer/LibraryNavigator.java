/*
 * Shows the library tree in a scroll pane under a row of load, rewind and play/stop buttons, and
 * turns tree selection, double clicks and button commands into calls on the LibraryModel. Each
 * selection is forwarded to model.select, so the model's play, stop and rewind act on the node the
 * user last selected. Errors thrown by the model are mapped to localized messages by exception
 * type, and for not-found errors from play, also by message text. The play button flips to STOP
 * when playback starts and back to PLAY when the user stops or the model reports the task
 * complete.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.viewer.TaskListener;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryParseException;
import com.welmelix.quabevik.util.QuabevikNotPresentException;

public class LibraryNavigator extends javax.swing.JPanel 
                              implements javax.swing.event.TreeSelectionListener,
                                         java.awt.event.ActionListener,
                                         TaskListener {

  protected com.welmelix.quabevik.tools.library.LibraryNode root;
  protected javax.swing.JTree tree;
  protected com.welmelix.quabevik.tools.library.ArrayIterator iterator;
  protected LibraryModel model;
  
  protected com.welmelix.quabevik.ui.viewer.PlayPauseButton playPauseButton;
  
  public LibraryNavigator(LibraryModel model) {
    super();
    this.model = model;
    initUI(model);
  }
  
  public boolean restoreFocus() {
    return tree.requestFocusInWindow();
  }
  
  public void setSelection(LibraryNode n) {
    // A null node is ignored. The tree path is built from the node's own chain of parents, so the
    // node must already be in this tree.
    if (n != null) {
      javax.swing.tree.TreePath tp = new javax.swing.tree.TreePath(n.getPath());
      setAndScroll(tp);
    }
  }
  
  public void expandAndSelect(LibraryNode n) {
    if (n != null) {
      javax.swing.tree.TreePath tp = new javax.swing.tree.TreePath(n.getPath());
      // Expanding before selecting makes a library's children visible as soon as it is selected
      // after a load.
      tree.expandPath(tp);
      setAndScroll(tp);
    }
  }

  public void setAndScroll(javax.swing.tree.TreePath tp) {
    tree.setSelectionPath(tp);
    // The scroll is deferred by naming the public scrollTree method as a string, so renaming or
    // hiding that method breaks scrolling without a compile error.
    AwtUtil.invokeLater(this, "scrollTree", tp);
  }
  public void scrollTree(javax.swing.tree.TreePath tp) {
    tree.scrollPathToVisible(tp);
  }

  
  /**
   * init the UI
   */
  protected void initUI(LibraryModel model) {
    setLayout(new java.awt.BorderLayout());
    
    tree = new javax.swing.JTree(model);
    tree.addTreeSelectionListener(this);
    tree.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent e) {
        // The path is null when the press is not on a row; doubleClick then does nothing.
        javax.swing.tree.TreePath tp = tree.getPathForLocation(e.getX(), e.getY() );
        if (e.getClickCount() == 2) {
          doubleClick(tp);
        }
      }
    });
    tree.setCellRenderer(new LibraryNavigatorCellRenderer(model));
    // Single selection keeps getLastSelectedPathComponent, and so the model's selected node,
    // unambiguous.
    tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

    javax.swing.JScrollPane scroller = new javax.swing.JScrollPane(tree);
    add(scroller, java.awt.BorderLayout.CENTER);
    
    add(getButtonPanel(model), java.awt.BorderLayout.NORTH);
  };
  
  protected javax.swing.JPanel getButtonPanel(LibraryModel model) {
    javax.swing.JPanel p = new javax.swing.JPanel();
    p.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 1));
    p.setOpaque(true);
    p.setBackground(Colors.WHITE);
    
    // The command strings passed here are the ones actionPerformed dispatches on.
    QuabevikUI.addButton("Action.LoadLib", "images/loadlib.gif", null, "LOADLIB", this, p);
    QuabevikUI.addButton("Action.StartTrack", "images/rewind.gif", null, "REWIND", this, p);
    playPauseButton = new com.welmelix.quabevik.ui.viewer.PlayPauseButton();
    QuabevikUI.addButton(playPauseButton, "Action.Play", "images/play.gif", null, "PLAY", this, p);
    
    return p;
  }
  
  public void actionPerformed(java.awt.event.ActionEvent e) {
    String cmd = e.getActionCommand();
    // Unknown commands are ignored.
    if (cmd.equals("PLAY"))            {play();}
    else if (cmd.equals("STOP"))       {stop();}
    else if (cmd.equals("REWIND"))     {rewind();}
    else if (cmd.equals("LOADLIB"))    {loadLib();}
  }

  /**
   *******************************************************************************
   ** TaskListener interface
   ******************************************************************************* 
   */
  public void taskComplete() {
    // Called by the model's playback thread, not the Swing event thread, once a recording
    // finishes.
    playPauseButton.set("PLAY");
  }

  protected void play() {
    try {
      // The button switches to STOP only when the model actually started playback; a false return,
      // as for a non-recording node, leaves it as PLAY.
      if (model.play(this)) {
        playPauseButton.set("STOP");
      }
    }
    catch (QuabevikNotPresentException e) {
      showError(Resources.getInstance().getString("General.Error.QuabevikNotPresent.Text"));
    }
    catch (LibraryNotFoundException e) {
      // These are the exact strings DefaultLibraryModel.play throws; any other
      // LibraryNotFoundException falls through to the generic not-found text.
      if (e.getMessage().equals("Not Loaded")) {
        showError(Resources.getInstance().getString("General.Error.PleaseLoadLibrary.Text"));
      }
      else if (e.getMessage().equals("Wrong Library")) {
        showError(Resources.getInstance().getString("General.Error.OtherLibraryFound.Text"));
      }
      else {
        showError(Resources.getInstance().getString("General.Error.LibraryNotFound.Text"));
      }
    }
    catch (LibraryParseException e) {
      showError(Resources.getInstance().getString("General.Error.LibraryVersionNotSupported.Text"));
    }
    catch (Exception e) {
      Resources.logStackTrace(e);
      showError(Resources.getInstance().getString("General.Error.LoadLib.Text"));
    }
  }
  
  protected void stop() {
    model.stop();
    playPauseButton.set("PLAY");
  }

  protected void rewind() {
    try {
      // Unlike play, this leaves the button as it is, and all not-found errors share one message.
      model.rewind(this);
    }
    catch (QuabevikNotPresentException e) {
      showError(Resources.getInstance().getString("General.Error.QuabevikNotPresent.Text"));
    }
    catch (LibraryNotFoundException e) {
      showError(Resources.getInstance().getString("General.Error.LibraryNotFound.Text"));
    }
    catch (LibraryParseException e) {
      showError(Resources.getInstance().getString("General.Error.LibraryVersionNotSupported.Text"));
    }
    catch (Exception e) {
      Resources.logStackTrace(e);
      showError(Resources.getInstance().getString("General.Error.LoadLib.Text"));
    }
  }

  public void loadLibLater() {
    // switch tabs and show a wait cursor, then load on the event thread
    QuabevikUI.getView().getNavigatorBean().getTabbedPane().setSelectedIndex(0);
    QuabevikUI.getView().getNavigatorBean().getTabbedPane().setSelectedIndex(2);
    QuabevikUI.getView().setWaitCursor();
    // loadLib is named as a string here, so it must stay public and take no arguments.
    AwtUtil.invokeLater(this, "loadLib");
  }
  public void loadLib() {
    QuabevikUI ui = QuabevikUI.getView();
    try {
      // If this throws, the tab switch and expansion below are skipped and only the error is
      // shown.
      model.loadLibrary();
      
      ui.getNavigatorBean().getTabbedPane().setSelectedIndex(0);
      ui.getNavigatorBean().getTabbedPane().setSelectedIndex(2);
      
      // The loaded library is itself a LibraryNode in the tree, so it can be expanded and selected
      // directly.
      expandAndSelect(model.getLoadedLibrary());
    }
    catch (QuabevikNotPresentException e) {
      showError(Resources.getInstance().getString("General.Error.QuabevikNotPresent.Text"));
    }
    catch (LibraryNotFoundException e) {
      showError(Resources.getInstance().getString("General.Error.LibraryNotFound.Text"));
    }
    catch (LibraryParseException e) {
      showError(Resources.getInstance().getString("General.Error.LibraryVersionNotSupported.Text"));
    }
    catch (Exception e) {
      Resources.logStackTrace(e);
      showError(Resources.getInstance().getString("General.Error.LoadLib.Text"));
    }
    finally {
      // Runs even on failure, undoing the wait cursor set by loadLibLater.
      QuabevikUI.getView().resetCursor();
    }
  }
  protected void showError(String message) {
    QuabevikUI.getView();
    // Every error uses the same load-library title, including errors from play and rewind.
    QuabevikUI.showError(message, 
                          Resources.getInstance().getString("General.Error.LoadLib.Title"));
  }
  
  
  /**
   *******************************************************************************
   ** TreeSelectionListener interface
   ******************************************************************************* 
   */
  public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
    // On deselection the node is null and is ignored, so the model keeps its previous selection.
    Object node = tree.getLastSelectedPathComponent();
    if (node != null) {
      // The cast relies on every node in this model being a LibraryNode.
      LibraryNode ln = (LibraryNode)node;
      model.select(ln);
    }
  }

  
  /**
   *******************************************************************************
   ** A double click on a tree node plays the selected node
   *******************************************************************************   
   */
  protected void doubleClick(javax.swing.tree.TreePath tp) {
    if (tp != null) {
      // tp only decides whether to play; what plays is the node last passed to model.select.
      play();
    }
  }


}
