/*
 * Unchecked exception that always keeps a cause along with its message.
 */
package com.syvitra.sdp.common.rest;

public class RestInvocationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RestInvocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
