package com.welmelix.quabevik.data;

import com.welmelix.quabevik.ui.lang.Visit;

/**
 * Interface for notifying observers of imported visits.
 */
public interface VisitImportListener
{
	/** Visit has been marked for addition to the database */
	public static final int ADD_VISIT = 0;
	
	/** Visit has been marked to be skipped */
	public static final int SKIP_VISIT = 1;
	
	/** Whole import has been cancelled */
	public static final int CANCEL_IMPORT = 2;
	
	/**
	 * Edit and save the given visit.
	 * @param v visit created from import data which can be altered
	 */
	public void editAndSaveVisit(Visit v);
	
	/**
	 * Visit already exists.
	 * @param v newly created visit
	 * @return ADD_VISIT to save the visit, SKIP_VISIT to not save the visit, or CANCEL_IMPORT to stop.
	 */
	public int visitAlreadyExists(Visit v);
	
	/**
	 * Bad visit data
	 * @param v newly created visit.
	 * @return ADD_VISIT to save the visit, SKIP_VISIT to not save the visit, or CANCEL_IMPORT to stop.
	 */
	public int badVisitData(Visit v);

	/**
	 * An error occured.
	 * @param e the error that occured.
	 */
	public void importError(Exception e);
	
	/**
	 * Import has completed.
	 */
	public void importComplete();

	/**
	 * Import has been cancelled
	 */
	public void importCancelled();
}
