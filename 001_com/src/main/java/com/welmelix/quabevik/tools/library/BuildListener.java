/*
 * Callback for the start of a build, its percentage progress and its completion.
 */
package com.welmelix.quabevik.tools.library;

public interface BuildListener
{
	public void buildStarted();
	
	public void buildProgress(int percentdone);
	
	public void buildComplete();
}
