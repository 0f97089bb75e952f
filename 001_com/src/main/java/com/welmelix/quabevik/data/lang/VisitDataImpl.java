/*
 * Holds one visit in memory: title, comments, recording and observer id arrays, location id,
 * weather id, date and time-zone text. It can be filled field by field, from an access object
 * whose reads may throw IOException, or from another VisitData. In each case the id goes up to
 * DataObjectImpl. Getters and setters read and write the fields with no checks.
 */
package com.welmelix.quabevik.data.lang;

import java.io.IOException;

public class VisitDataImpl extends DataObjectImpl implements VisitData 
{
   /**
    * Text fields start empty and the time zone starts as "UTC". These defaults survive only the
    * no-argument constructor and a copy constructor given null, because the full constructor
    * overwrites them with whatever is passed, null included.
    */
   protected String title = "";
   protected String comments = "";
   protected long[] recordingIds;
   protected long locationId;
   protected long[] observerIds;
   protected String observers = "";
   protected long weatherId;
   protected long date;
   protected String timeZone = "UTC";
   
   /**
    * Creates a visit with id 0L whose id arrays stay null until set.
    */
   public VisitDataImpl() {
      super(0L);
   }

   public VisitDataImpl(long id, 
   		String title, 
   		String comments, 
   		long[] recordingIds, 
   		long locationId, 
   		long[] observerIds, 
   		String observers, 
   		long weatherId, 
   		long date, 
   		String timeZone)
   {
      super(id);
      this.title = title;
      this.comments = comments;
      this.recordingIds = recordingIds;
      this.locationId = locationId;
      this.observerIds = observerIds;
      this.observers = observers;
      this.weatherId = weatherId;
      this.date = date;
      this.timeZone = timeZone;
   }
   
   /**
    * Reads each field through the access object in turn, so an IOException from any getter ends
    * construction before the object is returned. A null source only skips the field copy; super
    * has already been handed null.
    */
   public VisitDataImpl(VisitAccess visitAccess) throws IOException {
   	super(visitAccess);
   	if (visitAccess != null) {
	    	title = visitAccess.getTitle();
	    	comments = visitAccess.getComments();
	    	recordingIds = visitAccess.getRecordingIds();
	    	locationId = visitAccess.getLocationId();
	    	observerIds = visitAccess.getObserverIds();
	    	observers = visitAccess.getObservers();
	    	weatherId = visitAccess.getWeatherId();
	    	date = visitAccess.getDate();
	    	timeZone = visitAccess.getTimeZone();
   	}
   }

   /**
    * Copies field by field and stores the id arrays as the references the source returns, without
    * copying them here.
    */
   public VisitDataImpl(VisitData visitData) {
   	super(visitData);
   	if (visitData != null) {
	    	title = visitData.getTitle();
	    	comments = visitData.getComments();
	    	recordingIds = visitData.getRecordingIds();
	    	locationId = visitData.getLocationId();
	    	observerIds = visitData.getObserverIds();
	    	observers = visitData.getObservers();
	    	weatherId = visitData.getWeatherId();
	    	date = visitData.getDate();
	    	timeZone = visitData.getTimeZone();
   	}
   }
   
   public String getTitle() {
   	return title;
   }
   
   public void setTitle(String title) {
   	this.title = title;
   }
   
   public String getComments() {
   	return comments;
   }
   
   public void setComments(String comments) {
   	this.comments = comments;
   }
   
  public long[] getRecordingIds() {
  	return recordingIds;
  }
  
  /**
   * Keeps the caller's array itself, so later changes to that array show through getRecordingIds;
   * setObserverIds behaves the same way.
   */
  public void setRecordingIds(long[] recordingIds) {
      this.recordingIds = recordingIds;
  }
  
   public long getLocationId() {
   	return locationId;
   }
   
   public void setLocationId(long locationId) {
   	this.locationId = locationId;
   }
   
   public String getObservers() {
   	return observers;
   }
   
   public void setObservers(String observers) {
   	this.observers = observers;
   }
   
   public long[] getObserverIds() {
   	return observerIds;
   }
   
   public void setObserverIds(long[] observerIds) {
   	this.observerIds = observerIds;
   }

   public long getWeatherId() {
   	return weatherId;
   }
   
   public void setWeatherId(long weatherId) {
   	this.weatherId = weatherId;
   }

   public long getDate() {
   	return date;
   }
   
   public void setDate(long date) {
   	this.date = date;
   }
   
   public String getTimeZone() {
   	return timeZone;
   }
   
   public void setTimeZone(String timeZone) {
   	this.timeZone = timeZone;
   }
}
