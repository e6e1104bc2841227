// Stand-in for the Facebook Android SDK's Facebook class: signs in through an activity result, like
// single sign-on, and answers requests in process with ids it makes.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	// Action of the intent that starts the sign-in screen; its extra "permissions" holds what was asked.
	private static final String LOGIN_ACTION = "com.facebook.stub.LOGIN";
	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	private static final String TAG = "Facebook";
	private static final AtomicLong nextId = new AtomicLong(100000);

	private final String mAppId;
	private volatile String mAccessToken = null;
	private volatile long mAccessExpires = 0;
	private DialogListener mAuthListener = null;
	private int mAuthActivityCode;
	private final Set<String> mPhotoIds = new HashSet<String>();

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, DEFAULT_AUTH_ACTIVITY_CODE, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		Log.d(TAG, "authorize app " + mAppId + " code " + activityCode);
		mAuthListener = listener;
		mAuthActivityCode = activityCode;
		// This starts an activity with this stub's own action instead of the SDK's single sign-on
		// or login dialog, so a test must hand the result back itself.
		activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("permissions", permissions), activityCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (mAuthListener == null || requestCode != mAuthActivityCode) {
			return;
		}
		DialogListener listener = mAuthListener;
		mAuthListener = null;
		if (resultCode == Activity.RESULT_OK) {
			// The token is random and the result intent is ignored here, whereas the SDK reads the
			// token and expiry from that intent.
			mAccessToken = "token-" + UUID.randomUUID();
			mAccessExpires = System.currentTimeMillis() + 3600 * 1000L;
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			values.putString("expires_in", "3600");
			Log.d(TAG, "authorized");
			listener.onComplete(values);
		} else {
			String error = data == null ? null : data.getStringExtra("error");
			Log.d(TAG, "not authorized: " + (error == null ? "cancelled" : error));
			if (error != null) {
				listener.onError(new DialogError(error));
			} else {
				listener.onCancel();
			}
		}
	}

	/**
	 * Answers in process with made-up ids instead of calling the Graph API as the SDK does.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		Log.d(TAG, "request " + httpMethod + " " + graphPath + " " + params);
		if (!isSessionValid()) {
			throw new FacebookError("OAuthException: no active access token");
		}
		String method = params == null ? null : params.getString("method");
		boolean post = "POST".equals(httpMethod);
		if (graphPath == null && "photos.upload".equals(method)) {
			if (params.getByteArray("picture") == null) {
				throw new FacebookError("photos.upload: no picture");
			}
			String id = String.valueOf(nextId.incrementAndGet());
			synchronized (mPhotoIds) {
				mPhotoIds.add(id);
			}
			return "{\"object_id\":\"" + id + "\"}";
		}
		if (graphPath != null && post) {
			if (graphPath.equals("me/feed")) {
				return "{\"id\":\"" + nextId.incrementAndGet() + "\"}";
			}
			int colon = graphPath.indexOf(':');
			if (graphPath.startsWith("me/") && colon > 3 && colon < graphPath.length() - 1 && graphPath.indexOf('/', 3) < 0) {
				return "{\"id\":\"" + nextId.incrementAndGet() + "\"}";
			}
			if (graphPath.endsWith("/tags")) {
				synchronized (mPhotoIds) {
					if (mPhotoIds.contains(graphPath.substring(0, graphPath.length() - 5))) {
						return "true";
					}
				}
			}
		}
		throw new FacebookError("Unknown path: " + (graphPath == null ? "method " + method : graphPath));
	}
}
