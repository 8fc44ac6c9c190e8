package com.syvitra.sdp.common.crypto;

/**
 * Unchecked; thrown when a key pair cannot be generated.
 */
public class KeyGenerationException extends RuntimeException {

	/**
	 * The cause holds the checked failure, such as a missing algorithm.
	 */
	public KeyGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
