/*
 * An immutable name/value pair for a query string, serializable so an RpcRequest holding it can be
 * kept on disk.
 */
package com.elravo.fzmobile.http;

import java.io.Serializable;

public class HttpRequestParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	public HttpRequestParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
