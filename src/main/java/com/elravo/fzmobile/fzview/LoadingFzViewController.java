/*
 * Controls the loading overlay. show makes its wrapper visible and loads the bundled splash page,
 * while hide makes it invisible, blanks the page and pauses the web view. Closing from JavaScript
 * and pressing back both cancel the main view's loading before hiding.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadingFzViewController extends FzViewController implements JSWebViewListener {
	public LoadingFzViewController(final FzView fzView) {
		super(fzView);
	}

	public void show() {
		// show and hide are posted to FzView's handler, so they may be called from any thread and
		// take effect in the order posted.
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSWebView webView = getWebView();
				getWrapper().setVisibility(View.VISIBLE);
				getWrapper().requestLayout();
				webView.loadUrl("file:///android_asset/web/splashscreen/splashscreen.html");
				resumeWebView();
			}
		});
	}

	public void hide() {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSWebView webView = getWebView();
				getWrapper().setVisibility(View.INVISIBLE);
				getWrapper().requestLayout();
				// Blank content replaces the splash page before the web view is cleared and
				// paused.
				webView.loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
				webView.clearView();
				webView.freeMemory();
				pauseWebView();
			}
		});
	}

	@JavascriptInterface
	public void onLoadingClose() {
		// The main load is cancelled before the overlay hides.
		getFzView().getControllerMain().cancelLoading();
		hide();
		logger.log(Level.FINE, "onLoadingClose");
	}

	@Override
	protected int getWebViewId() {
		return R.id.jSWebViewLoading;
	}

	View getWrapper() {
		// The wrapper is looked up in FzView on every call instead of being cached.
		return getFzView().findViewById(R.id.jSWebViewLoadingWrapper);
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while the loading overlay is visible.
		if (getWrapper().getVisibility() == View.VISIBLE) {
			onLoadingClose();
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {
	}

	// Privates
	private final Logger logger = Logger.getLogger(getClass().getName());
}
