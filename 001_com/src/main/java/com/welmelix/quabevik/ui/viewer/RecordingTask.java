/*
 * Tracks playback of one recording through a Player: the position, the duration, done and canceled
 * flags, and task listeners. The owner sets a Player, then start plays from the stored position. A
 * polling caller reads getCurrent, which refreshes the position from the player, and isDone, which
 * treats the task as finished within 20 ms of the player's duration and schedules taskComplete for
 * the listeners. max is a display scale for sizing a progress bar.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.Player;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.util.AwtUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a recording in the background.
 *
 */
public class RecordingTask implements Task {

    /**
     * Thresholds in milliseconds: 10 s, 2 min and 10 min.
     */
    private static final long SHORT_THRESHOLD = 10 * 1000;
    private static final long LONG_THRESHOLD = 2 * 60 * 1000;
    private static final long VLONG_THRESHOLD = 10 * 60 * 1000;

    private long max = VLONG_THRESHOLD;
    private long playerDuration;
    private long recordingDuration;
    private long current;
    private boolean done;
    private boolean canceled;
    private Recording recording;
    private Player player;
    private List listeners;

    public RecordingTask(Recording recording, TaskListener listener){
        playerDuration = 0;
        recordingDuration = 0;
        current = 0;
        done = false;
        canceled = false;
        listeners = new ArrayList();

        this.recording = recording;
        recordingDuration = recording.getDuration();
        double firstPart = Math.min(1, (1.0 * recordingDuration) / (1.0 * SHORT_THRESHOLD));
        // Example: 70 000 ms gives secondPart 0.5 and lastPart 0, so max = 40 000 + 120 000 = 160
        // 000. A 20-minute recording gives 730 000, which exceeds VLONG_THRESHOLD, so max becomes
        // the duration itself.
        double secondPart = Math.max(0, Math.min(1, (1.0 * (recordingDuration - SHORT_THRESHOLD)) / (1.0 * LONG_THRESHOLD)));
        double lastPart = Math.max(0, Math.min(1, (1.0 * (recordingDuration - (SHORT_THRESHOLD + LONG_THRESHOLD))) / (1.0 * VLONG_THRESHOLD)));
        max = (int) Math.round((4 * SHORT_THRESHOLD) + (2 * secondPart * LONG_THRESHOLD) + (.75 * lastPart * VLONG_THRESHOLD));
        if(max > VLONG_THRESHOLD){
            max = recordingDuration;
        }
        addTaskListener(listener);
    }

    public void release(){
        stop();
        player = null;
        recording = null;
        listeners.clear();
        listeners = null;
    }

    public Player getPlayer(){
        return player;
    }

    public void setPlayer(Player player){
        this.player = player;
        if(player != null){
            playerDuration = player.getDuration();
            // If the stored position is already at the end, the task rewinds so that the next
            // start plays from the beginning.
            if(_isDone(false)){ //false -> don't fire event
                reset();
            }
            if(playerDuration != recordingDuration){
                Resources.log("recording.getDuration()=" + recordingDuration + " player.getDuration()=" + playerDuration);
            }
        }
    }

    public void start(){
        if(player != null){
            // Plays from the stored position, which setCurrent or reset may have moved.
            player.play(current);
            canceled = false;
            done = false;
        }
    }

    public boolean isRunning(){
        return (!done && !canceled);
    }

    public void reset(){
        setCurrent(0);
    }

    public long getCurrent(){
        if(player != null){
            // Refreshes the stored position, which isDone compares, so done is noticed only after
            // a call here has read the end position; without a player it returns -1.
            current = player.getPosition();
            return current;
        }
        return -1;
    }

    public void setCurrent(long current){
        this.current = current;
        // Seeks at once only while playing; otherwise the value waits for the next start.
        if(player != null && player.isPlaying()){
            player.play(current);
        }
    }

    public long getDuration(){
        return recordingDuration;
    }

    public long getMaximum(){
        return max;
    }

    public void stop(){
        if(player != null){
            player.stop();
        }
        canceled = true;
    }

    public boolean isDone(){
        return _isDone(true);
    }

    protected boolean _isDone(boolean fire){
        // Before any player is set, playerDuration is 0, so any position of -20 or more counts as
        // done.
        if(prettyMuchDone()){
            done = true;
            canceled = false;
            current = recordingDuration;
            if(fire){
                // The method is passed by name as a string, so renaming fireTaskComplete means
                // changing this string too.
                AwtUtil.invokeLater(this, "fireTaskComplete");
            }
            return true;
        }
        return false;
    }

    protected boolean prettyMuchDone(){
        return current >= playerDuration - 20;
    }

    public void fireTaskComplete(){
        synchronized(listeners){
            for(int i = 0; i < listeners.size(); i++){
                TaskListener listener = (TaskListener) listeners.get(i);
                listener.taskComplete();
            }
        }
    }

    public void addTaskListener(TaskListener listener){
        synchronized(listeners){
            listeners.add(listener);
        }
    }

    public void removeTaskListener(TaskListener listener){
        synchronized(listeners){
            listeners.remove(listener);
        }
    }

    public String toString(){
        return recording.toString();
    }
}
