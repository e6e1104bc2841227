/*
 * Builds each GET from a base URL plus URL-encoded parameters in list order, runs it on a fresh
 * client that shares the current cookie store, and reduces the answer to its status code. The
 * single shared instance holds that store. setCookieStore swaps it for every later request, so a
 * store set before login keeps receiving the session cookie.
 */
package com.elravo.fzmobile.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends GET requests with the cookie store the service set, so a login's session cookie goes with
 * every later request. Transport errors throw IOException.
 */
public class HttpManager {
	private static final HttpManager instance = new HttpManager();

	private volatile CookieStore cookieStore = new BasicCookieStore();

	public static HttpManager getInstance() {
		return instance;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params) throws IOException {
		return executeHttpGet(url, params, new HttpRequestConfig());
	}

	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig config)
			throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (HttpRequestParam param : params) {
			pairs.add(new BasicNameValuePair(param.getName(), param.getValue()));
		}
		String query = URLEncodedUtils.format(pairs, "UTF-8");
		// With no parameters the URL is sent as given; the pairs a=1 and b="x y" give
		// url?a=1&b=x+y.
		HttpGet get = new HttpGet(query.length() == 0 ? url : url + "?" + query);
		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cookieStore);
		// The same value bounds connecting and waiting for data; HttpRequestConfig gives 30000 ms.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), config.getTimeout());
		HttpConnectionParams.setSoTimeout(client.getParams(), config.getTimeout());
		try {
			HttpResponse response = client.execute(get);
			// The body is read and dropped so the connection can be released; only the status is
			// kept.
			EntityUtils.consume(response.getEntity());
			return new HttpResponseData(response.getStatusLine().getStatusCode());
		} finally {
			// Each call builds and shuts down its own connection manager, so no connection
			// outlives a request.
			client.getConnectionManager().shutdown();
		}
	}
}
