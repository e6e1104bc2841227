package com.elravo.fzmobile.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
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
		HttpGet get = new HttpGet(query.length() == 0 ? url : url + "?" + query);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(config.getTimeout())
				.setSocketTimeout(config.getTimeout()).build();
		CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore)
				.setDefaultRequestConfig(requestConfig).build();
		try {
			CloseableHttpResponse response = client.execute(get);
			try {
				EntityUtils.consume(response.getEntity());
				return new HttpResponseData(response.getStatusLine().getStatusCode());
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
