/*
 * Builds a Swing panel around an ExplorerBean tree for choosing a location, either for an existing
 * visit or for a new upload, and in one mode for editing the location tree itself. The
 * allowNewLocation flag picks the mode: when true, a text field and Add button create child
 * locations at once through QuabevikUI's model; when false, tree cells are editable and a Delete
 * button appears, and edits and deletions are only recorded in the changes set. In that mode OK
 * runs doSave to apply the recorded changes, and Cancel runs undoChanges to put them back in the
 * tree. init rebuilds the whole panel and may run many times, reusing the one lazily built
 * ExplorerBean and the bottom panel. OK and Cancel both end in closeDialog, which tells the
 * optional LocationListener the outcome and then closes the view's dialog.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.explorer.ExplorerBean;
import com.welmelix.quabevik.ui.explorer.ExplorerModel;
import com.welmelix.quabevik.ui.explorer.NavigationListenerAdapter;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellEditor;

/**
 * Bean for choosing a location. Used for editing visits as well as uploading new visits.
 */
public class LocationBean extends JPanel {

    protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
    protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
    /**
     * A 3-pixel gap placed around every grid cell that add lays out.
     */
    protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);

    protected ExplorerBean explorerBean;
    protected JLabel locationLabel;
    protected JLabel newLocationLabel;
    protected JPanel bottomPanel;
    protected JPanel buttonPanel;
    protected JPanel newLocationPanel;
    protected JTextField newLocationField;
    protected Visit visit;
    protected ExplorerModel model;
    protected DateFormat dateFormat;
    protected LocationListener locationListener;
    protected JLabel messageLabel;
    protected JLabel secondMessageLabel;
    /**
     * Chooses add mode (true) or tree-edit mode (false), and so decides which controls
     * initNewLocationPanel and initButtonPanel build and what doSave and undoChanges do.
     */
    protected boolean allowNewLocation = false;
    protected boolean uploading = false;
    /**
     * Pending tree edits in edit mode: one DescriptionChange per finished cell edit and the
     * Location object itself per deletion. doSave applies them and undoChanges reverts them;
     * DescriptionChange keeps Object identity equality, so each edit is its own entry.
     */
    protected Set changes = new HashSet();


    /**
     * Initialize the LocationBean with the specified model.
     *
     * @param model the ExplorerModel.
     */
    public LocationBean(ExplorerModel model) {
        // Defaults to a bean that waits for setVisit before building and that allows adding new
        // locations.
        this(model, false, true);
    }

    /**
     * Initialize the LocationBean with the specified model, and specify whether or not to
     * initialize the explorer's tree yet. When used in uploading new visits we are going
     * to have too wait for the user to choose a location.
     *
     * @param model the ExplorerModel to use.
     * @param initWithoutVisit initialize the model without a yet-to-be uploaded visit.
     */
    public LocationBean(ExplorerModel model, boolean initWithoutVisit) {
        // New-location adding stays enabled with this constructor.
        this(model, initWithoutVisit, true);
    }

    /**
     * Initialize the LocationBean with the specified model, and specify whether or not to
     * initialize the explorer's tree yet. When used in uploading new visits we are going
     * to have too wait for the user to choose a location. Also specify whether this bean
     * can be used to add new locations. If not, editing is enabled.
     *
     * @param model the ExplorerModel to use.
     * @param initWithoutVisit initialize the model without a yet-to-be uploaded visit.
     * @param allowNewLocation allow for creation of new locations.
     */
    public LocationBean(ExplorerModel model, boolean initWithoutVisit, boolean allowNewLocation) {
        setMinimumSize(new Dimension(420, 280));
        this.model = model;
        this.dateFormat = new SimpleDateFormat(Resources.getInstance()
                .getString("LocationEditor.DateFormat"));
        this.allowNewLocation = allowNewLocation;
        // With initWithoutVisit the panel is built at once around the model's root node; otherwise
        // nothing is shown until setVisit calls init.
        if (initWithoutVisit) {
            init(null);
        }
        // Edit mode needs the ExplorerBean to exist before setEditable, which reads the
        // explorerBean field directly instead of going through the lazy getter.
        if (!allowNewLocation) {
            getExplorerBean();
            setEditable(true);
        }
    }

    /**
     * Allow for editing of location descriptions.
     *
     * @param editable true if editable.
     */
    public void setEditable(boolean editable) {
        // Turns on in-place editing of tree cells; the cast below assumes the tree's editor is a
        // DefaultTreeCellEditor.
        explorerBean.getTree().setEditable(true);
        DefaultTreeCellEditor editor =
                (DefaultTreeCellEditor) explorerBean.getTree().getCellEditor();
        editor.addCellEditorListener(new CellEditorListener() {
            public void editingCanceled(ChangeEvent e) {
                //Cell editing was cancelled by the user.
            }

            // Each committed edit is only recorded, not saved: the node's description as read now
            // becomes the old value for undoChanges, and the editor's value becomes the new one
            // for doSave.
            public void editingStopped(ChangeEvent e) {
                String newVal =
                        (String) explorerBean.getTree().getCellEditor().getCellEditorValue();
                Location loc = explorerBean.getSelectedNode();
                Resources.log(loc + " changed to " + newVal);
                changes.add(new DescriptionChange(loc, loc.getDescription(), newVal));
            }
        });
    }

    /**
     * Set the selection for uploading new visits. i.e. the ExpolrerBean model
     * isn't initialized until the location has been chosen.
     *
     * @param location the previously chosen location (or the world inititally)
     */
    public void setSelectionForUpload(Location location) {
        // Only moves the explorer selection and raises the uploading flag, so explorerBean must
        // already exist when this is called.
        explorerBean.setSelection(location);
        uploading = true;
    }

    /**
     * Get the selected visit.
     * @return the selected visit.
     */
    public Visit getVisit() {
        return visit;
    }

    /**
     * Set the visit.
     *
     * @param visit the Visit.
     * @param locationListener the listener for whenever a location is selected.
     */
    public void setVisit(Visit visit, LocationListener locationListener) {
        // The visit field is set before init because scrollToVisible, which init schedules, reads
        // the field rather than the argument.
        this.visit = visit;
        this.locationListener = locationListener;
        init(visit);
    }

    /**
     * Set the location listener for selecting a location (or adding a new location)
     * @param locationListener the listener to notify.
     */
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Put the focus on the explorer tree.
     */
    public void initFocus() {
        explorerBean.getTree().requestFocusInWindow();
    }

    /**
     * Select the visit's location in the explorer so that it is visible.
     */
    public void scrollToVisible() {
        // Needs a visit to be set; init schedules this call only when it is given a non-null
        // visit.
        explorerBean.setSelection(visit.getLocation());
    }

    protected void updateLocationText(String newText) {
        // Called from the explorer's locationChanged callback, so both labels follow the current
        // selection; the labels must already exist from initEditorPanel.
        locationLabel.setText(newText);
        newLocationLabel.setText(Resources.getInstance().getString("LocationEditor.AddNewLocationText") +
                " " + newText + ":");
    }

    protected void init(Visit visit) {
        // Clears the previous content so that repeated calls from setVisit or undoChanges replace
        // the panel rather than stacking a new one on it.
        removeAll();
        setLayout(new BorderLayout());
        
        JPanel p = initEditorPanel(visit);
        add(p, BorderLayout.CENTER);
        revalidate();
        // grab the focus and show the visit's location once the panel is laid out
        if (visit != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    initFocus();
                    scrollToVisible();
                }
            });
        }
    }

    public void setMessage(String msg) {
        // The message labels are created only by an init(null) build; until one has run, this call
        // does nothing.
        if (messageLabel != null) {
            messageLabel.setText(msg);
        }
    }

    public void setSecondMessage(String msg) {
        if (secondMessageLabel != null) {
            secondMessageLabel.setText(msg);
        }
    }

    /**
     * Builds a gradient panel holding a GridBag form above the bottom controls. With a visit, row
     * 0 holds the Date and Location headers and row 1 the visit's display date and current
     * location. Without a visit, rows 0 and 1 are two blank message labels spanning both columns.
     * Row 2 always holds the explorer, whose weights of 1.0 give it all the spare space.
     */
    protected JPanel initEditorPanel(Visit visit) {
        JPanel p = new GradientPanel(Colors.BGL, Colors.BGD);
        p.setLayout(new BorderLayout());
        JPanel q = new JPanel();
        q.setOpaque(false);
        q.setBorder(new EmptyBorder(5, 5, 5, 5));

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        q.setLayout(layout);
        int NW = GridBagConstraints.NORTHWEST;
        int BOTH = GridBagConstraints.BOTH;
        int HORZ = GridBagConstraints.HORIZONTAL;

        Location loc = getLocation(visit);
        // If the starting location is null, the labels show an empty description.
        String sloc = (loc == null) ? "" : loc.getDescription();
        locationLabel = getLabel(sloc);
        newLocationLabel = getLabel(Resources.getInstance().getString("LocationEditor.AddNewLocationText")
                + " " + sloc + ":");
        newLocationField = getNewLocationField();
        buttonPanel = initButtonPanel();
        newLocationPanel = initNewLocationPanel(newLocationLabel, newLocationField);
        // bottomPanel is reused across init calls, so reinitBottomPanel reads the field before it
        // is reassigned here.
        bottomPanel = reinitBottomPanel(newLocationPanel, buttonPanel);
        
        if (visit != null) {
            add(q, getHeaderLabel(Resources.getInstance().getString("LocationEditor.DateLabel")),
                    0, 0, 1, 1, NW, HORZ, 0.0, 0.0, layout, constraints);
            add(q, getHeaderLabel(Resources.getInstance().getString("LocationEditor.LocationLabel")),
                    1, 0, 1, 1, NW, HORZ, 0.0, 0.0, layout, constraints);

            add(q, getLabel(getVisitDisplayDate(visit)), 0, 1, 1, 1, NW, HORZ, 0.0, 0.0,
                    layout, constraints);
            add(q, locationLabel, 1, 1, 1, 1, NW, HORZ, 0.0, 0.0,
                    layout, constraints);
        } else {
            messageLabel = getHeaderLabel("");
            secondMessageLabel = getHeaderLabel("");
            add(q, messageLabel, 0, 0, 2, 1, NW, HORZ, 0.0, 0.0, layout, constraints);
            add(q, secondMessageLabel, 0, 1, 2, 1, NW, HORZ, 0.0, 0.0, layout, constraints);
        }
        add(q, initLocationPanel(visit), 0, 2, 2, 1, NW, BOTH, 1.0, 1.0, layout, constraints);
        
        p.add(q, BorderLayout.CENTER);
        p.add(bottomPanel, BorderLayout.SOUTH);

        return p;
    }

    protected Location getLocation(Visit visit) {
        // With no visit, the explorer starts at the model's root node.
        return (visit == null) ? model.getRootNode() : visit.getLocation();
    }

    protected String getVisitDisplayDate(Visit visit) {
        // Formatted through Resources using the visit's own time zone, not through the dateFormat
        // field.
        return Resources.getInstance().getDisplayDate(visit.getDate(), visit.getTimeZone());
    }

    protected JPanel initLocationPanel(Visit visit) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout(3, 3));
        ExplorerBean eb = getExplorerBean();
        // Selects and expands the starting location so that its children are visible at once.
        eb.setSelection(getLocation(visit));
        eb.expandChildren(getLocation(visit));
        p.add(getExplorerBean(), BorderLayout.CENTER);
        return p;
    }

    protected ExplorerBean getExplorerBean() {
        // Built once and reused by every init; the navigation listener is added only here, so
        // rebuilding the panel does not stack listeners.
        if (explorerBean == null) {
            explorerBean = new ExplorerBean(model);
            explorerBean.addNavigationListener(new NavigationListenerAdapter() {
                public void locationAdded(Location location) {
                    // don't care
                }

                public void locationChanged(Location location, Location oldLocation) {
                    updateLocationText(location.getDescription());
                }
            });
        }
        return explorerBean;
    }

    /**
     * Adds a new child location to the selected explorer node
     *
     * @return true if a new location was successfully added.
     */
    protected boolean addNewLocation() {
        // Adds a child under the selected node. Empty text after trimming, and a name the parent
        // already has as a child, are refused with an error dialog; a parent whose id is 2 gets
        // its own error message. On success the field is cleared and selecting the new child is
        // queued, and only that path returns true.
        String newLocation = newLocationField.getText().trim();
        if (newLocation.equals("")) {
            JOptionPane.showMessageDialog(this,
                    Resources.getInstance().getString("LocationEditor.AddLocationError.NotSpecified"),
                    Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                    JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
            return false;
        }
        Location parent = explorerBean.getSelectedNode();
        Resources.log(parent + " " + parent.getId());
        if (parent.hasChildWithDescription(newLocation)) {
            JOptionPane.showMessageDialog(this,
                    MessageFormat.format(Resources.getInstance().getString("LocationEditor.AddLocationError.AlreadyExists"),
                            new Object[]{newLocation}),
                    Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                    JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
        } else if (parent.getId() != 2) {
            // Any failure of the model call is logged and shown, and the field keeps its text so
            // the user can try again.
            try {
                QuabevikUI.getModel().addLocation(parent.getId(), newLocation);
                newLocationField.setText("");
                // Selecting the new child is deferred through AwtUtil.invokeLater instead of being
                // done inside this event; the OK handler queues doSave the same way after this
                // call.
                AwtUtil.invokeLater(explorerBean, "selectChild", parent, newLocation);
                return true;
            } catch(Exception e) {
                Resources.logStackTrace(e);
                JOptionPane.showMessageDialog(this,
                        Resources.getInstance().getString("LocationEditor.AddLocationError.General"),
                        Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                        JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
            }
        } else {
            JOptionPane.showMessageDialog(this,
                    Resources.getInstance().getString("LocationEditor.AddLocationError.World"),
                            Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                            JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
        }
        return false;
    }

    protected JLabel getHeaderLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(HEADER_FONT);
        l.setForeground(Colors.DGREY);
        return l;
    }

    protected JLabel getLabel(String s) {
        JLabel l = new JLabel(s);
        l.setFont(FONT);
        return l;
    }

    protected void add(JPanel container, JComponent c, int x, int y,
                     int colspan, int rowspan, int anchor, int fill, double wtx, double wty,
                     GridBagLayout layout, GridBagConstraints constraints) {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = colspan;
        constraints.gridheight = rowspan;
        constraints.weightx = wtx;
        constraints.weighty = wty;
        constraints.fill = fill;
        constraints.anchor = anchor;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.insets = CELL_INSETS;
        layout.setConstraints(c, constraints);
        container.add(c);
    }

    protected JPanel reinitBottomPanel(JPanel newLocationPanel, JPanel buttonPanel) {
        JPanel p = bottomPanel;
        if (p == null) {
            p = new JPanel();
            p.setOpaque(false);
        }
        p.removeAll();
        p.setLayout(new BorderLayout());
        // newLocationPanel is null in edit mode, so only the buttons appear there.
        if (newLocationPanel != null) {
            p.add(newLocationPanel, BorderLayout.NORTH);
        }
        p.add(buttonPanel, BorderLayout.CENTER);
        p.revalidate();
        return p;
    }

    protected JPanel initNewLocationPanel(JLabel newLocationLabel, JTextField newLocationField) {
        if (allowNewLocation) {
            JPanel p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BorderLayout(3, 0));
            p.setBorder(new EmptyBorder(3, 5, 3, 5));
            p.add(newLocationLabel, BorderLayout.WEST);
            p.add(newLocationField, BorderLayout.CENTER);
            p.add(getAddItButton(), BorderLayout.EAST);
            return p;
        }
        return null;
    }

    protected JPanel initButtonPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
        // Delete appears only in edit mode; OK and Cancel are always present.
        if (!allowNewLocation) {
            p.add(getDeleteButton());
        }
        p.add(getOKButton());
        p.add(getCancelButton());
        return p;
    }

    protected JButton getOKButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // if not adding new location, just accept
                String newLocation = newLocationField.getText().trim();
                // With an empty field, or in edit mode, the save happens straight away.
                if (newLocation.equals("") || !allowNewLocation) {
                    doSave();
                } else {
                    // add location we are currently adding, and then save the visit.
                    // if we have invalid entries, we are safe since the invalid entries
                    // would have ended the invokeLater chain.
                    if (addNewLocation()) {
                        // doSave is queued through AwtUtil.invokeLater after the selectChild call
                        // that addNewLocation queued; closeDialog reports whichever node is
                        // selected when doSave runs. If adding fails, nothing is saved and the
                        // dialog stays open.
                        AwtUtil.invokeLater(getThis(), "doSave");
                    }
                }
            }
        };
        return createButton("LocationEditor.OKButton", "images/save.gif",
                "SAVE", l, true);
    }

    /**
     * Create a Delete button for deleting a Location.
     *
     * @return the Delete Location button.
     */
    protected JButton getDeleteButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedNode();
            }
        };
        return createButton("LocationEditor.DeleteButton", "images/deleteLocation.gif",
                "DELETE", l, true);
    }

    protected void deleteSelectedNode() {
        // remove it right now from root and remember it so that we can put it back before
        // closing the dialog
        try {
            Location loc = explorerBean.getSelectedNode();
            // The root cannot be deleted, and a location that still has visits is refused.
            // Otherwise the node is removed only from the tree for now, and doSave deletes the
            // stored location.
            if (loc != null && !loc.equals(explorerBean.getRootNode())) {
                if (QuabevikUI.getModel().getVisits(loc).length > 0) {
                    JOptionPane.showMessageDialog(this,
                            Resources.getInstance().getString("LocationEditor.DeleteError.VisitsExist"),
                            Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                            JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
                } else {
                    Resources.log("delete " + loc);
                    changes.add(loc); // add the actual location so that we can delete it.
                    explorerBean.deleteSelectedNode();
                }
            }
        } catch(Exception e) {
            // Any exception here is only logged; no dialog is shown.
            Resources.logStackTrace(e);
        }
    }

    protected LocationBean getThis() {
        // Lets the anonymous listeners pass the bean itself, since this inside them refers to the
        // listener.
        return this;
    }

    /**
     * Save the Location descriptions and previously deleted locations.
     * A location get's deleted by placing it in the changes set and then removing
     * it from the root node of the Explorer model.
     */
    public void doSave() {
        if (allowNewLocation) {
            // no location changes, just close dialog with cancel=false
            closeDialog(false);
        } else {
            // Each pending change is applied in its own try block, so a failing update or delete
            // shows its error and the loop goes on. The dialog then closes as accepted no matter
            // what failed.
            Resources.log("Found " + changes.size() + " changes");
            for (Iterator i = changes.iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof DescriptionChange) {
                    try {
                        DescriptionChange c = (DescriptionChange) o;
                        QuabevikUI.getModel().updateLocation(c.location.getId(), c.newDescription);
                    } catch(Exception e) {
                        Resources.logStackTrace(e);
                        JOptionPane.showMessageDialog(this,
                                Resources.getInstance().getString("LocationEditor.UpdateLocationError.General"),
                                Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                                JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
                    }
                } else if (o instanceof Location) {
                    try {
                        Location loc = (Location) o;
                        QuabevikUI.getModel().deleteLocation(loc.getId());
                    } catch(UpdateException e) {
                        // An UpdateException's own message is shown; any other failure shows the
                        // generic delete error text.
                        Resources.logStackTrace(e);
                        JOptionPane.showMessageDialog(this,                        
                                e.getMessage(),
                                Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                                JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
                    } catch(Exception e) {
                        Resources.logStackTrace(e);
                        JOptionPane.showMessageDialog(this,
                                Resources.getInstance().getString("LocationEditor.DeleteLocationError.General"),
                                Resources.getInstance().getString("LocationEditor.ErrorDialog.Title"),
                                JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
                    }
                }
            }
            closeDialog(false);
        }
    }

    protected void closeDialog(boolean cancel) {
        // The listener is optional, and without one the dialog simply closes. On accept the
        // listener gets the node selected in the explorer at this moment, which may be a child
        // that was just added.
        if (locationListener != null) {
            if (cancel) {
                locationListener.selectionCancelled();
            } else {
                Location location = explorerBean.getSelectedNode();
                locationListener.locationSelected(location);
            }
        }
        QuabevikUI.getView().closeDialog();
    }

    /**
     * Called in the cancel action to undo any deleted or changed locations.
     */
    public void undoChanges() {
        // Only edit mode records changes. Edited descriptions and deleted nodes are put back
        // through the explorer, then init(null) rebuilds the panel around the root. The set is
        // emptied afterwards, so a second cancel does nothing.
        if (!allowNewLocation && changes.size() > 0) {
            Iterator i = changes.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof DescriptionChange) {
                    DescriptionChange c = (DescriptionChange) o;
                    explorerBean.restoreDescription(c.location, c.oldDescription);
                } else if (o instanceof Location){
                    Location loc = (Location) o;
                    explorerBean.restoreLocation(loc);
                }
            }
            // reinit to remove the removed nodes
            init(null);
            changes.clear();
        }
    }


    protected JButton getCancelButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Undo runs before closing, so the tree is already restored when
                // selectionCancelled reaches the listener.
                undoChanges();
                closeDialog(true);
            }
        };
        return createButton("LocationEditor.CancelButton", "images/cancel.gif",
                "CANCEL", l, true);
    }

    protected JButton getAddItButton() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resources.log(e.getActionCommand());
                // The result is not used here: on success the field is cleared and the child
                // selected, and on failure an error dialog has already been shown.
                addNewLocation();
            }
        };
        return createButton("LocationEditor.AddNewLocationButton", "images/addIt.gif",
                "ADD-LOCATION", l, true);
    }

    protected JTextField getNewLocationField() {
        JTextField tf = new JTextField(20);
        // Pressing Enter in the field fires this listener, so it adds the location just as the Add
        // button does.
        tf.setActionCommand("ADD-IT");
        tf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Resources.log(e.getActionCommand());
                addNewLocation();
            }
        });
        return tf;
    }

    protected JButton createButton(String key, String icon, String cmd,
                                 ActionListener listener, boolean fireOnEnter) {
        // Text, tooltip and mnemonic are read from resource keys built on key, for example
        // LocationEditor.OKButton.Text. A null text leaves an icon-only button, and a null
        // mnemonic becomes -1, which skips setMnemonic.
        String text = Resources.getInstance().getString(key + ".Text", true);
        String description =
                Resources.getInstance().getString(key + ".TooltipText", true);
        String value =
                Resources.getInstance().getString(key + ".Mnemonic", true);
        int mnemonic = (value == null) ? -1 : AwtUtil.getKeyCode(value);

        JButton button = new JButton();
        button.setActionCommand(cmd);
        button.setToolTipText(description);
        button.addActionListener(listener);
        if (icon != null) {
            button.setIcon(new ImageIcon(Resources.getResource(icon), description));
        }
        if (text != null) {
            button.setText(text);
        }
        if (mnemonic != -1) {
            button.setMnemonic(mnemonic);
        }
        button.setFont(new Font("SansSerif", Font.PLAIN, 10));
        button.setMargin(new Insets(1, 2, 1, 3));
        // Buttons whose command is NEW-LOCATION get the BGM background; all others get BGD.
        if (cmd.equals("NEW-LOCATION")) {
            button.setBackground(Colors.BGM);
        } else {
            button.setBackground(Colors.BGD);
        }
        if (fireOnEnter) {
            // Enter on a focused button runs doClick, which fires its action listener just as a
            // mouse click would.
            button.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            JButton b = (JButton) e.getSource();
                            b.doClick();
                    }
                }
            });
        }
        return button;
    }

    /**
     * One recorded cell edit: the old description lets undoChanges restore the tree, and doSave
     * writes the new one through the location's id.
     */
    private class DescriptionChange {
        public Location location;
        public String oldDescription;
        public String newDescription;

        public DescriptionChange(Location location, String oldDescription,
                                 String newDescription) {
            this.location = location;
            this.oldDescription = oldDescription;
            this.newDescription = newDescription;
        }
    }
}
