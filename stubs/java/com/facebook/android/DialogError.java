// Stand-in for the Facebook Android SDK's DialogError: a sign-in screen error handed to Facebook.DialogListener.onError.
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
