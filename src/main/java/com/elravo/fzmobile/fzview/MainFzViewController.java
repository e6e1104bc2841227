package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.facebook.FacebookProvider3;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the main web view: a page of the host is loaded under the loading overlay and shown once
 * it has finished. Its page can sign the player in to Facebook.
 */
class MainFzViewController extends BaseFzViewController implements JSWebViewListener {
	public static final String COMMAND_FACEBOOK_LOGIN = "facebookLogin";
	private static final String COME_FROM_PARAM = "comeFrom";

	private final Logger logger = Logger.getLogger(getClass().getName());
	private final FacebookProvider facebookProvider = new FacebookProvider3();
	/**
	 * True from showFunzai until the page finishes or the view closes, so the blank page loaded
	 * on close does not show the view again.
	 */
	private volatile boolean loading = false;

	public MainFzViewController(FzView fzView) {
		super(fzView);
	}

	@Override
	protected int getWebViewId() {
		return R.id.jSWebViewMain;
	}

	/**
	 * Runs on the UI thread.
	 */
	void showFunzai(Constants.Location location, String comeFrom) {
		String page = location.toString();
		if (comeFrom != null) {
			page += "?" + COME_FROM_PARAM + "=" + Uri.encode(comeFrom);
		}
		loading = true;
		resumeWebView();
		getWebView().loadUrlWithAjax(getFzView().getHost().resolve(page));
	}

	@JavascriptInterface
	public void closeFunzay() {
		loading = false;
		hideWebView();
		getFzView().getObservable().onHide();
	}

	void cancelLoading() {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().stopLoading();
			}
		});
		closeFunzay();
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebookProvider.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		closeFunzay();
		return true;
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
		if (loading) {
			loading = false;
			getFzView().getControllerLoading().hide();
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {
		logger.log(Level.WARNING, "Main page failed: " + url + " (" + errorCode + ")");
		if (loading) {
			getFzView().getControllerLoading().hide();
			closeFunzay();
			getFzView().showMessage(getContext().getResources().getString(R.string.ic_error_while_loading));
		}
	}

	/**
	 * facebookLogin takes [permissions, callback]; the callback gets the access token, or null
	 * when the sign-in failed or was cancelled.
	 */
	@Override
	protected void command(String method, JSONArray params) {
		super.command(method, params);
		if (method.equals(COMMAND_FACEBOOK_LOGIN)) {
			try {
				JSONArray permissionsJson = params.getJSONArray(0);
				final String[] permissions = new String[permissionsJson.length()];
				for (int i = 0; i < permissions.length; i++) {
					permissions[i] = permissionsJson.getString(i);
				}
				final String callback = params.getString(1);
				getFzView().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						facebookLogin(permissions, callback);
					}
				});
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "MainFzViewController.command unexpected json exception", e);
			}
		}
	}

	private void facebookLogin(String[] permissions, final String callback) {
		facebookProvider.authorize((Activity) getContext(), permissions, new FacebookCallback() {
			@Override
			public void onSuccess() {
				executeJs(";" + callback + "(" + JSONObject.quote(facebookProvider.getAccessToken()) + ");");
			}

			@Override
			public void onError() {
				executeJs(";" + callback + "(null);");
			}
		});
	}
}
