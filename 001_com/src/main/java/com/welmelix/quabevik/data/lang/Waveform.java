/*
 * Declares read access to a waveform's amplitude bytes, per-frame amplitude, frame count and
 * duration.
 */
package com.welmelix.quabevik.data.lang;

public interface Waveform
{
    public final static String INITIALIZED = "INITIALIZED";
    
    public byte[] getAmplitudes();
    
    public int getAmplitude(int frame);
    
    public int getFrames();
    
    public long getDuration();
}
