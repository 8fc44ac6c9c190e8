/*
 * Pairs a value with an int status code. Both are set once by the constructor and have no setters.
 */
package com.syvitra.sdp.common.rest;

public class RestResult<T> {
	private T value;
	private int statusCode;

	public RestResult(T value, int statusCode) {
		this.value = value;
		this.statusCode = statusCode;
	}

	public T getValue() {
		return value;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
