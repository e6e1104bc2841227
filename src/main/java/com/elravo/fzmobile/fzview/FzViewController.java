package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.webview.JSWebView;

/**
 * Drives one of FzView's web views.
 */
public abstract class FzViewController {
	private final FzView fzView;

	public FzViewController(FzView fzView) {
		this.fzView = fzView;
	}

	public FzView getFzView() {
		return fzView;
	}

	protected abstract int getWebViewId();

	/**
	 * @return whether the back key was used up
	 */
	public abstract boolean onBackPressed();

	public JSWebView getWebView() {
		return (JSWebView) fzView.findViewById(getWebViewId());
	}

	public void pauseWebView() {
		getWebView().onPause();
	}

	public void resumeWebView() {
		getWebView().onResume();
	}

	/**
	 * Hides the web view and leaves it paused on a blank page; runs on the UI thread.
	 */
	void hideWebView() {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSWebView webView = getWebView();
				webView.setVisibility(View.INVISIBLE);
				webView.loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
				pauseWebView();
			}
		});
	}
}
