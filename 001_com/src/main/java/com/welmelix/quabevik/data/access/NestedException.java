/*
 * Checked exception holding its own message and an optional wrapped Throwable. Each
 * printStackTrace overload prints the wrapped trace after its own, under a "NestedException, Root
 * cause:" header.
 */
package com.welmelix.quabevik.data.access;

import com.welmelix.quabevik.Resources;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An Exception that can wrap another Exception and delegate methods as required.
 */

public class NestedException extends Exception {

    protected Throwable nested;
    /**
     * Used when no message is given.
     */
    protected String msg = "Unknown error";


    public NestedException() {
    }

    public NestedException(String msg) {
        this.msg = msg;
    }

    /**
     * Copies the wrapped message, so nested must be non-null; the cause is not passed to
     * Exception, so getCause stays null.
     */
    public NestedException(Throwable nested) {
        this.msg = nested.getMessage();
        this.nested = nested;
    }

    public NestedException(String msg, Throwable nested) {
        this.msg = msg;
        this.nested = nested;
    }

    public String getMessage() {
        return this.msg;
    }

    /**
     * The header goes through Resources.log, while both traces go to printStackTrace's default
     * stream.
     */
    public void printStackTrace() {
        super.printStackTrace();

        if (this.nested != null) {
            Resources.log("NestedException, Root cause:");
            this.nested.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);

        if (this.nested != null) {
            s.println("NestedException, Root cause:");
            this.nested.printStackTrace(s);
        }

    }

    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);

        if (this.nested != null) {
            s.println("NestedException, Root cause:");
            this.nested.printStackTrace(s);
        }
    }
}
