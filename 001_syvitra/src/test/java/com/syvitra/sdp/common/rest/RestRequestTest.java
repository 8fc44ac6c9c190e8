/*
 * Checks that GET and DELETE requests resolve their path against a base URL and take their query
 * parameters either from a bean's getters or from a map, in a fixed order.
 */
package com.syvitra.sdp.common.rest;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.testng.annotations.Test;

import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class RestRequestTest {

	public static class Query {
		private String name = "a b";
		private int page = 2;
		/**
		 * Its getter returns null, and the expected queries leave it out.
		 */
		private String unset;

		public String getName() { return name; }
		public int getPage() { return page; }
		public String getUnset() { return unset; }
	}

	private static void check(HttpRequestBase request, String method, String query) {
		assertEquals(request.getMethod(), method);
		assertEquals(request.getURI().getPath(), "/api/users");
		// Compares the raw query, so the expected strings show the encoding: a space becomes +.
		assertEquals(request.getURI().getRawQuery(), query);
	}

	public void requestsCarryParamsFromBeanOrMap() throws Exception {
		GetRestRequest get = new GetRestRequest("/users");
		get.setParametersFromBean(new Query());
		// The base URL's path /api is kept and the resource path /users is appended to it.
		HttpRequestBase request = get.toHttpRequestBase("http://localhost/api");
		assertTrue(request instanceof HttpGet);
		check(request, "GET", "name=a+b&page=2");

		// LinkedHashMap keeps insertion order, so the query order, id then force, is fixed.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("id", "7");
		map.put("force", "true");
		DeleteRestRequest delete = new DeleteRestRequest("/users");
		delete.setParametersFromBean(map);
		request = delete.toHttpRequestBase("http://localhost/api");
		assertTrue(request instanceof HttpDelete);
		check(request, "DELETE", "id=7&force=true");

		DeleteRestRequest fromBean = new DeleteRestRequest("/users").addParam("x", "1");
		fromBean.setParametersFromBean(new Query());
		// The parameter added by addParam stays first, and the bean's parameters follow it.
		check(fromBean.toHttpRequestBase("http://localhost/api"), "DELETE", "x=1&name=a+b&page=2");

		GetRestRequest fromMap = new GetRestRequest("/users");
		fromMap.setParametersFromBean(map);
		check(fromMap.toHttpRequestBase("http://localhost/api"), "GET", "id=7&force=true");
	}
}
