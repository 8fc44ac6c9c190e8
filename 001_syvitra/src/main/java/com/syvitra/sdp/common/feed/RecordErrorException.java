/*
 * Unchecked exception carrying a RecordError; when built without one, it counts as an ignored
 * error.
 */
package com.syvitra.sdp.common.feed;

public class RecordErrorException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	private RecordError error;
	
	public RecordErrorException() {
		
	}
	
	public RecordErrorException(RecordError error) {
		this.error = error;
	}
	
	public RecordError getError() {
		return error;
	}
	
	/**
	 * True exactly when no RecordError is held, including when null was passed to the constructor.
	 */
	public boolean isIgnoredError() {
		return (this.error == null);
	}
	
}
