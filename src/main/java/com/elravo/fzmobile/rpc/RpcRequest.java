package com.elravo.fzmobile.rpc;

import com.elravo.fzmobile.http.HttpRequestParam;

import java.io.Serializable;
import java.util.List;

/**
 * One call of the server's RPC page: a method name and its parameters. Kept on disk until sent.
 */
public class RpcRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String method;
	private final List<HttpRequestParam> params;

	public RpcRequest(String method, List<HttpRequestParam> params) {
		this.method = method;
		this.params = params;
	}

	public String getMethod() {
		return method;
	}

	public List<HttpRequestParam> getParams() {
		return params;
	}
}
