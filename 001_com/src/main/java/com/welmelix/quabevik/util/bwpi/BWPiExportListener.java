/*
 * Receives progress callbacks during a species HTML re-export.
 */
package com.welmelix.quabevik.util.bwpi;

public interface BWPiExportListener
{
	public void exportStarted();

	public void speciesCount(int count);

	public void speciesExported(String species);

	public void exportComplete();
}
