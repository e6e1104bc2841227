/*
 * Runs the hidden web view. It loads the hidden page from the service host and calls onSDKStart
 * when exactly that page finishes, or onSDKResume on later resumes. Failed loads are retried with
 * a growing delay while the view is alive. It answers two JavaScript commands: canOpenURL reports
 * which given package names belong to installed launcher apps, and loadEvent opens a same-origin
 * URL in the event view. It also reports the view's size to JavaScript.
 */
package com.elravo.fzmobile.fzview;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HiddenFzViewController extends BaseFzViewController implements JSWebViewListener {
	public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
	public static final String COMMAND_LOAD_EVENT = "loadEvent";
	public static final String HIDDEN_VW_START_JS = "onSDKStart();";
	public static final String HIDDEN_VW_RESUME_JS = "onSDKResume();";

	public static final String HIDDEN_VW_MVW_READY_JS = "onJSWebViewReady();";

	public HiddenFzViewController(final FzView fzView) {
		super(fzView);
	}

	@Override
	protected int getWebViewId() {
		return R.id.jSWebViewHidden;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPageFinished(final JSWebView view, final String url) {
		final URI hiddenWebViewUri = getHiddenWebViewUri();
		// Only the exact hidden page URL triggers the start script, but any finished page marks
		// the view as loaded.
		if (hiddenWebViewUri.toString().equals(url)) {
			executeJs(HIDDEN_VW_START_JS);
		}
		hiddenWebViewLoaded = true;
	}

	@Override
	public void onPageStarted(final JSWebView view, final String url, final Bitmap favicon) {
	}

	@Override
	public void onErrorOccured(final JSWebView view, final String url, final int errorCode) {
		// Retry loading with a growing delay
		new Thread() {
			@Override
			public void run() {
				SystemHelper.sleep(loadTimeout);
				// Sleeps with the current delay, then grows it by 1.5 with truncation: 5000, 7500,
				// 11250, 16875, 25312, 37968, 56952 ms, then capped at 60000.
				loadTimeout = (long) (loadTimeout * LOAD_TIMEOUT_STEP);
				if (loadTimeout > MAX_LOAD_TIMEOUT_MS) {
					loadTimeout = MAX_LOAD_TIMEOUT_MS;
				}
				// Stops retrying once FzView has been detached.
				if (getFzView().isAlive()) {
					loadHiddenWebviewUrl();
				}
			}
		}.start();
	}

	@JavascriptInterface
	public int getWebviewWidth() {
		// Returns the size from the last layout, or 0 before one.
		return getFzView().getWidthMeasured();
	}

	@JavascriptInterface
	public int getWebviewHeight() {
		return getFzView().getHeightMeasured();
	}

	public void onResume() {
		// Skipped until some page has finished loading.
		if (hiddenWebViewLoaded) {
			getFzView().getWebViewHidden().executeJs(HIDDEN_VW_RESUME_JS);
		}
	}

	public void loadHiddenWebviewUrl() {
		final URI hiddenWebViewUri = getHiddenWebViewUri();
		getFzView().getWebViewHidden().loadUrlWithAjax(hiddenWebViewUri);
	}

	private URI getHiddenWebViewUri() {
		URI hiddenWebViewUri = null;
		try {
			// Returns null when the host is unavailable, with the error logged.
			hiddenWebViewUri = getFzView().getHost().resolve(Constants.HIDDEN_PATH);
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
		}
		return hiddenWebViewUri;
	}

	// Privates
	private final Logger logger = Logger.getLogger(getClass().getName());
	private volatile boolean hiddenWebViewLoaded;
	private volatile long loadTimeout = MIN_LOAD_TIMEOUT_MS;
	private static final float LOAD_TIMEOUT_STEP = (float) 1.5;
	private static final long MAX_LOAD_TIMEOUT_MS = 60000;
	private static final long MIN_LOAD_TIMEOUT_MS = 5000;

	@Override
	protected void command(final String method, final JSONArray params) {
		// The base class sees every command first; only these two names are handled here.
		super.command(method, params);
		if (method.equals(COMMAND_CAN_OPEN_URL)) {
			canOpenUrl(params);
		} else if (method.equals(COMMAND_LOAD_EVENT)) {
			loadEvent(params);
		}
	}

	/**
	 * Used with find(), so it needs a dot somewhere in the string: "com.example.game" matches,
	 * while "game" does not and is reported false.
	 */
	private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
	private static final Pattern pathPattern = Pattern.compile(JAVA_PATH_PATTERN_STR);

	private void canOpenUrl(final JSONArray params) {
		try {
			// params[0] is an array of package names and params[1] is the name of the JavaScript
			// callback.
			final JSONArray all_applications = params.getJSONArray(0);
			final JSONObject gamesJson = new JSONObject();
			for (int i = 0; i < all_applications.length(); i++) {
				final String gameClassPath = all_applications.getString(i);
				final boolean matches = pathPattern.matcher(gameClassPath).find();
				if (matches) {
					final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					final List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(
							mainIntent, 0
					);
					// Starts false and becomes true only when a launcher activity's package name
					// equals the string exactly.
					gamesJson.put(gameClassPath, false);
					for (final ResolveInfo obj : pkgAppsList) {
						if (obj.activityInfo.packageName.equals(gameClassPath)) {
							gamesJson.put(gameClassPath, true);
						}
					}
				} else {
					gamesJson.put(gameClassPath, false);
				}
			}
			final String jsCallback = params.getString(1);
			// Unescapes the slashes JSONObject escapes. For example, callback cb with
			// {"com.a.b":true} runs ;cb({"com.a.b":true});.
			final String gamesString = gamesJson.toString().replace("\\/", "/");
			final String jsCode = MessageFormat.format(";{0}({1});", jsCallback, gamesString);
			executeJs(jsCode);
		} catch (final JSONException e) {
			logger.log(Level.SEVERE, "HiddenFzViewController.canOpenUrl unexpected json exception", e);
		}

	}

	private void loadEvent(final JSONArray params) {
		try {
			// params[0] is a URL, possibly relative to the host, and params[1] is the callback
			// script passed on to the event controller.
			String url = params.getString(0);
			final String callbackJS = params.getString(1);
			final URI host = getFzView().getHost();
			final URI resolved = host.resolve(url);
			if (!isSameOrigin(host, resolved)) {
				logger.log(Level.WARNING, "HiddenFzViewController.loadEvent url outside of host: " + resolved);
				return;
			}
			url = resolved.toString();
			getFzView().getControllerEvent().showEvent(url, callbackJS);
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "HiddenFzViewController.persistentStorageGet unexpected exception", e);
		}
	}

	/**
	 * False whenever the base has no scheme or host; scheme and host compare case-insensitively,
	 * ports exactly.
	 */
	private static boolean isSameOrigin(final URI base, final URI uri) {
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getPort() == uri.getPort();
	}

}
