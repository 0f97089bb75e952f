/*
 * Shows one visit as a Swing panel, with a header bean on top and a vertical stack of recording
 * beans below; recordingBeans keeps the beans in the same order as the panel. Selection works on
 * two levels: the visit itself (selected, drawn opaque) and at most one selectedRecordingBean. A
 * selection change first clears the whole view and is then reported through the view's fire
 * methods. A model listener registered during construction keeps the visit, header, beans and
 * location popups in step with model events; release is the only place it is removed. Add and
 * split events are deferred through AwtUtil.invokeLater, which is given method names as strings,
 * so doRecordingAdded and doRecordingSplit are reached only by those names. Two location popups
 * list the location's children and siblings plus an "OTHER" entry; the header popup refines the
 * visit's location and the recording popup splits the visit at the pivot bean.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.ShadedBorder;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.data.ModelListener;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.explorer.ExplorerBean;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.LocationDateNode;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class VisitDetailBean extends JPanel 
{
  /**
   * Beans in display order. reinitRecordingsPanel rebuilds the panel from this list, so the list
   * alone decides order, and every lookup by recording id scans it.
   */
  protected List recordingBeans = new ArrayList();
  protected VisitDetailHeaderBean visitDetailHeader;
  protected DetailViewBean view;
  protected Visit visit;
  /**
   * The single highlighted recording, or null. It is cleared by clearRecordingSelections and
   * compared by identity in the mouse handlers.
   */
  protected RecordingBean selectedRecordingBean = null;
  protected RecordingBean doubleClickBean = null;
  protected JPanel recordingsPanel;
  /**
   * Both popups are rebuilt by initPopups whenever the visit's location or the set of locations
   * changes, so they never outlive a location change.
   */
  protected JPopupMenu headerPopup;
  protected JPopupMenu recordingPopup;
  /**
   * Refines the visit's location. It is reached from the location bean and from numeric header
   * popup entries alike.
   */
  protected LocationListener headerLocationListener;
  protected LocationListener recordingLocationListener;
  /**
   * Kept so that release can unregister the same instance it registered.
   */
  protected ModelListener modelListener;
  /**
   * True while the whole visit is selected; the panel is then opaque and its recording beans are
   * shown divided rather than cleared.
   */
  protected boolean selected;
  /**
   * select, clear and header single clicks act on the selection only while this is true.
   */
  protected boolean selectable;

  /**
   * init registers the model listener, so constructing a bean already subscribes it to model
   * events until release is called.
   */
  public VisitDetailBean (DetailViewBean view, Visit visit)
  { 
    this.view = view;
    this.visit = visit;
    this.selectable = selectable;
    init(visit);
  }

  public VisitDetailBean getThis()
  {
    return this;
  }

  public com.welmelix.quabevik.ui.lang.Visit getVisit ()
  {
    return visit;
  }

  public void setVisit (Visit visit)
  {
    this.visit = visit;
  }
  
  /**
   * Asks the owning view for the neighbouring detail bean and returns null when this is the first
   * visit.
   */
  public Visit getPreviousVisit()
  {
    VisitDetailBean prev = view.getPrev(this);
    return prev==null?null:prev.getVisit();
  }
  
  /**
   * Compares visits with equals rather than bean identity, and returns false when the view holds
   * no beans.
   */
  public boolean isLast()
  {
    VisitDetailBean vdb = view.getLast();
    Resources.log("isLast:  " + vdb);
    if(vdb != null)
    {
      return vdb.getVisit().equals(visit);
    }
    return false;
  }
  
  public VisitDetailHeaderBean getHeaderBean()
  {
    return visitDetailHeader;
  }
  
  public void setSelectable(boolean selectable)
  {
    this.selectable = selectable;
  }
  
  public List getRecordingBeans()
  {
    return recordingBeans;
  }
  
  /**
   * Selects this visit first, clearing every other selection in the view, so the controller edits
   * this visit; if it is already selected it goes straight to the edit.
   */
  public void editVisitInfo()
  {
    if(!selected)
    {
      view.clear();
      select();
    }
    QuabevikUI.getController().editVisit();
  }
  
  public void deleteVisit()
  {
    QuabevikUI.getController().deleteVisit(this);
  }
  
  public void scrollToNext()
  {
  }

  /**
   * Scrolls only when the bean lies within one bean height of either viewport edge. Example: the
   * view is at y=100 with extent 400 and the bean height is 20. A bean at 470 gives 490 > 480, so
   * it scrolls; a bean at 115 gives 95 < 100, so it scrolls; a bean at 300 stays put. The last
   * bean is never scrolled to, and the scroll is deferred to a later event.
   */
  public void scrollConditionallyTo(RecordingBean rb)
  {
    if(rb == null || rb.isLast()) return;

    JScrollPane sp = QuabevikUI.getView().getViewerBean().getDetailScrollPane();
    JViewport vp = sp.getViewport();
    
    Point p = SwingUtilities.convertPoint(this, rb.getX(), rb.getY(), view);
    Point q = vp.getViewPosition();

    if(p.y + rb.getHeight() > q.y + vp.getExtentSize().height - rb.getHeight() || p.y - rb.getHeight() < q.y)
    {
      AwtUtil.invokeLater(this, "scrollTo", rb);
    }
  }
      
  /**
   * Moves the bean's top to the top of the viewport and keeps the horizontal position unchanged.
   */
  public void scrollTo(RecordingBean rb)
  {
    if(rb == null) return;
    if(rb != null)
    {
      JScrollPane sp = QuabevikUI.getView().getViewerBean().getDetailScrollPane();
      JViewport vp = sp.getViewport();
      Point p = SwingUtilities.convertPoint(this, rb.getX(), rb.getY(), view);
      Point q = vp.getViewPosition();
      vp.setViewPosition(new Point(q.x, p.y));
    }
  }
  
  /**
   * Looks the bean up with indexOf. It returns null for null input, for the first bean, and for a
   * bean not in this visit (index -1 becomes -2).
   */
  public RecordingBean getPreviousRecordingBean(RecordingBean b)
  {
    if(b != null)
    {
      int i = recordingBeans.indexOf(b);
      if(--i >= 0)
      {
        return (RecordingBean)recordingBeans.get(i);
      }
    }
    return null;
  }

  /**
   * With no selection this starts from the first bean, so it returns the second one. Example: with
   * three beans and nothing selected it returns the bean at index 1.
   */
  public RecordingBean getNextRecordingBean()
  {
    return getNextRecordingBean(selectedRecordingBean==null?getFirstRecordingBean():selectedRecordingBean);
  }
  
  /**
   * Returns null for the last bean. A bean not in the list gives index -1, which becomes 0, so the
   * first bean is returned.
   */
  public RecordingBean getNextRecordingBean(RecordingBean b)
  {
    if(b != null)
    {
      int i = recordingBeans.indexOf(b);
      i++;
      if(i < recordingBeans.size())
      {
        return (RecordingBean)recordingBeans.get(i);
      }
    }
    return null;
  }
  
  /**
   * Matches by recording id, not by object, so a freshly loaded Recording with the same id counts
   * as contained.
   */
  public boolean contains(Recording r)
  {
    long id = r.getId();
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean b = (RecordingBean)recordingBeans.get(i);
      if(b.getRecording().getId() == id)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear scan by id. It returns the first match, or null when no bean matches.
   */
  public RecordingBean getRecordingBean(long recordingId)
  {
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean b = (RecordingBean)recordingBeans.get(i);
      if(b.getRecording().getId() == recordingId)
      {
        return b;
      }
    }
    return null;
  }
  
  /**
   * Same scan, returning a position; -1 means absent, which doRecordingSplit tests for.
   */
  protected int getRecordingBeanIndex(long recordingId)
  {
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean b = (RecordingBean)recordingBeans.get(i);
      if(b.getRecording().getId() == recordingId)
      {
        return i;
      }
    }
    return -1;
  }
  
  public RecordingBean getFirstRecordingBean()
  {
    return recordingBeans.size() > 0?(RecordingBean)recordingBeans.get(0):null;
  }
  
  /**
   * Expects at least one bean; on an empty list the get at index -1 throws
   * IndexOutOfBoundsException.
   */
  public boolean isLast(RecordingBean recordingBean)
  {
    RecordingBean b = (RecordingBean)recordingBeans.get(recordingBeans.size() - 1);
    return b.equals(recordingBean);
  }
    
  protected void showLocationBean(LocationListener listener)
  {
    QuabevikUI.getView().showLocationBean(this, listener);
  }
  
  /**
   * Swaps the visit and refreshes the header, then relays out the existing beans. It does not
   * create beans from the new visit's recordings.
   */
  protected void reinit(Visit visit)
  {
    this.visit = visit;
    visitDetailHeader.reinit(visit);
    reinitRecordingsPanel();
  }
  
  /**
   * The panel is transparent until select makes it opaque, so the melon background shows only for
   * a selected visit. The model listener is registered last, after the header, beans and popups
   * exist.
   */
  protected void init(Visit visit)
  {
    this.setBorder(new EmptyBorder(0, 0, 0, 0));
    this.setLayout(new BorderLayout());
    this.setBackground(Colors.MELON);
    this.setOpaque(false);
    visitDetailHeader = initVisitDetailHeader(visit);
    add(visitDetailHeader, BorderLayout.NORTH);
    recordingsPanel = new JPanel();
    initRecordingsPanel(recordingsPanel, visit);
    add(recordingsPanel, BorderLayout.CENTER);
    initPopups(visit);
    initHeaderLocationListener();
    initRecordingLocationListener();
    initModelListener();
  }
  
  protected void initModelListener()
  {
    // Each callback delegates to a handle method. Location additions, updates and deletions
    // rebuild the popups because the child and sibling lists may have changed.
    modelListener = new ModelAdapter()
    {
      public void locationRefined(VisitData visitData, LocationData newLocation, LocationData oldLocation)
      {
        handleLocationRefined(visitData, newLocation, oldLocation);
      }
      
      public void locationAdded(LocationData data)
      {
        initPopups(getVisit());
      }
      
      public void locationUpdated(LocationData data)
      {
        // Updates the header only when the changed location is this visit's location. The popups
        // are rebuilt in either case, because the location may be a child or a sibling.
        if(visit.getLocation().getId() == data.getId())
        {
          visitDetailHeader.updateLocation(new Location(data));
        }
        initPopups(visit);
      }
      
      public void locationDeleted(LocationData data)
      {
        initPopups(getVisit());
      }
      
      public void visitInfoModified(Visit visit)
      {
        handleVisitInfoModified(visit);
      }

      public void recordingDeleted(long recordingId, Visit visit)
      {
        handleRecordingDeleted(recordingId, visit);
      }
      public void recordingAdded(Recording recording, Visit visit)
      {
        handleRecordingAdded(recording, visit);
      }
      public void recordingAnnotated(Visit visit, Recording recording)
      {
        handleRecordingAnnotated(visit, recording);
      }
      public void recordingTimesReset(Visit visit)
      {
        handleRecordingTimesReset(visit);
      }
      
      public void recordingSplit(Recording splitRecording, Recording newRecording, Visit visit)
      {
        handleRecordingSplit(splitRecording, newRecording, visit);
      }
        
      public void speciesUpdated(Species oldSpecies, Species newSpecies)
      {
        handleSpeciesUpdated(oldSpecies, newSpecies);
      }
    };
    QuabevikUI.getModel().addModelListener(modelListener);
  }

  /**
   * Reacts only to this visit. It reloads the Location from the model by id so the visit and
   * header hold the UI object, then rebuilds the popups around the new location. If the lookup
   * fails, the failure is only logged and the visit keeps its old location.
   */
  protected void handleLocationRefined (VisitData visitData, LocationData newLocation, LocationData oldLocation)
  {
    if(visit.getId() == visitData.getId())
    {
      try
      {
        Location loc = QuabevikUI.getModel().getLocation(newLocation.getId());
        visit.setLocation(loc);
        visitDetailHeader.updateLocation(loc);
        initPopups(visit);
      }
      catch (Exception e)
      {
        Resources.logStackTrace(e);
      }
    }
  }

  /**
   * Treats a reset as a header change plus a reannotation of each recording in the event's visit.
   */
  protected void handleRecordingTimesReset(Visit visit)
  {
    if(this.visit.getId() == visit.getId())
    {
      handleVisitInfoModified(visit);
      Recording[] recordings = visit.getRecordings();
      for (int i = 0; i < recordings.length; i++)
      {
        handleRecordingAnnotated(visit, recordings[i]);
      }
    }
  }
  /**
   * Adopts the event's visit instance and refreshes only the header; the recording beans are left
   * as they are.
   */
  protected void handleVisitInfoModified (Visit visit)
  {
    if(this.visit.getId() == visit.getId())
    {
      this.visit = visit;
      visitDetailHeader.reinit(visit);
      visitDetailHeader.repaint();
    }
  }
  
  /**
   * Has no visit id check; it acts only when one of this visit's beans shows the recording. The
   * selected bean is selected again and every other updated bean is divided, whether or not the
   * visit is selected.
   */
  protected void handleRecordingAnnotated(Visit visit, Recording recording)
  {
    RecordingBean rb = getRecordingBean(recording.getId());
    if(rb != null)
    {
      this.visit = visit;
      rb.reinit(recording);
      if(rb.equals(selectedRecordingBean))
      {
        rb.select();
      }
      else
      {
        rb.divide();
      }
      revalidate();
    }
  }
  
  /**
   * Drops the bean from the list and rebuilds the panel so that layout order follows the list.
   */
  protected void handleRecordingDeleted(long recordingId, Visit visit)
  {
    if(this.visit.getId() == visit.getId())
    {
      this.visit = visit;
      RecordingBean recordingBean = getRecordingBean(recordingId);
      if(recordingBean != null)
      {
        recordingBeans.remove(recordingBean);
        reinitRecordingsPanel();
      }
    }
  }
  
  protected void handleRecordingAdded(Recording recording, Visit visit)
  {
    // Runs the insertion later on the event queue, through the doRecordingAdded method given by
    // name.
    AwtUtil.invokeLater(this, "doRecordingAdded", recording, visit);
  }
  
  /**
   * Inserts in start-time order. A start time not earlier than the last bean's is appended;
   * otherwise the new bean goes before the first bean with a later start. Example: starts 10,20,30
   * and a new 15 give 15<30, then 15<20 at index 1, so the order becomes 10,15,20,30. Afterwards
   * the new bean is selected and the view is notified.
   */
  public void doRecordingAdded(Recording recording, Visit visit)
  {
    if(this.visit.getId() == visit.getId())
    {
      this.visit = visit;
      RecordingBean newb = newRecordingBean(recording, visit.getTimeZone());
      if(recordingBeans.size() == 0)
      {
        recordingBeans.add(newb);
      }
      else
      {
        RecordingBean last = (RecordingBean)recordingBeans.get(recordingBeans.size() - 1);
        if(newb.getRecording().getStartTime() < last.getRecording().getStartTime())
        {
          for (int i = 0; i < recordingBeans.size(); i++)
          {
            RecordingBean b = (RecordingBean)recordingBeans.get(i);
            if(newb.getRecording().getStartTime() < b.getRecording().getStartTime())
            {
              recordingBeans.add(i, newb);
              break;
            }
          }
        }
        else
        {
          recordingBeans.add(newb);
        }
      }
      clearRecordingSelections();
      reinitRecordingsPanel();
      newb.divide();
      newb.select();
      selectedRecordingBean = newb;
      view.fireRecordingSelected(newb);
    }
  }
  
  protected void handleRecordingSplit(Recording splitRecording, Recording newRecording, Visit visit)
  {
    AwtUtil.invokeLater(this, "doRecordingSplit", splitRecording, newRecording, visit);
  }
  
  /**
   * Replaces the split bean with two fresh beans. Inserting newrb and then rb at the same index
   * puts the split part first. Example: [A,B,C] split at B (i=1) becomes [A,C], then [A,N,C], then
   * [A,B',N,C]. An id that is not found does nothing.
   */
  public void doRecordingSplit(Recording splitRecording, Recording newRecording, Visit visit)
  {
    if(this.visit.getId() == visit.getId())
    {
      this.visit = visit;
      int i = getRecordingBeanIndex(splitRecording.getId());
      if(i != -1)
      {
        recordingBeans.remove(i);
        RecordingBean newrb = newRecordingBean(newRecording, visit.getTimeZone());
        recordingBeans.add(i, newrb);
        RecordingBean rb = newRecordingBean(splitRecording, visit.getTimeZone());
        recordingBeans.add(i, rb);
        reinitRecordingsPanel();
        rb.divide();
        newrb.divide();
        newrb.select();
        selectedRecordingBean = newrb;
        view.fireRecordingSelected(newrb);
      }
    }
  }
  
  /**
   * For every bean showing the old species, this fetches the stored recording again and
   * reannotates it. A failure is logged and the loop goes on with the next bean.
   */
  protected void handleSpeciesUpdated(Species oldSpecies, Species newSpecies)
  {
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean b = (RecordingBean)recordingBeans.get(i);
      Recording r = b.getRecording();
      if(r.hasSpecies(oldSpecies))
      {
        try
        {
          Recording updatedRecording = QuabevikUI.getModel().getRecording(r.getId());
          handleRecordingAnnotated(visit, updatedRecording);
        }
        catch (Exception e)
        {
          Resources.logStackTrace(e);
        }
      }
    }
  }
  
  protected void initRecordingLocationListener()
  {
    // Choosing a location in the location bean splits the visit at the pivot; cancelling does
    // nothing.
    recordingLocationListener =  new LocationListener()
    {
      public void locationSelected(Location location)
      {
        splitOnLocation(location.getId());
      }
      public void selectionCancelled() {}
    };
  }

  protected void initHeaderLocationListener()
  {
    // Refines the location in the model, then moves the explorer selection to the node for the
    // visit's location and date. Any failure is reported in an error dialog.
    headerLocationListener =  new LocationListener()
    {
      public void locationSelected(Location location)
      {
        try
        {
          Visit visit = getVisit();
          QuabevikUI.getModel().refineLocation(visit.getId(), location.getId());
          ExplorerBean explorerBean = QuabevikUI.getView().getNavigatorBean().getExplorerBean();
          explorerBean.setSelection(new LocationDateNode(visit.getLocation(), visit.getDate()));
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(getHeaderBean(), Resources.getInstance().getString("VisitDetailBean.Error.RefineLocation"), Resources.getInstance().getString("VisitDetailBean.ErrorDialog.Title"), JOptionPane.ERROR_MESSAGE, QuabevikUI.getErrorIcon());
        }
      }
      public void selectionCancelled() {}
    };
  }
  
  /**
   * Both popups share one fetch of the child and sibling locations. If that fetch throws, the
   * failure is logged and the previous popups are kept.
   */
  protected void initPopups(Visit visit)
  {
    try
    {
      Location[] children = getChildren(visit);
      Location[] siblings = getSiblings(visit);
      ActionListener headerListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          String cmd = e.getActionCommand();
          if(cmd.equals("OTHER"))
          {
            showLocationBean(headerLocationListener);
          }
          else
          {
            // Any command other than OTHER is a location id written as a string by initPopup.
            int lid = Integer.parseInt(cmd);
            try
            {
              Location location = QuabevikUI.getModel().getLocation(lid);
              // Passes the choice through the same listener the location bean uses, so both paths
              // refine the location the same way.
              headerLocationListener.locationSelected(location);
            }
            catch (Exception ex)
            {
              Resources.logStackTrace(ex);
            }
          }
        }
      };
      headerPopup = initPopup(visit, children, siblings, headerListener);
      
      ActionListener recordingListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          String cmd = e.getActionCommand();
          if(!cmd.equals("OTHER"))
          {
            int lid = Integer.parseInt(cmd);
            try
            {
              splitOnLocation(lid);
            }
            catch(Exception ex)
            {
              Resources.logStackTrace(ex);
            }
          }
          else
          {
            showLocationBean(recordingLocationListener);
          }
        }
      };
      recordingPopup = initPopup(visit, children, siblings, recordingListener);
    }
    catch (Exception e)
    {
      Resources.logStackTrace(e);
    }
  }
  
  protected void splitOnLocation(long locationId)
  {
    QuabevikUI.getController().splitVisitOnPivot(locationId);
  }
  
  /**
   * Orders the items as children, separator, siblings, separator, then Other. A separator follows
   * a group only when the group is non-empty, so with neither group the popup holds just the Other
   * item.
   */
  protected JPopupMenu initPopup(Visit visit, Location[] children, Location[] siblings, ActionListener listener)
  {
    JPopupMenu popup = new JPopupMenu(Resources.getInstance().getString("VisitDetailBean.LocationPopup.Title"));
    popup.setOpaque(false);
    for(int i=0; i<children.length; i++)
    {
      Location loca = children[i];
      addMenuItem(loca.getDescription(), String.valueOf(loca.getId()), popup, listener);
    }
    if(children.length > 0)
    {
      popup.add(new JSeparator());
    }
    for(int i=0; i<siblings.length; i++)
    {
      Location loca = siblings[i];
      addMenuItem(loca.getDescription(), String.valueOf(loca.getId()), popup, listener);
    }
    if(siblings.length > 0)
    {
      popup.add(new JSeparator());
    }
    addMenuItem(Resources.getInstance().getString("VisitDetailBean.LocationPopup.Other"), "OTHER", popup, listener);
    popup.setBorder(new ShadedBorder(Colors.MELON));
    return popup;
  }
  
  /**
   * The action command carries either a location id or "OTHER"; the popup listeners branch on it.
   */
  protected void addMenuItem(String description, String cmd, JPopupMenu popup, ActionListener listener)
  {
    JMenuItem i = new JMenuItem(description);
    i.setFont(new Font("SansSerif", Font.PLAIN, 10));
    i.setBackground(Colors.FAINT_BLUE);
    i.setActionCommand(cmd);
    i.addActionListener(listener);
    i.setBorder(new EmptyBorder(1,2,1,2));
    popup.add( i );
  }

  
  protected Location[] getChildren(Visit visit) throws IOException, AccessException
  {
    DataModel m = QuabevikUI.getModel();
    return m.getChildren(visit.getLocation());
  }
  
  protected Location[] getSiblings(Visit visit) throws IOException, AccessException
  {
    DataModel m = QuabevikUI.getModel();
    return m.getSiblings(visit.getLocation());
  }
  
  /**
   * JSeparator is not a MenuElement, so getSubElements counts only the menu items. More than one
   * item means there is at least one location besides Other; otherwise the location bean opens
   * directly.
   */
  public void showHeaderPopup(Component c, int x, int y)
  {
    if(headerPopup.getSubElements().length > 1)
    {
      headerPopup.show(c, x, y);
    }
    else
    {
      showLocationBean(headerLocationListener);
    }
  }
  
  public void showRecordingPopup(Component c, int x, int y)
  {
    // Opens the popup to the left of the click by its own width. Before the first display the
    // width is 0, so 120 pixels is used instead.
    int width = recordingPopup.getWidth();
    int dx = width==0?120:width;
    
    if(recordingPopup.getSubElements().length > 1)
    {
      recordingPopup.show(c, x-dx, y);
    }
    else
    {
      showLocationBean(recordingLocationListener);
    }
  }
  
  protected com.welmelix.quabevik.ui.viewer.VisitDetailHeaderBean initVisitDetailHeader(Visit visit)
  {
    VisitDetailHeaderBean vdhb = new VisitDetailHeaderBean(visit, this);
    vdhb.addMouseListener(new MouseAdapter()
    {
      // A single press toggles selection: on a selected visit it only clears the recording
      // selection, otherwise it clears the view and selects this visit. A double click first
      // arrives as a single press, so the visit is selected before editVisitInfo runs.
      public void mousePressed (MouseEvent e)
      {
        int cc = e.getClickCount();
        if(cc == 1)
        {
          if(selectable)
          {
            if(selected)
            {
              clearRecordingSelections();
            }
            else
            {
              view.clear();
              select();
            }
          }
        }
        else if (cc == 2)
        {
          editVisitInfo();
        }
      }
    });
    return vdhb;
  }
  
  /**
   * Creates one bean per recording in the visit's order and records each in recordingBeans, so the
   * list and the panel start out aligned.
   */
  protected void initRecordingsPanel(JPanel listPanel, Visit visit)
  {
    JPanel outerPanel = new JPanel();
    outerPanel.setLayout(new BorderLayout());
    outerPanel.setOpaque(false);
    Recording[] recordings = visit.getRecordings();
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = getGridBagConstraints();
    listPanel.setLayout(gridBag);
    listPanel.setOpaque(false);
    for(int i=0; i<recordings.length; i++)
    {
      RecordingBean rb = newRecordingBean(recordings[i], visit.getTimeZone());
      gridBag.setConstraints(rb, constraints);
      listPanel.add(rb);
      recordingBeans.add(rb);
    }
    outerPanel.add(listPanel, BorderLayout.NORTH);
  }

  /**
   * Every bean made here, including those from add and split, gets the shared press and release
   * handlers.
   */
  protected RecordingBean newRecordingBean(Recording r, String timeZone)
  {
    RecordingBean rb = new RecordingBean(r, QuabevikUI.getController(), this, timeZone);
    addMouseListener(rb);
    return rb;
  }
  
  protected void addMouseListener(RecordingBean rb)
  {
    rb.addMouseListener(new MouseAdapter()
    {
      public void mousePressed (MouseEvent e)
      {
        handleMousePressed(e, (RecordingBean) e.getSource());
      }

      public void mouseReleased(MouseEvent e)
      {
        handleMouseReleased(e, (RecordingBean) e.getSource());
      }
    });
  }
  
  public void selectRecording(Recording recording)
  {
    RecordingBean rb = getRecordingBean(recording.getId());
    selectRecording(rb);
  }
  
  /**
   * Clears the whole view before selecting, so only this visit and this bean stay selected. No
   * recording event is fired here; the mouse handlers fire it themselves.
   */
  public void selectRecording(RecordingBean recordingBean)
  {
    if(recordingBean != null)
    {
      view.clear();
      select();
      recordingBean.select();
      selectedRecordingBean = recordingBean;
    }
  }
  
  public void selectRecordingAndScroll(Recording recording)
  {
    RecordingBean rb = getRecordingBean(recording.getId());
    selectRecordingAndScroll(rb);
  }
  
  public void selectRecordingAndScroll(RecordingBean rb)
  {
    // Unlike the conditional variant, this always scrolls the bean to the top.
    if(rb != null)
    {
      selectRecording(rb);
      scrollTo(rb);
    }
  }
  
  public void selectRecordingAndScrollConditionally(Recording r)
  {
    selectRecordingAndScrollConditionally(getRecordingBean(r.getId()));
  }
  
  
  public void selectRecordingAndScrollConditionally(RecordingBean rb)
  {
    if(rb != null)
    {
      selectRecording(rb);
      scrollConditionallyTo(rb);
    }
  }
  
  // the popup trigger is checked here and in handleMouseReleased,
  // since it may come with either the press or the release
  
  public boolean handleMousePressed(MouseEvent e, RecordingBean src)
  {
    // Gap beans take both a plain single click, which selects them, and a popup-trigger click,
    // which sets the pivot and opens the split popup. Other beans only take the selection. True is
    // returned only for handled gap clicks, and presses with two or more clicks are ignored.
    int cc = e.getClickCount();
    if(src.isGap())
    {
      if(cc == 1 && !e.isPopupTrigger()) // single click
      {
        if(selectedRecordingBean != src)
        {
          selectRecording(src);
          view.fireRecordingSelected(src);
          return true;
        }
      }
      else if(cc == 1 && e.isPopupTrigger()) // single control (popup) click
      {
        QuabevikUI.getController().setPivotBean(src);
        showRecordingPopup(src, e.getX(), e.getY());
        return true;
      }
    }
    else
    {
      if(cc == 1)
      {
        if(selectedRecordingBean != src)
        {
          selectRecording(src);
          view.fireRecordingSelected(src);
          return false;
        }
      }
    }
    return false;
  }

  public void handleMouseReleased(MouseEvent e, RecordingBean src)
  {
    // Only gap beans can open the split popup, matching the press handler.
    int cc = e.getClickCount();
    if(src.isGap() && cc == 1 && e.isPopupTrigger())
    {
      QuabevikUI.getController().setPivotBean(src);
      showRecordingPopup(src, e.getX(), e.getY());
    }
  }
  
  protected void reinitRecordingsPanel()
  {
    // Every structural change goes through this method, which rebuilds the panel with a new layout
    // from the list so that display order matches recordingBeans.
    recordingsPanel.removeAll();
    GridBagLayout gridBag = new GridBagLayout();
    recordingsPanel.setLayout(gridBag);
    GridBagConstraints constraints = getGridBagConstraints();
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean rb = (RecordingBean)recordingBeans.get(i);
      gridBag.setConstraints(rb, constraints);
      recordingsPanel.add(rb);
    }
    recordingsPanel.revalidate();
  }
  
  public void release()
  {
    // Unregisters the model listener before the fields are nulled, so no later model event reaches
    // the emptied bean.
    visitDetailHeader.release();
    QuabevikUI.getModel().removeModelListener(modelListener);
    modelListener = null;
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean rb = (RecordingBean)recordingBeans.get(i);
      rb.release();
    }
    recordingBeans.clear();
    removeAll();
    visitDetailHeader = null;
    view = null;
    visit= null;
  }
  
  public void select()
  {
    select(true);
  }
  
  public void select(boolean fire)
  {
    // Does nothing unless the bean is selectable and not yet selected, so the detail event fires
    // once per selection. Every recording bean is shown divided.
    if(selectable &&  !selected)
    {
      selected = true;
      visitDetailHeader.select();
      for (int i = 0; i < recordingBeans.size(); i++)
      {
        RecordingBean rb = (RecordingBean)recordingBeans.get(i);
        rb.divide();
      }
      setOpaque(true);
      repaint();
      if(fire) view.fireDetailSelected(this);
    }
  }
  
  public void clear()
  {
    // Even when the visit is not selected or not selectable, the recording selections are still
    // cleared.
    if(selectable && selected)
    {
      selected = false;
      visitDetailHeader.clear();
      clearRecordingSelections();
      setOpaque(false);
      repaint();
    }
    else
    {
      clearRecordingSelections();
    }
  }
  
  public void rewindAll()
  {
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean rb = (RecordingBean)recordingBeans.get(i);
      rb.rewind();
    }
  }

  public void clearRecordingSelections()
  {
    selectedRecordingBean = null;
    for (int i = 0; i < recordingBeans.size(); i++)
    {
      RecordingBean rb = (RecordingBean)recordingBeans.get(i);
      // A selected visit shows its beans divided; an unselected one clears them.
      if(selected)
      {
        rb.divide();
      }
      else
      {
        rb.clear();
      }
    }
  }
  
  protected GridBagConstraints getGridBagConstraints()
  {
    // Each call builds new constraints. Column 0 with RELATIVE rows stacks each added bean below
    // the previous one, with horizontal fill and weights of 1.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = GridBagConstraints.RELATIVE;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.ipadx = 0;
    c.ipady = 0;
    c.insets = new Insets(0,0,0,0);
    return c;
  }
  
  public String toString()
  {
    // Returns "NULL" after release, which sets the visit to null.
    return visit == null?"NULL":visit.getLocation().toString();
  }
}
