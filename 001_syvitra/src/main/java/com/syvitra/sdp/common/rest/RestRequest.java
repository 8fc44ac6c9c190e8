package com.syvitra.sdp.common.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base of the REST requests: the URI with its params and headers, turned into an HTTP request
 * against a base URL by the subclass.
 */
public abstract class RestRequest<T extends RestRequest<T>> {

	private String uri;

	/**
	 * Insertion order is kept; adding a name again replaces its earlier value.
	 */
	protected Map<String, String> params = new LinkedHashMap<>();

	protected Map<String, String> headers = new LinkedHashMap<>();

	public RestRequest(String uri) {
		this.uri = uri;
	}

	@SuppressWarnings("unchecked")
	public T addParam(String name, String value) {
		params.put(name, value);
		// Returns the subclass type so calls can be chained.
		return (T) this;
	}

	public String getResolvedUri() {
		return uri;
	}

	public abstract HttpRequestBase toHttpRequestBase(String baseUrl) throws Exception;
}
