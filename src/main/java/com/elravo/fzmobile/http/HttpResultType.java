/*
 * HttpResponseData picks OK for a 2xx status and ERROR otherwise.
 */
package com.elravo.fzmobile.http;

public enum HttpResultType {
	OK, ERROR
}
