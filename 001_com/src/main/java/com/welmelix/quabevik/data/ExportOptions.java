package com.welmelix.quabevik.data;

/**
 * Export options
 */
public interface ExportOptions
{
	/**
	 * Should the song audio be included?
	 */
	public boolean includeSongAudio();
	
	/**
	 * Should the notes audio be included?
	 */
	public boolean includeNotesAudio();
}
