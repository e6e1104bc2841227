package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives the notification web view: a page of the host shows there once it has loaded, and only
 * while notifications are allowed.
 */
class NotificationFzViewController extends BaseFzViewController implements JSWebViewListener {
	public static final String WELCOME_PATH = "/notifications/welcome";

	private final Logger logger = Logger.getLogger(getClass().getName());
	private volatile boolean notificationsAllowed = false;
	/**
	 * True from showNotification until the page finishes or closes, so the blank page loaded on
	 * close does not show the view again.
	 */
	private volatile boolean loading = false;

	public NotificationFzViewController(FzView fzView) {
		super(fzView);
	}

	@Override
	protected int getWebViewId() {
		return R.id.jSWebViewNotification;
	}

	void showNotification(String path) {
		if (!notificationsAllowed) {
			logger.log(Level.FINE, "Notification dropped, notifications are not allowed: " + path);
			return;
		}
		final URI uri = getFzView().getHost().resolve(path);
		loading = true;
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resumeWebView();
				getWebView().loadUrlWithAjax(uri);
			}
		});
	}

	void showWelcome() {
		showNotification(WELCOME_PATH);
	}

	void setNotificationsAllowed(boolean allowed) {
		notificationsAllowed = allowed;
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getFzView().requestLayout();
			}
		});
	}

	/**
	 * Called on each layout of FzView: a notification that is no longer allowed is hidden.
	 */
	void layout() {
		if (!notificationsAllowed && getWebView().getVisibility() == View.VISIBLE) {
			closeNotification();
		}
	}

	void onDetachedFromWindow() {
		getWebView().stopLoading();
	}

	@JavascriptInterface
	public void closeNotification() {
		loading = false;
		hideWebView();
	}

	@Override
	public boolean onBackPressed() {
		if (getWebView().getVisibility() == View.VISIBLE) {
			closeNotification();
			return true;
		}
		return false;
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
		if (loading && notificationsAllowed) {
			loading = false;
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {
		logger.log(Level.WARNING, "Notification page failed: " + url + " (" + errorCode + ")");
		closeNotification();
	}
}
