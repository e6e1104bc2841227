package com.elravo.fzmobile.http;

/**
 * Per-request options; the connect and read timeout, in milliseconds.
 */
public class HttpRequestConfig {
	private static final int DEFAULT_TIMEOUT_MS = 30000;

	public int getTimeout() {
		return DEFAULT_TIMEOUT_MS;
	}
}
