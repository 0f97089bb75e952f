/*
 * Contract for a task that runs against a Player: it can be started, stopped, reset and released,
 * reports its duration and its current and maximum positions, and tells registered TaskListener
 * objects when it completes.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.data.access.Player;

public interface Task {
    public void setPlayer(Player player);

    public Player getPlayer();

    public void start();

    public void reset();

    public long getDuration();

    public long getCurrent();

    public void setCurrent(long current);

    public long getMaximum();

    public void stop();

    public boolean isDone();

    public boolean isRunning();

    public void addTaskListener(TaskListener l);

    public void removeTaskListener(TaskListener l);

    public void fireTaskComplete();

    public void release();
}
