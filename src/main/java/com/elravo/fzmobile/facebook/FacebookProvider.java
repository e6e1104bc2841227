package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Signs the player in to Facebook for the Insight Center pages.
 */
public interface FacebookProvider {
	void authorize(Activity activity, String permissions[], FacebookCallback callback);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	String getAccessToken();
}
