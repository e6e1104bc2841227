package com.elravo.fzmobile.http;

/**
 * Outcome of one request: OK for a 2xx status, ERROR otherwise.
 */
public class HttpResponseData {
	public final HttpResultType result;
	public final int returnCode;

	public HttpResponseData(int returnCode) {
		this.returnCode = returnCode;
		this.result = returnCode >= 200 && returnCode < 300 ? HttpResultType.OK : HttpResultType.ERROR;
	}
}
