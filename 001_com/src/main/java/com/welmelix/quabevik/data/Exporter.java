package com.welmelix.quabevik.data;

import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.export.ExportImpl;

import java.io.File;
import java.io.IOException;

/**
 * Interface defining data export handling.
 */
public interface Exporter
{
	/**
	 * Initialize the exporter
	 * @param dm datamodel
	 * @param da data access
	 * @param ex export
	 */
	public void init(DataModel dm, DataAccess da, ExportImpl ex);
	
	/**
	 * Get rid of any resources.
	 */
	public void release();
	
	/**
	 * Export the given visit and associated recordings.
	 * @param dir base export directory
	 * @param vid visit id
	 * @param options export options
	 * @param listener listener to brief on progress
	 */
	public void exportVisit(File dir, long vid, ExportOptions options, ExportListener listener) throws AccessException, IOException;
	
	/**
	 * Export the given recording.
	 * @param dir base export directory
	 * @param rid recording id
	 * @throws IOException
	 */
	public void exportRecording(File dir, long rid) throws AccessException, IOException;
}
