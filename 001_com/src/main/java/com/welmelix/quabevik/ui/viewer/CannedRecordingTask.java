/*
 * Simulates playing a recording by playing a sound clip picked at random from the sounds resources
 * and moving a position counter forward on a background worker until it reaches the recording's
 * duration. start() gives a SwingWorker a construct step that resets the flags, loads the clip and
 * creates ActualTask, whose constructor runs the whole playback loop on the worker thread. stop()
 * sets the canceled flag, which the loop checks every 100 ms, and stops the clip. Listeners added
 * through addTaskListener are told by fireTaskComplete when the position reaches the duration
 * without a cancel.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.util.SwingWorker;

import java.applet.Applet;
import java.applet.AudioClip;
import java.util.ArrayList;
import java.util.List;

public class CannedRecordingTask implements Task{


	private long max = 60000;
	private long duration, current=0;
	/**
	 * canceled starts true so isRunning reports false until start() has run its construct step.
	 */
	private boolean done = false, canceled = true;
	private Recording recording;
	/**
	 * ceil(random*20) gives a clip number from 1 to 20, or 0 only if Math.random returns exactly
	 * 0.0.
	 */
	private String clipName = "sounds/"+(int)Math.ceil(Math.random()*20)+".wav";
	private AudioClip clip;
	private TaskListener listener;
	private List listeners = new ArrayList();


	public CannedRecordingTask( Recording recording, TaskListener listener ){
	    this.recording = recording;
	    this.duration = recording.getDuration();
	    this.max = 60000;
	    addTaskListener( listener );
	}

	/**
	 * does nothing
	 * @param player
	 */
	public void setPlayer( Player player ){}

	public Player getPlayer(){ return null; }

	public void start(){
	    SwingWorker worker = new SwingWorker(){
		    public Object construct(){
			// Rewinds only when the previous run ended at the duration, so a stopped task resumes
			// from where it was.
			if ( current == duration ){
			    current = 0;
			}
			done = false;
			canceled = false;
			clip = Applet.newAudioClip( Resources.getResource( clipName ) );
			return new ActualTask();
		    }
		};
	    worker.start();
	}

	public boolean isRunning(){ return ( !done && !canceled); }
	public String getClipName(){ return clipName; }
	public void setClipName( String clipName ){ this.clipName = clipName; }

	public void reset(){
	    current = 0;
	}

	public long getDuration(){ return duration; }
	public long getCurrent(){ return current; }
	public void setCurrent( long current ){ this.current = current; }

	public long getMaximum(){ return max; }

	public void stop(){
	    canceled = true;
	    if (clip != null ){
		clip.stop();
	    }
	}

	public boolean isDone(){ return done; }

	// plays the clip and advances the position in 100 ms steps until the duration is reached or the task is canceled
	class ActualTask {
	    ActualTask(){

		clip.play();

		while ( !canceled && !done ){
		    try {
			// The position moves in 100 ms steps, so from zero this replays the clip at 5000 ms
			// and again at 10100 ms (10100 % 5100 = 5000).
			if ( current%5100 == 5000 )
			    clip.play();
			Thread.sleep(100);
			current += 100;
			if ( current >= duration ){
			    done = true;
			    // Clamps the position so getCurrent never reports more than the duration.
			    current = duration;
			    if ( !canceled ) {
				fireTaskComplete();
			    }
			}
		    } catch ( InterruptedException e ){
			Resources.log("ActualTask interrupted");
		    }
		}
	    }
	}

	public void fireTaskComplete(){
	    // Holding the list lock during notification makes concurrent add or remove calls wait
	    // until every listener has been told.
	    synchronized( listeners ) {
		for( int i=0; i<listeners.size(); i++ ) {
		    TaskListener listener=(TaskListener)listeners.get(i);
		    listener.taskComplete();
		}
	    }
	}

	public void addTaskListener( TaskListener listener ){
	    synchronized( listeners ){ listeners.add( listener ); }
	}

	public void removeTaskListener( TaskListener listener ){
	    synchronized( listeners ){ listeners.remove( listener ); }
	}

	public String toString(){ return recording.toString(); }

	public void release(){}

}
