/*
 * Callbacks for a download's start and end, and for errors coded READ_ERROR or WRITE_ERROR.
 */
package com.quabevik.jni;

/**
 * Listener for download progress events.
 */
public interface DownloadListener {

  public final static int READ_ERROR  = 1;
  public final static int WRITE_ERROR = 2;
  
  void downloadStarting();

  void downloadFinished();

  void downloadError(int errorCode);

}
