/*
 * Turns a bean or map into query parameters and builds an HTTP request from them.
 * setParametersFromBean feeds name/value pairs into addParam. toHttpRequestBase then appends the
 * collected params to baseUrl plus the resolved URI, copies the headers onto the request and lets
 * a subclass pick the HTTP method through newRequest. Parameters must be set before
 * toHttpRequestBase is called.
 */
package com.syvitra.sdp.common.rest;

import java.beans.PropertyDescriptor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

public abstract class AbstractParamBasedRequest<T extends RestRequest<T>>
		extends RestRequest<T> {

	/**
	 * Used only as the request type label in toString.
	 */
	private String methodName;

	public AbstractParamBasedRequest(String methodName, String uri) {
		super(uri);
		this.methodName = methodName;
	}

	public void setParametersFromBean(Object bean) {
		if (bean == null) {
			return;
		}
		if (bean instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) bean;
			for (String name : map.keySet()) {
				addParam(name, map.get(name));
			}
		} else {
			PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(bean
					.getClass());
			for (PropertyDescriptor prop : properties) {
				if (prop.getReadMethod() != null) {
					try {
						// Skips getters declared by java.* classes, such as getClass, and
						// properties that read as null. Others are sent through string
						// concatenation, so an Integer 5 becomes "5".
						if (!(prop.getReadMethod().getDeclaringClass().getName()
								.startsWith("java") || PropertyUtils.getProperty(
								bean, prop.getName()) == null)) {
							addParam(prop.getName(),
									"" + PropertyUtils.getProperty(bean, prop.getName()));
						}
					} catch (Exception ex) {
						throw new IllegalStateException(
								"An error occurred while fetching property - " + prop.getName(), ex);
					}
				}
			}
		}
	}

	@Override
	public HttpRequestBase toHttpRequestBase(String baseUrl)
			throws URISyntaxException {
		// The two parts are joined by plain concatenation, so the separating slash must come from
		// baseUrl or the resolved URI.
		URIBuilder uriBuilder = new URIBuilder(baseUrl + getResolvedUri());

		for (String paramName : params.keySet()) {
			uriBuilder.addParameter(paramName, params.get(paramName));
		}

		HttpRequestBase request = newRequest(uriBuilder.build());

		if (!headers.isEmpty()) {
			for (String headerName : headers.keySet()) {
				request.addHeader(headerName, headers.get(headerName));
			}
		}

		return request;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append("[");
		builder.append("\n\tRequest Type: " + methodName);
		builder.append("\n\t").append("Resolved URI: ")
				.append(super.getResolvedUri());
		builder.append("\n\t").append("Params: ").append(this.params);
		builder.append("\n\t").append("Headers: ").append(this.headers);
		builder.append("\n]");
		return builder.toString();
	}

	/**
	 * Receives the full URI, with the query string already included.
	 */
	protected abstract HttpRequestBase newRequest(URI uri);
}
