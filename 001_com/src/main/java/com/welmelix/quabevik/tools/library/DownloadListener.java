package com.welmelix.quabevik.tools.library;

/**
 * Used to notify listeners of download events.
 */
public interface DownloadListener {

    /**
     * Notifies that the format process has started.
     */
    public void formatStarted();

    /**
     * Notifies that the format process has completed.
     */
    public void formatComplete();

    /**
     * Notifies that the actual data download has started.
     */
    public void downloadStarted();

    /**
     * Notifies that the download has made progress.
     * @param percent The percent complete.
     */
    public void downloadProgress(int percent);

    /**
     * Notifies that the download has successfully completed.
     */
    public void downloadComplete();
}
