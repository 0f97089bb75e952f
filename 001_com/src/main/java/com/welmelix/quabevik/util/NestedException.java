/*
 * Exception with its own message and an optional nested cause. getMessage returns the stored text.
 * Each printStackTrace overload prints this trace and then, if a cause is held, a Root cause
 * header and the cause's trace to the same destination.
 */
package com.welmelix.quabevik.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A general-purpose nested exception class.
 */
public class NestedException extends Exception {

    protected Throwable nested;
    protected String msg = "Unknown error";

    public NestedException() {
    }

    public NestedException(String msg) {
        this.msg = msg;
    }

    /**
     * Copies the cause's message, which may be null. The cause is not passed to Exception, so
     * getCause() stays null and only these overrides show it.
     */
    public NestedException(Throwable nested) {
        msg = nested.getMessage();
        this.nested = nested;
    }
    
    public NestedException(String msg, Throwable nested) {
        this.msg = msg;
        this.nested = nested;
    }

    @Override
	public String getMessage() {
        return msg;
    }

    @Override
	public void printStackTrace() {
        super.printStackTrace();
        if (nested != null) {
            System.err.println("NestedException, Root cause:");
            nested.printStackTrace();
        }
    }

    @Override
	public void printStackTrace(PrintStream stream) {
        super.printStackTrace(stream);
        if (nested != null) {
            stream.println("NestedException, Root cause:");
            nested.printStackTrace(stream);
        }
    }

    @Override
	public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        if (nested != null) {
            writer.println("NestedException, Root cause:");
            nested.printStackTrace(writer);
        }
    }

}
