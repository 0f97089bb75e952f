/*
 * Holds three counts, voice, song and text, set together through the constructor or one at a time
 * through the setters; the no-argument constructor leaves all three at zero.
 */
package com.welmelix.quabevik.ui.lang;

public class RecordingsSummary {
  protected int voice;
  protected int song;
  protected int text;


  public RecordingsSummary() {
  }

  public RecordingsSummary(int voice, int song, int text) {
    this.voice = voice;
    this.song = song;
    this.text = text;
  }

  public int getVoice() {
    return voice;
  }

  public void setVoice(int voice) {
    this.voice = voice;
  }

  public int getSong() {
    return song;
  }

  public void setSong(int song) {
    this.song = song;
  }

  public int getText() {
    return text;
  }

  public void setText(int text) {
    this.text = text;
  }
}
