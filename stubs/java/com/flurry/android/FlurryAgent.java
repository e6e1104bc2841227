// Stand-in for Flurry's FlurryAgent: keeps whether a session is open and with which key, and logs
// (android.util.Log) what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String sSessionKey = null;

	public static synchronized void onStartSession(Context context, String apiKey) {
		sSessionKey = apiKey;
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		Log.i(TAG, sSessionKey == null ? "onEndSession: no session open" : "onEndSession " + sSessionKey);
		sSessionKey = null;
	}

	public static synchronized void logEvent(String eventId) {
		if (sSessionKey == null) {
			Log.w(TAG, "logEvent " + eventId + " dropped: not in session");
		} else {
			Log.i(TAG, "logEvent " + eventId);
		}
	}
}
