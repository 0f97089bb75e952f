/*
 * A Note subtype that Recording.setNote maps to the info flag.
 */
package com.welmelix.quabevik.ui.lang;

public class TextNote extends Note {


  public TextNote() {
  }
}
