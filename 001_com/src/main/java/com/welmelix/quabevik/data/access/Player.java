/*
 * Playback control for a recording's audio: play from a millisecond offset, stop, query state and
 * position, and get the waveform now or by callback.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.data.lang.Waveform;

import java.awt.event.ActionListener;

public interface Player {

    public void play (long startOffsetMs);

    public void stop ();

    public boolean isPlaying();

    public Waveform getWaveform();
    public void getWaveformLater (ActionListener ap);

    public long getDuration();
    public long getPosition();

}
