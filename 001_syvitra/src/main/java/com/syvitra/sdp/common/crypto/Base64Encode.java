package com.syvitra.sdp.common.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text form of the ciphertext written and read by JceEncryptionUtil.
 */
public class Base64Encode {

	/**
	 * Standard alphabet with padding and no line breaks.
	 */
	public static char[] encode(byte[] raw) {
		return Base64.getEncoder().encodeToString(raw).toCharArray();
	}

	public static byte[] decode(char[] encoded) throws EncodingException {
		try {
			// Non-ASCII characters become '?', which the decoder rejects like other malformed
			// input.
			return Base64.getDecoder().decode(new String(encoded).getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			throw new EncodingException(e.getMessage(), e);
		}
	}
}
