/*
 * Shows the libraries of a LibraryModel as a single-selection JTree, with a strip of buttons above
 * it for loading libraries, rewinding and play/stop. Selecting a node passes it to the model's
 * select method. The buttons, or a double-click on a row, call the model's play, stop, rewind and
 * loadLibraries, and each exception type is turned into an error dialog built from resource
 * strings. The play/pause button is the only playback state kept here: play switches it to STOP
 * when the model reports a start, and stop or taskComplete switch it back to PLAY. loadLibLater
 * shows the library tab and a wait cursor before deferring loadLib, whose finally block resets the
 * cursor.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.ArrayIterator;
import com.welmelix.quabevik.tools.library.Library;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.viewer.PlayPauseButton;
import com.welmelix.quabevik.ui.viewer.TaskListener;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryParseException;
import com.welmelix.quabevik.util.QuabevikNotPresentException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The LibraryNavigator implements the library panel. It provides buttons for
 * loading library files into memory and playing the selected recording.
 * 
 */
public class LibraryNavigator extends JPanel implements TreeSelectionListener, ActionListener, TaskListener {

    protected LibraryNode root;
    protected JTree tree;
    protected ArrayIterator iterator;
    /**
     * Supplies the tree's data and receives every selection and playback call; the same instance
     * is given to the tree and to its cell renderer.
     */
    protected LibraryModel model;
    /**
     * Created in getButtonPanel, so it is null until initUI has run; its label is switched between
     * PLAY and STOP to track playback.
     */
    protected PlayPauseButton playPauseButton;

    /**
     * The model is stored before initUI builds the tree and renderer from it.
     */
    public LibraryNavigator(LibraryModel model) {
        this.model = model;
        initUI(model);
    }

    /**
     * Returns the result of requestFocusInWindow, which is false when the tree cannot take the
     * focus, for example when it is not showing.
     */
    public boolean restoreFocus() {
        return tree.requestFocusInWindow();
    }

    /**
     * A null node is ignored; otherwise the node's path from the root is selected and the node
     * itself is not expanded.
     */
    public void setSelection(LibraryNode n) {
        if (null != n) {
            TreePath tp = new TreePath(n.getPath());
            setAndScroll(tp);
        }
    }

    /**
     * Works like setSelection but also expands the node, so its children show right away; loadLib
     * uses it when exactly one library is loaded.
     */
    public void expandAndSelect(LibraryNode n) {
        if (null != n) {
            TreePath tp = new TreePath(n.getPath());
            tree.expandPath(tp);
            setAndScroll(tp);
        }
    }

    public void setAndScroll(TreePath tp) {
        // Selection takes effect at once, which fires valueChanged and so model.select, while the
        // scroll is deferred.
        tree.setSelectionPath(tp);
        // scrollTree is named here only by a string, so the compiler will not catch a rename or a
        // change to its parameters.
        AwtUtil.invokeLater(this, "scrollTree", tp);
    }

    public void scrollTree(TreePath tp) {
        tree.scrollPathToVisible(tp);
    }

    protected void initUI(LibraryModel model) {
        setLayout(new BorderLayout());

        tree = new JTree(model);
        // Selection events reach model.select through valueChanged.
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The path is null when the press lands outside every row, and doubleClick then
                // does nothing.
                TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2) {
                    // The path is used only as a null check; play acts on whatever node the model
                    // has selected.
                    doubleClick(tp);
                }
            }
        });
        tree.setCellRenderer(new LibraryNavigatorCellRenderer(model));
        // Single selection means getLastSelectedPathComponent in valueChanged always refers to the
        // one chosen node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        JScrollPane scroller = new JScrollPane(tree);

        add(scroller, BorderLayout.CENTER);
        add(getButtonPanel(model), BorderLayout.NORTH);
    }

    protected JPanel getButtonPanel(LibraryModel model) {
        JPanel p = new JPanel();
        // Right-aligned with 1-pixel gaps, so the buttons sit in a tight row at the right edge in
        // the order load, rewind, play.
        p.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));
        p.setOpaque(true);
        p.setBackground(Colors.WHITE);

        QuabevikUI.addButton("Action.LoadLib", "images/loadlib.gif", null, "LOADLIB", this, p);
        QuabevikUI.addButton("Action.StartTrack", "images/rewind.gif", null, "REWIND", this, p);

        playPauseButton = new PlayPauseButton();
        // Kept in a field so that play, stop and taskComplete can switch its command between PLAY
        // and STOP.
        QuabevikUI.addButton(playPauseButton, "Action.Play", "images/play.gif", null, "PLAY", this, p);
        return p;
    }

    public void actionPerformed(ActionEvent e) {
        // Unknown commands are ignored. STOP is not one of the commands given to addButton here;
        // play switches the play/pause button to it through set.
        String cmd = e.getActionCommand();
        if (cmd.equals("PLAY")) {
            play();
        } else if (cmd.equals("STOP")) {
            stop();
        } else if (cmd.equals("REWIND")) {
            rewind();
        } else if (cmd.equals("LOADLIB")) {
            loadLib();
        }
    }

    public void taskComplete() {
        // play and rewind hand this navigator to the model as its listener; this call only resets
        // the button to PLAY.
        playPauseButton.set("PLAY");
    }

    /**
     * Play the currently selected recording.
     */
    protected void play() {
        try {
            // The button changes to STOP only when the model returns true; on false or on any
            // exception it stays as it was.
            if(model.play(this)) {
              playPauseButton.set("STOP");
            }
        } catch (QuabevikNotPresentException e) {
            showError(Resources.getInstance().getString("General.Error.QuabevikNotPresent.Text"));
        } catch (LibraryNotFoundException e) {
            // The message text picks one of three dialogs: "Not Loaded" asks the user to load a
            // library, "Wrong Library" reports that another library was found, and any other
            // message gives the generic not-found text.
            if (e.getMessage().equals("Not Loaded")) {
                showError(Resources.getInstance().getString("General.Error.PleaseLoadLibrary.Text"));
            } else if (e.getMessage().equals("Wrong Library")) {
                showError(Resources.getInstance().getString("General.Error.OtherLibraryFound.Text"));
            } else {
                showError(Resources.getInstance().getString("General.Error.LibraryNotFound.Text"));
            }
        } catch (LibraryParseException e) {
            showError(Resources.getInstance().getString("General.Error.LibraryVersionNotSupported.Text"));
        } catch (Exception e) {
            Resources.logStackTrace(e);
            showError(Resources.getInstance().getString("General.Error.LoadLib.Text"));
        }
    }

    protected void stop() {
        model.stop();
        // The button is reset here without waiting for taskComplete.
        playPauseButton.set("PLAY");
    }

    protected void rewind() {
        try {
            // Unlike play, rewind leaves the button unchanged and maps every
            // LibraryNotFoundException to the same message, whatever its text.
            model.rewind(this);
        } catch (QuabevikNotPresentException e) {
            showError(Resources.getInstance().getString("General.Error.QuabevikNotPresent.Text"));
        } catch (LibraryNotFoundException e) {
            showError(Resources.getInstance().getString("General.Error.LibraryNotFound.Text"));
        } catch (LibraryParseException e) {
            showError(Resources.getInstance().getString("General.Error.LibraryVersionNotSupported.Text"));
        } catch (Exception e) {
            Resources.logStackTrace(e);
            showError(Resources.getInstance().getString("General.Error.LoadLib.Text"));
        }
    }

    public void loadLibLater() {
        // Selecting tab 0 and then tab 2, the library tab added third in NavigatorBean, makes the
        // selection really change even when the library tab was already showing.
        QuabevikUI.getView().getNavigatorBean().getTabbedPane().setSelectedIndex(0);
        QuabevikUI.getView().getNavigatorBean().getTabbedPane().setSelectedIndex(2);
        QuabevikUI.getView().setWaitCursor();
        // loadLib is named here only by a string, so the compiler will not catch a rename; the
        // wait cursor set above is reset in loadLib's finally block.
        AwtUtil.invokeLater(this, "loadLib");
    }

    /**
     * Load the library into the model.
     */
    public void loadLib() {
        QuabevikUI ui = QuabevikUI.getView();
        try {
            // If loading throws, the tab switch and the selection below are skipped and only the
            // error dialog appears.
            model.loadLibraries();

            ui.getNavigatorBean().getTabbedPane().setSelectedIndex(0);
            ui.getNavigatorBean().getTabbedPane().setSelectedIndex(2);

            Library loadedlibraries[] = model.getLoadedLibraries();
            // With exactly one loaded library it is expanded and selected; with zero or with
            // several loaded libraries the tree selection is left alone.
            if (loadedlibraries.length == 1) {
                expandAndSelect(loadedlibraries[0]);
            }
        } catch (QuabevikNotPresentException e) {
            showError(Resources.getInstance().getString("General.Error.QuabevikNotPresent.Text"));
            return;
        } catch (LibraryNotFoundException e) {
            showError(Resources.getInstance().getString("General.Error.LibraryNotFound.Text"));
            return;
        } catch (LibraryParseException e) {
            showError(Resources.getInstance().getString("General.Error.LibraryVersionNotSupported.Text"));
            return;
        } catch (Exception e) {
            Resources.logStackTrace(e);
            showError(Resources.getInstance().getString("General.Error.LoadLib.Text"));
            return;
        } finally {
          // Runs after each return in the catch blocks as well. It also runs when loadLib is
          // called straight from the LOADLIB button, where no wait cursor was set.
          QuabevikUI.getView().resetCursor();
        }
    }

    protected void showError(String message) {
        // Every error from this panel uses the LoadLib dialog title, including errors from play
        // and rewind.
        QuabevikUI.getView().showError(
                message,
                Resources.getInstance().getString("General.Error.LoadLib.Title"));
    }

    /**
     * Respond to a tree selection event.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // This is null when the selection is cleared, and the model then keeps its previous
        // selection.
        Object node = tree.getLastSelectedPathComponent();
        if (null != node) {
            // Every tree node is expected to be a LibraryNode; any other type would throw
            // ClassCastException here.
            LibraryNode ln = (LibraryNode) node;
            model.select(ln);
        }
    }

    protected void doubleClick(TreePath tp) {
        if (null != tp) {
            play();
        }
    }
}
