/*
 * Plain mutable holder for one recording-control entry as RB2State decodes it: format and gain
 * values plus six flags kept as ints, 1 for set and 0 for clear.
 */
package com.quabevik.jni;

public class RecCtrl {
	/**
	 * Byte positions within a 3-byte entry, matching the gain at offset+1 and the flag byte at
	 * offset+2 that RB2State uses; the format byte is at 0.
	 */
	public static final int GAIN_OFFSET = 1;
	public static final int FLAGS_OFFSET = 2;

	private short format;
	/**
	 * Gain as the app sees it; for the song entry, RB2State adds 20 on read and subtracts 20 on
	 * write.
	 */
	private short gain;
	/**
	 * RB2State sets a flag bit only when the value is exactly 1.
	 */
	private int enabled;
	private int agc;
	private int manualgain; 	
	private int micbias; 	
	private int monitor; 	
	private int wind; 
	
	
	public RecCtrl(short format, short gain, int enabled, int agc,
			int manualgain, int micbias, int monitor, int wind) {
		super();
		this.format = format;
		this.gain = gain;
		this.enabled = enabled;
		this.agc = agc;
		this.manualgain = manualgain;
		this.micbias = micbias;
		this.monitor = monitor;
		this.wind = wind;
	}
	
	public short getFormat() {
		return format;
	}
	public void setFormat(short format) {
		this.format = format;
	}
	public short getGain() {
		return gain;
	}
	public void setGain(short gain) {
		this.gain = gain;
	}
	public int getEnabled() {
		return enabled;
	}
	public void setEnabled(int enabled) {               
		this.enabled = enabled;
	}
	public int getAgc() {
		return agc;
	}
	public void setAgc(int agc) {
		this.agc = agc;
	}
	public int getManualgain() {
		return manualgain;
	}
	public void setManualgain(int manualgain) {
		this.manualgain = manualgain;
	}
	public int getMicbias() {
		return micbias;
	}
	public void setMicbias(int micbias) {
		this.micbias = micbias;
	}
	public int getMonitor() {
		return monitor;
	}
	public void setMonitor(int monitor)  {
		this.monitor = monitor;
	}
	public int getWind() {
		return wind;
	}
	public void setWind(int wind) {
		this.wind = wind;
	} 
	
}
