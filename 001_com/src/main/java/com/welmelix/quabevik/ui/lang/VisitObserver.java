/*
 * An observer record that sorts alphabetically by name using the locale collator from Resources,
 * and shows its name as its text. Observers whose names the collator treats as equal are ordered
 * by id.
 */
package com.welmelix.quabevik.ui.lang;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.lang.ObserverData;
import com.welmelix.quabevik.data.lang.ObserverDataImpl;

import java.text.Collator;

public class VisitObserver extends ObserverDataImpl implements Comparable {

	/**
	 * Fetched once when the class loads and shared by every instance, so Resources must be usable
	 * by then.
	 */
	protected static final Collator collator = Resources.getInstance ().getCollator ();

//----------------------------------------------------------------------------------------------------
public VisitObserver () {
	super ();
	} // VisitObserver


//----------------------------------------------------------------------------------------------------
public VisitObserver (long id, String name) {
	super (id, name);
	} // VisitObserver


//----------------------------------------------------------------------------------------------------
public VisitObserver (ObserverData observer) {
	super (observer);
	} // VisitObserver


//----------------------------------------------------------------------------------------------------
public String toString () {
	return name;
	} // toString


//-----------------------------------------------------------------------------------------------
public int compareTo (Object o) {
	VisitObserver vo = (VisitObserver)o;
	int c = collator.compare (name, vo.getName ());
	// Equal names fall back to the id difference: ids 12 and 5 give 7, so id 5 sorts first.
	return (c == 0) ? (int)(id - vo.getId ()) : c;
	} // compareTo

	} // class VisitObserver
