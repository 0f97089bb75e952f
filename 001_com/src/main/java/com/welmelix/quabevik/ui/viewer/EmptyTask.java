/*
 * A task with nothing to play: start() runs a worker whose construct step marks the task done and
 * creates ActualTask, whose constructor at once reports completion to the listener. Only one
 * listener is kept, because adding replaces it and removing does nothing. Position, duration and
 * maximum are always 0, and all three fire methods call taskComplete.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.util.SwingWorker;

public class EmptyTask implements Task{

    private boolean done = false;
    private boolean canceled = false;
    private TaskListener listener;

    public EmptyTask( TaskListener listener ){
	this.listener = listener;
    }

    public void setPlayer( Player player ){}

    public Player getPlayer(){ return null; }

    public void start(){
	SwingWorker worker = new SwingWorker(){
		public Object construct(){
		    done = true;
		    canceled = false;
		    return new ActualTask();
		}
	    };
	worker.start();
    }

    public void reset(){}

    public long getMaximum(){ return 0; }

    public long getDuration(){ return 0; }

    public void setCurrent( long current ){}

    public long getCurrent(){ return 0; }

    public void release(){}

    public void stop(){ canceled = true; }

    public boolean isDone(){ return done; }

    /**
     * Reports running before start() because done begins false, and stays not running afterwards
     * even after stop().
     */
    public boolean isRunning(){ return !isDone(); }

    class ActualTask {
	ActualTask(){
	    done = true;
	    fireTaskComplete();
	}
    }

    /**
     * Replaces any earlier listener instead of adding to it.
     */
    public void addTaskListener( TaskListener listener ){ this.listener = listener; }

    public void removeTaskListener( TaskListener listener ){}

    public void fireTaskComplete(){
	listener.taskComplete();
    }

    public void fireTaskStarted(){
	listener.taskComplete();
    }

    public void fireTaskStopped(){
	listener.taskComplete();
    }

}
