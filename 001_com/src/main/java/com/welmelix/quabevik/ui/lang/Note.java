/*
 * An empty base type whose subclasses Recording tests to flag song, voice and text notes.
 */
package com.welmelix.quabevik.ui.lang;

public class Note {
}
