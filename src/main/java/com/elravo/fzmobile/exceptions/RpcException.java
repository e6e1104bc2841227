/*
 * A checked exception with just a message and no cause.
 */
package com.elravo.fzmobile.exceptions;

public class RpcException extends Exception {
	private static final long serialVersionUID = 1L;

	public RpcException(String message) {
		super(message);
	}
}
