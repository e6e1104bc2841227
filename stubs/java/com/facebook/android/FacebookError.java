// Stand-in for the Facebook Android SDK's FacebookError: an error answer to a request or a sign-in.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
