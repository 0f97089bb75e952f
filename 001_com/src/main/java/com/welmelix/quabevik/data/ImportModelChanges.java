package com.welmelix.quabevik.data;

/**
 * Model changes during import. All changes should be autofreed.
 */
public class ImportModelChanges extends ModelChanges
{
	/**
	 * Constructor.
	 */
	public ImportModelChanges()
	{
		super(ModelChanges.IMPORT);
	}
	/**
	 * Visits have been updated.
	 * @return true if visits have been updated
	 */
	public boolean hasVisitChanges()
	{
		// Always true, whatever the sets hold, so hasChanges() is always true for an import.
		return true;
	}

	/**
	 * Visit locations have been updated.
	 * @return true if visit locations have been updated
	 */
	public boolean hasVisitLocationChanges()
	{
		return true;
	}	
}
