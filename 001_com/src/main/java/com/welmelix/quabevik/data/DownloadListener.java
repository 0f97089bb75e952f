/*
 * Callbacks for a download: start, error with details, finish, and noQuabevik.
 */
package com.welmelix.quabevik.data;

public interface DownloadListener {
  public void downloadStarting();
  public void downloadError(String details);
  public void downloadFinished();
  public void noQuabevik();
}
