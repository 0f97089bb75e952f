/*
 * Checked failure for reading stored data, carrying a message and an optional cause through
 * NestedException.
 */
package com.welmelix.quabevik.data.access;

public class AccessException extends NestedException {

    public AccessException() {
        super();
    }

    public AccessException(String msg) {
        super(msg);
    }

    public AccessException(Throwable nested) {
        super(nested);
    }

    public AccessException(String msg, Throwable nested) {
        super(msg, nested);
    }


}
