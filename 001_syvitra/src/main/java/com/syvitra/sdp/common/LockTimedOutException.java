/*
 * Unchecked exception type that declares only a serial version id.
 */
package com.syvitra.sdp.common;

public class LockTimedOutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
