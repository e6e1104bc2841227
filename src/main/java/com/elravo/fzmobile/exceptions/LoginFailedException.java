/*
 * A checked exception holding only a message; no cause is attached.
 */
package com.elravo.fzmobile.exceptions;

public class LoginFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoginFailedException(String message) {
		super(message);
	}
}
