/*
 * A handle whose single start method begins a download.
 */
package com.welmelix.quabevik.data;

public interface Downloader {
  public void start();
}
