/*
 * Callback registered through Task.addTaskListener that is told through taskComplete when a task
 * finishes.
 */
package com.welmelix.quabevik.ui.viewer;

public interface TaskListener {
    public void taskComplete();
}
