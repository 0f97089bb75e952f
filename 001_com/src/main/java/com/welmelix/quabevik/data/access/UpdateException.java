/*
 * Checked failure for writes through the Transactor, carrying a message and optional cause through
 * NestedException; ReferenceFoundException extends it.
 */
package com.welmelix.quabevik.data.access;

public class UpdateException extends NestedException {

    public UpdateException() {
        super();
    }

    public UpdateException(String msg) {
        super(msg);
    }

    public UpdateException(Throwable nested) {
        super(nested);
    }

    public UpdateException(String msg, Throwable nested) {
        super(msg, nested);
    }


}
