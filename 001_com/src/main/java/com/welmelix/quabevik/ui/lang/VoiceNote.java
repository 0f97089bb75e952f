package com.welmelix.quabevik.ui.lang;

/**
 * Representation of a voice note used to record observation information.
 */
public class VoiceNote extends Note {

//----------------------------------------------------------------------------------------------------
public VoiceNote () {
	// Carries no state of its own. The type alone makes Visit.summarize count it as a voice note.
	super ();
	} // VoiceNote

	} // class VoiceNote
