package com.welmelix.quabevik.util;

import javax.swing.SwingUtilities;

/**
 * Performs GUI-related work on a dedicated thread: subclasses put the work in
 * construct(), which runs on the worker thread after start(); finished() then
 * runs on the event dispatching thread. get() waits for and answers the value
 * that construct() returned.
 */
public abstract class SwingWorker {

    private Object value;
    private boolean done = false;

    /**
     * Computes the value to be returned by get().
     */
    public abstract Object construct();

    /**
     * Called on the event dispatching thread after construct() has returned.
     */
    public void finished() {
    }

    /**
     * Starts the worker thread.
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                Object v = null;
                try {
                    v = construct();
                } finally {
                    setValue(v);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Answers the value created by construct(), waiting for it if need be;
     * null if the waiting thread is interrupted.
     */
    public synchronized Object get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }

    private synchronized void setValue(Object value) {
        this.value = value;
        done = true;
        notifyAll();
    }
}
