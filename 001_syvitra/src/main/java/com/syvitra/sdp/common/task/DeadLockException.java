/*
 * Unchecked exception that carries only a message.
 */
package com.syvitra.sdp.common.task;

public class DeadLockException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DeadLockException(String message) {
        super(message);
    }
}
