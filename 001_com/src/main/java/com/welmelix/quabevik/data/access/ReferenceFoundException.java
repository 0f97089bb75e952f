package com.welmelix.quabevik.data.access;

/**
 * Thrown when an Entity cannot be deleted because it is referenced elsewhere.
 */

public class ReferenceFoundException extends UpdateException {


    /**
     * Code that catches UpdateException also catches this.
     */
    public ReferenceFoundException() {
        super();
    }

    public ReferenceFoundException(String msg) {
        super(msg);
    }


}
