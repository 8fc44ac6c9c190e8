/*
 * Checked exception whose message is the rejected hex text, or null.
 */
package com.syvitra.sdp.common.crypto;

public class InvalidHexEncodingException extends Exception
{
	public InvalidHexEncodingException(String text)
	{
		super(text);
	}
}
