/*
 * Shows the details of a set of visits stacked in one column, one VisitDetailBean per visit, and
 * tracks which one is selected. Every way of choosing what to show (date, dates, location, a visit
 * array, a single visit, removing a visit) ends in reinit(Visit[]). That method releases the old
 * beans, adds one new bean per visit, lays the panel out again and silently selects the first
 * bean. Selecting a recording finds the bean whose visit contains it and lets that bean scroll to
 * it. ViewerListeners are kept in the inherited listenerList and notified by the two fire methods.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.awt.PaperPanel;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.ui.lang.CalendarDate;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Visit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.EmptyBorder;

/**
* DetailViewBean : displays a list of visits, contains a collection of VisitDetailBean
*/



public class DetailViewBean extends PaperPanel {

    public static final Insets NO_INSETS = new Insets(0,0,0,0);

    protected DataModel dataModel;
    protected GridBagLayout gridBag;
    protected GridBagConstraints constraints;
    /**
     * Beans in display order; kept in step with the panel's child components by add and release.
     */
    protected List items = new ArrayList();
    protected VisitDetailBean selectedItem = null;

    public DetailViewBean( DataModel dataModel ) throws IOException, AccessException {
	this.dataModel = dataModel;

	gridBag = new GridBagLayout();
	constraints = new GridBagConstraints();
	// Constraints must be set before the first reinit, because add applies them to every bean.
	initConstraints();
	setLayout( gridBag );

	reinit( new CalendarDate[0] );

	setBorder( new EmptyBorder( 0,0,0,0 ) );
	setFocusable(true);
    }

    /**
     * Releases every bean, then empties the list, the selection and the panel's children; reinit
     * calls this first so beans from an earlier display do not remain.
     */
    public void release(){
	for ( int i=0; i < items.size(); i++ ){
	    VisitDetailBean vdb = (VisitDetailBean)items.get(i);
	    vdb.release();
	}
	items.clear();
	selectedItem = null;
	removeAll();
    }

	/**
	* Selects the recording of the given bean in its visit detail
	*/
    public void selectRecording( RecordingBean recordingBean ){
        if ( recordingBean != null )
	    selectRecording( recordingBean.getRecording() );
    }
    
    /**
     * Unlike selectRecording, always scrolls to the recording; does nothing when no displayed
     * visit contains it.
     */
    public void selectRecordingForSearchResult( Recording recording ){
    	VisitDetailBean vdb = (VisitDetailBean)getDetailBeanFor( recording );
    	if ( vdb != null ){
    		selectedItem = vdb;
    		selectedItem.selectRecordingAndScroll( recording );
    	}
    }

    /**
     * Scrolling is left to the bean's conditional method; selection stays unchanged when no
     * displayed visit contains the recording.
     */
    public void selectRecording( Recording recording ){
    	VisitDetailBean vdb = (VisitDetailBean)getDetailBeanFor( recording );
    	if ( vdb != null ){
    		selectedItem = vdb;
    		selectedItem.selectRecordingAndScrollConditionally( recording );
    	}
    }

	/**
	 * Returns the first visit detail displayed, or null if there is none
	 */
    public VisitDetailBean getFirst(){
	return items.size() > 0 ? (VisitDetailBean)items.get( 0 ) : null;
    }


	/**
	 * Returns the last visit detail displayed, or null if there is none
	 */
    public VisitDetailBean getLast(){
	return items.size() > 0 ? (VisitDetailBean)items.get( items.size() - 1 ) : null;
    }


	/**
	 * Given a recording, returns the VisitDetail where this recording is contained
	 */
	public VisitDetailBean getDetailBeanFor( Recording r ){
		// The first bean in display order that contains the recording wins.
		for ( int i=0; i<items.size(); i++ ){
			VisitDetailBean vdb = (VisitDetailBean)items.get( i );
			if ( vdb.contains( r ) ){
				return vdb;
			}
		}
		return null;
	}


    public VisitDetailBean getPrev( VisitDetailBean vdb ){
		// Starts at index 1, so the first bean, or a bean not in the list (compared by reference),
		// gives null.
		for ( int i=1; i<items.size(); i++ ){
			VisitDetailBean prev = (VisitDetailBean)items.get( i-1 );
	    	VisitDetailBean current = (VisitDetailBean)items.get( i );
	    	if ( vdb == current )
				return prev;
		}
		return null;
    }

    /**
     * Selects a visit detail without firing the event
     */
    public void selectVisitSilently( Visit visit ){
		for ( int i=0; i < items.size(); i++ ){
	    	VisitDetailBean vdb = (VisitDetailBean)items.get( i );
	    	// Matches by getId() and stops at the first match; select(false) is the call that
	    	// selects without firing the event.
	    	if ( vdb.getVisit().getId() == visit.getId() ){
				vdb.select( false );
				selectedItem = vdb;
				break;
	    	}
		}
	}


	/**
	 * Displays all the visits for the indicated date
	 */
    public void setDate( CalendarDate date ) throws IOException, AccessException {
	reinit( dataModel.getVisits( date ) );
    }

	/**
	 * Displays all the visits for the indicated dates
	 */
    public void setDates( CalendarDate[] dates ) throws IOException, AccessException {
	reinit( dataModel.getVisits( dates ) );
    }


	/**
	 * Displays all the visits for the indicated location
	 */
    public void setLocation( Location location ) throws IOException, AccessException {
	reinit( dataModel.getVisits( location ) );
    }



    public void setVisits( Visit[] visits ) throws IOException, AccessException {
	reinit( visits );
    }


    /**
     * Rebuilds the display from all other visits, so every bean is recreated and the first one is
     * selected again; removing B from A, B, C shows A and C with A selected.
     */
    public void removeVisit( Visit visit ){
		List l = new ArrayList();
		for ( int i=0; i<items.size(); i++ ){
	    	VisitDetailBean vdb = (VisitDetailBean)items.get( i );
	    	if ( vdb.getVisit().getId() != visit.getId() ){
				l.add( vdb.getVisit() );
	    	}
		}
		Visit[] remaining = new Visit[ l.size() ];
		l.toArray( remaining );
		reinit( remaining );
    }

    public void setVisit( Visit visit ){
	// Skips the rebuild only when exactly this visit is shown alone; if it is one of several, the
	// display is still replaced.
	if ( !showingVisit( visit ) ) {
	    Visit[] visits = new Visit[ 1 ];
	    visits[0] = visit;
	    reinit( visits );
	}
    }


    protected boolean showingVisit( Visit visit ) {
	// Any count other than one counts as not showing the visit.
	if ( items.size() == 1 ) {
	    VisitDetailBean vdb = (VisitDetailBean)items.get( 0 );
	    return vdb.getVisit().getId() == visit.getId();
	} else {
	    return false;
	}
    }


	public VisitDetailBean getSelectedItem(){ return selectedItem; }


    /**
     * Builds a new list on each call, so changing it does not change what is displayed.
     */
    public List getVisits(){
		List l = new ArrayList();
		for ( int i=0; i<items.size(); i++ ){
	    	VisitDetailBean vdb = (VisitDetailBean)items.get( i );
	    	l.add( vdb.getVisit() );
		}
		return l;
    }



    protected void reinit( CalendarDate[] dates ) throws IOException, AccessException {
	reinit( dataModel.getVisits( dates ) );
    }


    protected void reinit( Location location ) throws IOException, AccessException {
	reinit( dataModel.getVisits( location ) );
    }

	/**
	 * Reinitializes each visit detail
	 */
    protected void reinit( Visit[] visits ){
		release();
		// The count is passed to add, so click handling is added only when more than one visit is
		// shown.
		int len = visits.length;
		for ( int i=0; i < len; i++ ){
	    	Visit visit = (Visit)visits[ i ];
	    	add( visit, len );
		}
		revalidate();
		repaint();

		// With an empty array the panel stays empty and selectedItem stays null after release().
		if ( visits.length > 0 ){
	    	selectVisitSilently( visits[ 0 ] );
		}
    }


	/**
	 * Add a new visit
	 */
    protected void add( Visit visit, final int len ){
		VisitDetailBean vdb = new VisitDetailBean( DetailViewBean.this, visit );
		vdb.setSelectable( true );

		// With several beans, a single press clears every bean and then selects the pressed one;
		// presses with a higher click count, such as the second press of a double click, are
		// ignored.
		if ( len > 1 ) {
	    	vdb.addMouseListener( new MouseAdapter(){
				public void mousePressed( MouseEvent e ){
		    		int cc = e.getClickCount();
		    		VisitDetailBean src = (VisitDetailBean)e.getSource();
		    		if ( cc == 1 ) {
						DetailViewBean.this.clear();
						src.select();
						selectedItem = src;
		    		}
				}
	    	});
		} else {
	    	// A lone bean is made the selection directly and gets no click handler.
	    	selectedItem = vdb;
		}
		// The same constraints object is used for every bean; GridBagLayout stores a copy of it
		// for each component.
		gridBag.setConstraints( vdb, constraints );
		DetailViewBean.this.add( vdb );
		items.add( vdb );
    }


    public void clear(){
		for ( int i=0; i < items.size(); i++ ){
			VisitDetailBean vsb = (VisitDetailBean)items.get( i );
			vsb.clear();
		}
    }

    protected void initConstraints(){
        constraints.gridx = 0;
    	constraints.gridy = GridBagConstraints.RELATIVE; // each added detail goes below the previous one
    	constraints.gridwidth = 1;
    	constraints.gridheight = 1;
    	constraints.weightx = 1.0;
    	// Equal weights share extra vertical space among the beans, while HORIZONTAL fill
    	// stretches each bean only in width.
    	constraints.weighty = 1.0;
    	constraints.fill = GridBagConstraints.HORIZONTAL;
    	constraints.anchor = GridBagConstraints.NORTHWEST;
    	constraints.ipadx = 0;
    	constraints.ipady = 0;
    	constraints.insets = NO_INSETS;
    }

	/**
	 * Add a ViewerListener to the queue of listeners for the component
	 */
	public void addViewerListener( ViewerListener l ){ listenerList.add( ViewerListener.class, l ); }


	/**
	 * Remove a ViewerListener from the queue of listeners for the component
	 */
	public void removeViewerListener( ViewerListener l ){ listenerList.remove( ViewerListener.class, l ); }


	/**
	 * Fires an event to notify that a new visit has been selected
	 */
	protected void fireDetailSelected( VisitDetailBean visitDetailBean ){
		// The listener list holds class and listener pairs, so it is walked two at a time from the
		// end, and the listener added last is notified first.
		Object[] listeners = listenerList.getListenerList();
		for ( int i=listeners.length-2; i>=0; i-=2 ) {
	    	if ( listeners[i]==ViewerListener.class ) {
				((ViewerListener)listeners[i+1]).detailSelected( visitDetailBean );
	    	}
		}
    }


	/**
	 * Fires an event to notify that a new recording has been selected
	 */
	protected void fireRecordingSelected( RecordingBean recordingBean ) {
		Object[] listeners = listenerList.getListenerList();
		for ( int i=listeners.length-2; i>=0; i-=2 ) {
	    	if ( listeners[i]==ViewerListener.class ) {
				((ViewerListener)listeners[i+1]).recordingSelected( recordingBean );
	    	}
		}
	}


}
