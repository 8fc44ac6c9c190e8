/*
 * Unchecked exception for keystore loading and lookup failures, with an optional cause.
 */
package com.syvitra.sdp.common.crypto;

public class KeyLoaderException extends RuntimeException {

	public KeyLoaderException(String message) {
		super(message);
	}

	public KeyLoaderException(String message, Throwable cause) {
		super(message, cause);
	}

}
