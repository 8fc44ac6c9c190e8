package com.syvitra.sdp.common.crypto;

/**
 * Unchecked, so decoding failures pass through decrypt, which declares only EncryptionException.
 */
public class EncodingException extends RuntimeException {

	/**
	 * Message and cause come from the decoder failure.
	 */
	public EncodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
