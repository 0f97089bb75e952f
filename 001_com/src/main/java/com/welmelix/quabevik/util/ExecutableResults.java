/*
 * Holds a process's exit code and its standard output and error text. IOUtil.execute fills output
 * and errput from two reader threads, then sets the return code after waitFor; when interrupted it
 * builds (-1, "", message).
 */
package com.welmelix.quabevik.util;

/**
 * Stores the results of a IOUtil.execute(String) method.
 * 
 */
public class ExecutableResults {

	protected int returnCode;
	
	protected String output;
	
	protected String errput;

	public ExecutableResults() {
	}

	public ExecutableResults(int returnCode, String output, String errput) {
		this.returnCode = returnCode;
		this.output = output;
		this.errput = errput;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getErrput() {
		return errput;
	}

	public void setErrput(String errput) {
		this.errput = errput;
	}

	public String toString() {
		return "ret="+returnCode+"\n"+"output="+output+"\n"+"errput="+errput;
	}
}
