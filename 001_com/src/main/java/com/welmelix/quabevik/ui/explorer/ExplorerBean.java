/*
 * Shows an ExplorerModel as a single-selection JTree in a scroll pane and turns user selections
 * into NavigationListener events. Callers can select, expand or scroll to a location. Each such
 * request is first mapped to the model's own node, by id or by id and date for date nodes, before
 * the tree path is looked up. The okToFire flag lets setSelectionSilently move the selection
 * without notifying listeners. A popup with New, Rename and Delete items is built at startup, and
 * the restore and delete methods edit the model directly.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.ShadedBorder;
import com.welmelix.quabevik.data.DataUtil;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.CustomCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ExplorerBean extends JPanel 
    implements TreeSelectionListener, ExplorerListener
{
    protected ExplorerModel model;
    protected JTree tree;
    protected JScrollPane scrollPane;
    protected JPopupMenu popup;
    /**
     * Last location selected through the tree or setSelection; it is passed as the old location in
     * the next locationChanged event.
     */
    protected Location selectedLocation;
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * While false, valueChanged ignores selection events; only setSelectionSilently clears it.
     */
    protected boolean okToFire = true;

    public ExplorerBean(ExplorerModel model) {
        this.model = model;
        init(model);
    }

    public JTree getTree() {
        return tree;
    }

    public void setSelectionSilently(Visit visit) {
        // Wraps the visit's location and date in a date node, so getTreeLocation looks it up by id
        // and date.
        LocationDateNode dn = new LocationDateNode(visit.getLocation(), visit.getDate());
        setSelectionSilently(dn);
    }

    public void setSelectionSilently(Location location) {
        // The finally block restores okToFire even if setSelection throws, so later user
        // selections still notify listeners.
        try {
            okToFire = false;
            setSelection(location);
        } finally { okToFire = true; }
    }

    public void setSelection(Location location) {
        // Maps the caller's location to the model's node and does nothing when that node or its
        // path is not found. selectedLocation is set only after the tree selection, so a
        // valueChanged fired from it still reports the previous value as the old location.
        Location loc = getTreeLocation(location);
        if (loc != null) {
            TreePath tp = model.getPath(loc);
            if (tp != null) {
                tree.setSelectionPath(tp);
                tree.scrollPathToVisible(tp);
                selectedLocation = loc;
            }
        }
    }

    public void expandChildren(Location location) {
        Location loc = getTreeLocation(location);
        // Expands the path of the first child, provided that child is a Location; a location with
        // no children is left alone.
        if (loc != null && loc.getChildCount() > 0) {
            TreeNode child = loc.getChildAt(0);
            if (child instanceof Location) {
                TreePath tp = model.getPath((Location)child);
                if (tp != null) {
                    tree.expandPath(tp);
                }
            }
        }
    }

    public void selectChild(Location parent, String childDescription) {
        // The model finds the child by its description; an unmatched description leaves the
        // selection unchanged.
        Location child = model.getChildNode(parent, childDescription);
        if (child != null) {
            setSelection(child);
        }
    }

    public void scrollToVisible(Location location) {
        Location loc = getTreeLocation(location);
        if (loc != null) {
            TreePath tp = model.getPath(loc);
            Resources.log("EB scroll to visible "+tp);
            if (tp != null) {
                tree.scrollPathToVisible(tp);
            }
        }
    }

    protected Location getTreeLocation(Location loc) {
        // Date nodes are resolved by location id and date, other locations by id alone; a null
        // location gives null.
        if (loc != null) {
            if (loc instanceof LocationDateNode) {
                LocationDateNode ldn = (LocationDateNode)loc;
                return model.getDateNode(ldn.getId(), ldn.getDate());
            } else {
                return model.getNode(loc.getId());
            }
        }
        return null;
    }

    protected void init(ExplorerModel model) {
        setBackground(Colors.WHITE);
        setLayout(new BorderLayout());
        tree = createTree(model);
        scrollPane = new JScrollPane(tree);
        popup = createPopup(model);
        
        // Preferred size of 250 by 500 pixels for the whole panel.
        setPreferredSize(new Dimension(250,500));
        add(scrollPane, BorderLayout.CENTER);
    }

    protected JTree createTree(ExplorerModel model) {
        JTree tree = new JTree(model);
        tree.setCellRenderer(new CustomCellRenderer());
        // Single selection keeps getLastSelectedPathComponent and getSelectionPath referring to
        // one node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new ExplorerMenuAdapter(this));
        return tree;
    }
        
    protected JPopupMenu createPopup(ExplorerModel model) {
        JPopupMenu popup = new JPopupMenu("Context Menu");
        addMenuItem(
            Resources.getInstance().getString("Calendar.Popup.NewLocation"),
            "NEW",
            KeyEvent.VK_N,
            popup
        );
        addMenuItem(
            Resources.getInstance().getString("Calendar.Popup.RenameLocation"),
            "RENAME",
            KeyEvent.VK_M,
            popup
        );
        addMenuItem(
            Resources.getInstance().getString("Calendar.Popup.DeleteLocation"),
            "DELETE",
            KeyEvent.VK_D,
            popup
        );
        popup.setBorder(new ShadedBorder());
        return popup;
    }

    protected void addMenuItem(String description, String cmd, int keyCode, JPopupMenu popup) {
        JMenuItem i = new JMenuItem(description, keyCode);
        // The same key code serves as mnemonic and, with Alt, as accelerator; for example VK_N
        // gives Alt+N for the New item.
        i.setAccelerator(
            KeyStroke.getKeyStroke(
                keyCode,
                KeyEvent.ALT_MASK
            )
        );
        i.setFont(
            new Font("SansSerif", Font.PLAIN, 10)
        );
        i.setBackground(Colors.WHITE);
        // Each item gets its own ExplorerMenuAdapter on this bean; the action command set next
        // identifies the item.
        i.addActionListener(new ExplorerMenuAdapter(this));
        i.setActionCommand(cmd);
        popup.add(i);
    }

    public void valueChanged(TreeSelectionEvent e) {
        if (okToFire) {
            // Reads the tree's current selection rather than the event, and a cleared selection
            // fires nothing.
            Object nodeData = tree.getLastSelectedPathComponent();

            if (nodeData != null) {
                if (nodeData instanceof Location) {
                    Location location = (Location)nodeData;
                    // Keeps the old location before overwriting it, so listeners receive both.
                    Location oldLocation = selectedLocation;
                    selectedLocation = location;
                    fireLocationChanged(location, oldLocation);
                } else {
                    LocationDateNode ldn = (LocationDateNode)nodeData;
                    // The date node's raw date is turned into a CalendarDate using the node's own
                    // time zone before listeners see it.
                    fireLocationDateSelection(
                        ldn.getLocation(), 
                        DataUtil.toCalendarDate(ldn.getDate(), ldn.getTimeZone())
                    );
                }
            }
        }
    }

    public void restoreLocation(Location location) {
        // Finds the parent by the location's stored parent id and adds the location back under it.
        Location parent = model.getNode(location.getParentId());
        model.addLocation(location, parent);
    }

    public void restoreDescription(Location location, String description) {
        model.updateLocation(location, description);
    }

    public Location getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        Location location = null;
        // An empty selection stands for the root node, so callers get the root instead of null.
        if (path == null) {
            // root
            location = model.getRootNode();
        } else {
            location = (Location)path.getLastPathComponent();
        }
        return location;
    }

    public Location getRootNode() {
        return model.getRootNode();
    }

    public void deleteSelectedNode() {
        Location location = getSelectedNode();
        // A location whose parent id matches no node is not deleted.
        Location parent = model.getNode(location.getParentId());
        if (parent != null) {
            model.deleteLocation(location, parent);
        }
    }

    public void showPopup(Component component, int x, int y) {
    }

    public void actionPerformed(String cmd) {
        if (cmd.equals("NEW")) {
        }
    }

    public void addNavigationListener(NavigationListener l) {
        listenerList.add(NavigationListener.class, l);
    }

    public void removeNavigationListener(NavigationListener l) {
        listenerList.remove(NavigationListener.class, l);
    }

    protected void fireLocationAdded(Location location) {
        Object [] listeners = listenerList.getListenerList();
        // EventListenerList stores class and listener in pairs, so the loop steps by two from the
        // end and notifies the most recently added listener first.
        for (int i=listeners.length-2; i >= 0; i-=2) {
            if (listeners[i]==NavigationListener.class) {
                ((NavigationListener)listeners[i+1]).locationAdded(location);
            }
        }
    }

    protected void fireLocationChanged(Location location, Location oldLocation) {
        Object [] listeners = listenerList.getListenerList();
        for (int i=listeners.length-2; i >= 0; i-=2) {
            if (listeners[i]==NavigationListener.class) {
                ((NavigationListener)listeners[i+1]).locationChanged(location, oldLocation);
            }
        }
    }

    protected void fireLocationDateSelection(Location location, CalendarDate date) {
        Object [] listeners = listenerList.getListenerList();
        for (int i=listeners.length-2; i >= 0; i-=2) {
            if (listeners[i]==NavigationListener.class) {
                ((NavigationListener)listeners[i+1]).locationDateSelection(location, date);
            }
        }
    }

}
