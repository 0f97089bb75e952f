package com.welmelix.quabevik.data;

/**
 * Interface for notifying observers of export process events.
 */
public interface ExportListener
{
	/**
	 * Notify listeners of that the export process has started
	 */
	public void exportStarted();
	
	/**
	 * Notify listeners of recordings being exported.
	 * @param count the number of new recordings to export.
	 */
	public void recordingCount(int count);
	
	/**
	 * Notify listeners of recordings being exported.
	 * @param location the location of the recording file that has been added to the exported data.
	 */
	public void recordingExported(String location);

	/**
	 * Notify listeners of that the export process has completed.
	 * @param file the export file
	 */
	public void exportComplete(String file);
}
