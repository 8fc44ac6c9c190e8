/*
 * Defines an unchecked exception asking a workflow to restart, optionally from a named step and
 * after a delay. Every constructor delegates to the four-argument one, which is the only way to
 * set fromStep; the others leave it null, and the shorter forms default the delay to 0.
 */
package com.syvitra.common.workflow.exception;

public class RestartFromStepException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String fromStep;
	
	private long delay = 0l;
	
	public RestartFromStepException(String message) {
		this(0l, null, message, null);
	}
	
	public RestartFromStepException(long delay,String message) {
		this(delay, null, message, null);
	}
	
	public RestartFromStepException(String message, Throwable cause) {
		this(0l, null, message, cause);
	}
	
	public RestartFromStepException(long delay, String message, Throwable cause) {
		this(delay, null, message, cause);
	}
	public RestartFromStepException(long delay, String fromStep, String message, Throwable cause) {
		 super(message, cause);
		 this.fromStep = fromStep;
		 this.delay = delay;
	}
	
	public String getFromStep() {
		return fromStep;
	}
	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}
}
