/*
 * Unchecked exception for a failed feed load, carrying a readError flag that is set by whoever
 * creates it.
 */
package com.syvitra.sdp.common.feed;

public class FeedLoadException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private boolean readError;
	public FeedLoadException(String message, Throwable cause, boolean readError) {
		super(message, cause);
		this.readError = readError;
	}
	
	public boolean isReadError() {
		return readError;
	}
	
}
