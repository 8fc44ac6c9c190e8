/*
 * Unchecked wrapper around an InterruptedException that reuses its message and keeps it as the
 * cause.
 */
package com.syvitra.sdp.common;

public class RuntimeInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeInterruptedException(InterruptedException ex) {
        super(ex.getMessage(), ex);
    }

}
