/*
 * Wraps the Facebook SDK client for login. authorize creates the client on first use, drops calls
 * that arrive within two seconds of the last accepted one, and starts the SDK login with a
 * listener that reports to the caller's callback. The hosting activity must pass its results to
 * onActivityResult so the SDK can finish the flow, and getAccessToken returns null until authorize
 * has created the client.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.elravo.fzmobile.Constants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider3 implements FacebookProvider {

	private volatile Facebook facebook;
	private final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Time of the last accepted authorize call, which ignored calls leave unchanged. After an
	 * acceptance at 1000 ms, a call at 2500 is dropped and one at 3100 goes through.
	 */
	private long lastConnectTime = 0;

	@Override
	public void authorize(final Activity activity, final String permissions[], final FacebookCallback callback) {
		if (facebook == null) {
			facebook = new Facebook(Constants.FACEBOOK_APP_ID);
		}

		// Ignore repeated authorization attempts within two seconds
		if (System.currentTimeMillis() - lastConnectTime < 2000) {
			// A dropped call never invokes the callback at all.
			return;
		}
		lastConnectTime = System.currentTimeMillis();

		// Only onComplete counts as success; SDK errors, dialog errors and cancellation all reach
		// callback.onError.
		Facebook.DialogListener dialogListener = new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				callback.onSuccess();

			}

			@Override
			public void onFacebookError(FacebookError e) {
				callback.onError();

			}

			@Override
			public void onError(DialogError e) {
				callback.onError();

			}

			@Override
			public void onCancel() {
				callback.onError();
			}
		};

		try {

			PackageManager pm = activity.getPackageManager();
			ActivityInfo ai;

			ai = pm.getActivityInfo(activity.getComponentName(), 0);

			if (ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {

				facebook.authorize(activity, permissions, -1, dialogListener);

			} else {
				facebook.authorize(activity, permissions, -1, dialogListener);
			}

		} catch (PackageManager.NameNotFoundException e) {
			logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
			// If the launch mode cannot be read, the overload without a request code is used
			// instead.
			facebook.authorize(activity, permissions, dialogListener);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public String getAccessToken() {
		return facebook == null ? null : facebook.getAccessToken();
	}

}
