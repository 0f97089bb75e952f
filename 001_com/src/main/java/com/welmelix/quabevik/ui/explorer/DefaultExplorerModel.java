/*
 * Tree model of Location nodes, kept in step with a DataModel through a listener registered in the
 * constructor. Adding, editing or deleting a location patches a single node and fires the matching
 * tree event. Visit changes and bulk location changes instead rebuild the whole tree from the data
 * model's world or visited world. Lookups search the current root by location id, by parent and
 * description, or by id and date, and return null when nothing matches.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.ModelChanges;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Visit;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DefaultExplorerModel extends DefaultTreeModel implements ExplorerModel {

  protected DataModel dataModel;
  /**
   * When true, the root comes from getVisitedWorld; when false, visit-related events leave the
   * tree unchanged.
   */
  protected boolean showsVisits = false;
  
  public DefaultExplorerModel(final DataModel dataModel, Location root, boolean showsVisits) {
    super(root);
    this.dataModel = dataModel;
    this.showsVisits = showsVisits;
    dataModel.addModelListener(
      new ModelAdapter() {
        public void locationAdded(LocationData data) {
          // A location whose parent is not in the current tree is not added.
          Location parent = getNode(data.getParentId());
          if (parent != null) addLocation(new Location(data), parent);
        }
        public void locationUpdated(LocationData data) {
          Location loc = getNode(data.getId());
          if (loc != null) updateLocation(loc, data.getDescription());
        }
        public void locationDeleted(LocationData data) {
          Location loc = getNode(data.getId());
          if (loc != null) {
            deleteLocation(loc, getNode(data.getParentId()));
          }
        }
        public void locationRefined(VisitData visit, LocationData newLocation, LocationData oldLocation) {
          newLocation.getTimeZone();
          oldLocation.getTimeZone();
          updateVisitedWorld();
        }
        // Location changes take precedence; visit location changes alone cause a rebuild only when
        // visits are shown.
        public void modelChanged(ModelChanges changes) {
          if (changes.hasLocationChanges()) {
            updateLocations();
          }
          else if (changes.hasVisitLocationChanges()) {
            updateVisitedWorld();
          }
        }
        public void visitDeleted(Visit visit) {
          updateVisitedWorld();
        }
        public void visitAdded(Visit visit) {
          updateVisitedWorld();
        }
        public void recordingTimesReset(Visit visit) {
          updateVisitedWorld();
        }
        public void visitSplit(Visit visit, Visit newVisit) {
          updateVisitedWorld();
        }
        public void visitMerged(Visit merged, Visit deleted) {
          updateVisitedWorld();
        }
      }
    );
  }
  
  /**
   * Chooses the root source by mode: the visited world when showing visits, otherwise the full
   * world.
   */
  protected void updateLocations() {
    if (isShowingVisits()) updateVisitedWorld();
    else updateWorld();
  }
  
  protected void updateWorld() {
    // Any failure is logged, and the previous root stays in place.
    try {
      Location root = getDataModel().getWorld();
      setRoot(root);
      nodeStructureChanged(root);
    } catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }
  
  protected void updateVisitedWorld() {
    if (isShowingVisits()) {
      try {
        Location root = getDataModel().getVisitedWorld();
        setRoot(root);
        nodeStructureChanged(root);
      } catch (Exception e) {
        Resources.logStackTrace(e);
      }
    }
  }
  
  public DataModel getDataModel() {
    return dataModel;
  }
  
  public boolean isShowingVisits() {
    return showsVisits;
  }
  
  public void addLocation(Location location, Location parent) {
    // Appends as the last child; insertNodeInto fires the insertion event the view needs.
    insertNodeInto(location, parent, parent.getChildCount());
  }
  
  public void deleteLocation(Location location, Location parent) {
    removeNodeFromParent(location);
    // nodeStructureChanged ignores a null parent, so a parent missing from the tree causes no
    // error here.
    nodeStructureChanged(parent);
  }
  
  public void updateLocation(Location location, String description) {
    location.setDescription(description);
    // nodeChanged lets the view redraw and resize the row for the new text.
    nodeChanged(location);
  }
  
  public Location getRootNode() {
    return (Location)getRoot();
  }
  
  public TreePath getPath(Location location) {
    TreeNode[] path = location.getPath();
    TreePath tp = new TreePath(path);
    return tp;
  }
  
  public Location getNode(long id) {
    Location root = getRootNode();
    if (root != null) {
      Enumeration en = root.breadthFirstEnumeration();
      while (en.hasMoreElements()) {
        Location loc = (Location)en.nextElement();
        // Date nodes are skipped because they carry ids as well; without this check, a date node
        // met first in breadth-first order could be returned in place of the location.
        if (!(loc instanceof LocationDateNode) &&
            loc.getId() == id) {
          return loc;
        }
      }
    }
    return null;
  }
  
  public Location getNode(long parentId, String description) {
    Location parent = getNode(parentId);
    if (parent != null) return getChildNode(parent, description);
    return null;
  }
  
  /**
   * Compares only direct children, by exact description, and returns the first match.
   */
  public Location getChildNode(Location parent, String description) {
    Enumeration en = parent.children();
    while (en.hasMoreElements()) {
      Location loc = (Location)en.nextElement();
      if (loc.getDescription().equals(description)) return loc;
    }
    return null;
  }
  
  public LocationDateNode getDateNode(long id, long date) {
    Location root = getRootNode();
    if (root != null) {
      // Matches on both id and date, so the several date nodes sharing one id are told apart.
      Enumeration en = root.depthFirstEnumeration();
      while (en.hasMoreElements()) {
        Location loc = (Location)en.nextElement();
        if (loc instanceof LocationDateNode) {
          LocationDateNode ldn = (LocationDateNode)loc;
          if (ldn.getId() == id && ldn.getDate() == date) return ldn;
        }
      }
    }
    return null;
  }
  
  public void refresh() {
    
  }
  
}
