package com.welmelix.quabevik.data;

/**
 * Model changes during upload. All changes should be autofreed.
 */
public class UploadModelChanges extends ModelChanges
{
	/**
	 * Constructor. 
	 */
	public UploadModelChanges()
	{
		super(ModelChanges.UPLOAD);
	}
	
	/**
	 * Visits have been updated.
	 * @return true if visits have been updated
	 */
	public boolean hasVisitChanges()
	{
		// Together with the next two overrides, this makes hasChanges() always true for an upload.
		// Listeners then refresh visits, visit locations and locations even when the recorded sets
		// are empty.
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
	
	/**
	 * Locations have been updated.
	 * @return true if locations have been updated
	 */
	public boolean hasLocationChanges()
	{
		return true;
	}	
}
