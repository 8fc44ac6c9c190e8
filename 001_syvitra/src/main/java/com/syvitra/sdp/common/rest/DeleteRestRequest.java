/*
 * Sends a DELETE request. Params set on it travel in the query string, because newRequest receives
 * the already built URI.
 */
package com.syvitra.sdp.common.rest;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteRestRequest extends
		AbstractParamBasedRequest<DeleteRestRequest> {

	public DeleteRestRequest(String uri) {
		super("DELETE", uri);
	}

	@Override
	protected HttpRequestBase newRequest(URI uri) {
		return new HttpDelete(uri);
	}

}
