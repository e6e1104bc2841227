package com.elravo.fzmobile.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Collections;

/**
 * A web view with JavaScript on that hands its page loads to one listener and runs script in its
 * page.
 */
public class JSWebView extends WebView {
	private static final String AJAX_HEADER = "X-Requested-With";
	private static final String AJAX_VALUE = "XMLHttpRequest";

	public JSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(final JSWebViewListener listener) {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted(JSWebView.this, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished(JSWebView.this, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				listener.onErrorOccured(JSWebView.this, failingUrl, errorCode);
			}
		});
	}

	public void executeJs(String js) {
		loadUrl("javascript:" + js);
	}

	/**
	 * Loads the page the way the server's pages expect to be asked for: as an XMLHttpRequest.
	 */
	public void loadUrlWithAjax(URI uri) {
		loadUrl(uri.toString(), Collections.singletonMap(AJAX_HEADER, AJAX_VALUE));
	}

	public void setCookie(String host, String cookie) {
		CookieManager.getInstance().setCookie(host, cookie);
	}
}
