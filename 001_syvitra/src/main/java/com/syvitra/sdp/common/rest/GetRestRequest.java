/*
 * Sends a GET request. Params set on it are carried in the query string of the URI that newRequest
 * receives.
 */
package com.syvitra.sdp.common.rest;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetRestRequest extends AbstractParamBasedRequest<GetRestRequest> {

	public GetRestRequest(String uri) {
		super("GET", uri);
	}

	@Override
	protected HttpRequestBase newRequest(URI uri) {
		return new HttpGet(uri);
	}
}
