/*
 * Callbacks that emit a booklet: document start and end around category, family, species and
 * recording text entries.
 */
package com.welmelix.quabevik.tools;

public interface BookletBuilder
{
	public void startDocument();
	public void newCategory(String lastCategory, String newCategory);
	public void newFamily(String family, boolean needsBreak);
	public void newSpecies(String species);
	public void newRecordings(String recordings);
	public void endDocument();
}
