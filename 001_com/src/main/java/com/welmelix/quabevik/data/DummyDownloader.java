/*
 * Simulates a download on its own thread: it reports starting, waits in half-second steps, then
 * reports finished, and never calls downloadError or noQuabevik.
 */
package com.welmelix.quabevik.data;

import com.welmelix.quabevik.Resources;

public class DummyDownloader extends Thread implements Downloader {
  DownloadListener listener;
  
  boolean running = false;
  
  public DummyDownloader(DownloadListener listener) {
    this.listener = listener;
  }
  
  public void start() {
    running = true;
    Resources.log("Download starting");
    super.start();
  }

  public void run() {
    listener.downloadStarting();
    try {
      Thread.currentThread().sleep(500);
    } catch (InterruptedException e) {

    }
    int c = 0;
    while (running) {
      try {
        Thread.currentThread().sleep(500);
        // Ten steps of 10 reach 100, so the loop ends after about five seconds.
        c += 10;
        if (c >= 100) break;

      } catch (InterruptedException e) {

      }
    }
    listener.downloadFinished();
  }

}
