/*
 * An unchecked error from the buffered pipeline that records whether the read side failed; load
 * copies this flag into FeedLoadException.
 */
package com.syvitra.sdp.common.feed;

/**
 * Buffer exception class
 *
 */
public class BufferedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private boolean readError;
    
    public BufferedException(String message, Throwable cause, boolean readError) {
        super(message, cause);
        this.readError = readError;
    }
    
    public boolean isReadError() {
        return this.readError;
    }
    
}
