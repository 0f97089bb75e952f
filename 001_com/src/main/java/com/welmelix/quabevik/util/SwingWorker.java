package com.welmelix.quabevik.util;

/**
 * Performs GUI-related work on a dedicated thread: subclasses put the work in
 * construct(), which runs on the worker thread after start().
 */
public abstract class SwingWorker {

    /**
     * Does the work.
     */
    public abstract Object construct();

    /**
     * Starts the worker thread.
     */
    public void start() {
        // Each start() runs construct() on a new thread. Its result is discarded.
        new Thread(new Runnable() {
            public void run() {
                construct();
            }
        }).start();
    }
}
