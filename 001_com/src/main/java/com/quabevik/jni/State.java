/*
 * Abstract device state held as a raw byte buffer, from which subclasses decode revision,
 * counters, timeouts, clock times and a log. showFlag helps them build HTML flag text.
 */
package com.quabevik.jni;

import java.util.Date;

public abstract class State extends Block
{
	/**
	 * Throws so that every subclass must go through the buffer constructor.
	 */
	private State() { throw new IllegalArgumentException(); }

	protected State(byte[] buffer) 
	{
		// Stores the caller's array itself, so later changes to it show through.
		this.buffer = buffer;
	}

	public abstract int getSoftwareRev();
	public abstract boolean isTimeSynched();
	public abstract long getBlockCount();
	public abstract int getPrerecDuration();
	public abstract int getInactivityTimeout();
	public abstract void setInactivityTimeout(int timeout);
	public abstract long getNextFree();
	public abstract long getStateWriteCount();
	public abstract Date getRTC();
	public abstract Date getLastSync();

	public abstract String getLog();

	/**
	 * Wraps the name in bold dark-red font tags only when the flag is set; otherwise it is
	 * appended plain.
	 */
	protected void showFlag(StringBuffer sb, String name, boolean set)
	{
		if (set) sb.append("<font color=990000><b>");
		sb.append(name);
		if (set) sb.append("</b></font>");
	}

}
