/*
 * Callbacks a download uses to report its size and progress in whole megabytes, completion,
 * cancellation, error messages and the noQuabevik case.
 */
package com.welmelix.quabevik.data;

public interface WebDownloadListener {
    public void downloadProgress(int mbdownloaded);
    public void downloadStarted(int standardsize);
    public void downloadFinished();
    public void downloadCancelled();
    public void downloadError(String errmsg);
    public void noQuabevik();
}
