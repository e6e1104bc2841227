/*
 * A checked exception that carries only a message, with no cause.
 */
package com.elravo.fzmobile.exceptions;

public class FzNotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	public FzNotReadyException(String message) {
		super(message);
	}
}
