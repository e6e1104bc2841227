/*
 * Callbacks that JSWebView's client forwards for page start, finish and error, handing over the
 * JSWebView itself rather than the plain WebView.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Told of a JSWebView's page loads.
 */
public interface JSWebViewListener {
	void onPageStarted(JSWebView view, String url, Bitmap favicon);

	void onPageFinished(JSWebView view, String url);

	void onErrorOccured(JSWebView view, String url, int errorCode);
}
