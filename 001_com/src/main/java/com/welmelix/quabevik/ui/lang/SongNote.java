/*
 * A Note subtype that makes Recording.setNote mark a recording as song.
 */
package com.welmelix.quabevik.ui.lang;

public class SongNote extends Note {

  public SongNote() {
  }
}
