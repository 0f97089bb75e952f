package com.welmelix.quabevik.data;

/**
 * Interface for notifying observers of import process events.
 */
public interface ImportListener
{
	/**
	 * Notify listeners of that the import process has started
	 */
	public void importStarted();
	
	/**
	 * Notify listeners of number of elements being imported.
	 * @param count the number of elements to import.
	 */
	public void elementImportCount(int count);
	
	/**
	 * Notify listeners of an element that has been imported.
	 * @param name name of element that has been imported.
	 */
	public void elementImported(String name);

	/**
	 * Notify listeners of that the import process has completed.
	 */
	public void importComplete();
}
