/*
 * Converts byte arrays to lowercase hexadecimal text and back, two characters per byte. Encoding
 * uses each 4-bit half of a byte as an index into the digit table. Decoding looks up both
 * characters of each pair in a 256-entry table that is filled once when the class loads.
 */
package com.syvitra.sdp.common.crypto;

public class HexEncode {
	private static char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Holds -1 for any character that is not a hex digit, and 0 to 15 for digits and for both
	 * letter cases.
	 */
	private static byte[] codes = new byte[256];
	static {
		for (int i = 0; i < 256; i++)
			codes[i] = -1;
		for (int i = '0'; i <= '9'; ++i)
			codes[i] = (byte) (i - '0');
		for (int i = 'a'; i <= 'f'; ++i)
			codes[i] = (byte) (10 + i - 'a');
		for (int i = 'A'; i <= 'F'; ++i)
			codes[i] = (byte) (10 + i - 'A');
	}

	public static String encode(byte[] raw) {
		// A null array passes through as null rather than throwing.
		if (raw == null) {
			return null;
		}

		char[] encoded = new char[raw.length * 2];

		for (int i = 0, j = 0; i < raw.length; i++) {
			// The mask removes sign extension: byte 0xA5 (-91) shifted right by 4 gives -6, and
			// masking gives 10, so 'a'; the low half then gives '5'.
			encoded[j++] = hex[(raw[i] >> 4) & 0x0f];
			encoded[j++] = hex[raw[i] & 0x0f];
		}

		return new String(encoded);
	}

	public static byte[] decode(String hex) throws InvalidHexEncodingException {
		// Null or odd-length input is rejected before any pair is read, with a null message.
		if (hex == null || hex.length() % 2 != 0) {
			throw new InvalidHexEncodingException(null);
		}

		char[] encoded = hex.toCharArray();

		byte[] raw = new byte[encoded.length / 2];

		for (int i = 0, j = 0; j < raw.length; j++) {
			int upper = codes[(encoded[i++] & 0xff)];
			int lower = codes[(encoded[i++] & 0xff)];

			if (upper == -1 || lower == -1) {
				throw new InvalidHexEncodingException(hex);
			}
			// For "a5", 10 shifted left by 4 plus 5 is 165, stored as byte -91.
			raw[j] = (byte) (((upper << 4) + lower));
		}

		return raw;
	}
}
