/*
 * Base for the controllers behind each of FzView's web views, exposing methods to page JavaScript
 * through @JavascriptInterface. Pages call the simple entry points directly, or send a JSON
 * command whose method name routes either to a storage read or to running script in the hidden or
 * main web view. Results go back as a JS snippet, run on the UI thread in the web view that the
 * subclass names through getWebViewId.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFzViewController extends FzViewController {
	private final Logger logger = Logger.getLogger(getClass().getName());

	public BaseFzViewController(FzView fzView) {
		super(fzView);
	}


	public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
	public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
	public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";

	public static final String COMMAND_METHOD_NAME = "method";
	public static final String COMMAND_PARAMS = "params";


	@JavascriptInterface
	public void persistentStorageSet(String key, String value) {
        logger.log(Level.WARNING, "persistentStorageSet "+key);
        IoHelper.setProperty(getFzView().getContext(), key, value);
	}

    @JavascriptInterface
    public void queueNotification(String path){
        getFzView().getControllerNotification().showNotification(path);
        logger.log(Level.WARNING, "queueNotification");
    }

	/**
	 * Expects text such as {"method":"persistentStorageGet","params":["k","cb"]}. A missing method
	 * or params key, or unparsable text, is logged and the command is dropped.
	 */
	@JavascriptInterface
	public void command(String command) {

		try {
			JSONObject commandJson = new JSONObject(command);
			String method = commandJson.getString(BaseFzViewController.COMMAND_METHOD_NAME);
			JSONArray params = commandJson.getJSONArray(BaseFzViewController.COMMAND_PARAMS);
			command(method, params);
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Invalid command: " + command, e);
		}
	}

	/**
	 * Forwards the currency name and amount straight to the FzView observable's onUserReward.
	 */
	@JavascriptInterface
	public void setResource(String currencyName, int amount) {
		logger.log(Level.FINE, "setResourceString" + currencyName + amount);
		getFzView().getObservable().onUserReward(currencyName, amount);
	}

	@JavascriptInterface
	public void showFunzay(String locationString) {

		try {
			// Any string is accepted as a location; only the not-connected case is caught, and it
			// is logged.
			Constants.Location location = new Constants.Location(locationString);

			getFzView().showFunzay(location);
		} catch (FzNotReadyException e) {
			logger.log(Level.SEVERE, "Showing funzay from javascript while fz is not connected");
		}
	}

    @JavascriptInterface
	public void showFunzay(String locationString, String moduleName) {
        try {

             // Same as the one-argument form, but the module name is passed along as well.
             getFzView().showFunzay(new Constants.Location(locationString), moduleName);
        } catch (FzNotReadyException e) {
            logger.log(Level.SEVERE, "Showing funzay from javascript while fz is not connected");
        }
    }

    /**
     * Asks Android to start FzService; if the service is already running, startService just
     * delivers the intent to it again.
     */
    @JavascriptInterface
    public void retry(){
        logger.log(Level.FINE, "retry");
        Context context = getFzView().getContext();

        Intent serviceIntent = new Intent(context, FzService.class);
        context.startService(serviceIntent);

    }

	/**
	 * Method names that match none of the three commands are ignored without any log beyond the
	 * line above.
	 */
	protected void command(String methodName, JSONArray params) {
		logger.log(Level.FINE, "command: calling method " + methodName);
		if (methodName.equals(BaseFzViewController.COMMAND_PERSISTENT_STORAGE_GET)) {
			persistentStorageGet(params);
		} else if (methodName.equals(BaseFzViewController.COMMAND_EXECUTE_JS_IN_HIDDEN_WV)) {
			executeJsInHiddedWebview(params);
		} else if (methodName.equals(BaseFzViewController.COMMAND_EXECUTE_JS_IN_MAIN_WV)) {
			executeJSInMainWebView(params);
		}
	}

	/**
	 * Callers may be on any thread, including the JavaScript bridge thread, so the web view is
	 * looked up and driven only inside the Runnable posted to the UI thread.
	 */
	protected void executeJs(final String jsCode) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSWebView webView = (JSWebView) getFzView().findViewById(getWebViewId());
				webView.executeJs(jsCode);
			}
		});
	}

	protected Context getContext() {
		return getFzView().getContext();
	}

	private void persistentStorageGet(JSONArray params) {
		try {
			// params[0] is the key and params[1] the name of a JS function to call. A missing key
			// yields the text "null", so with nothing stored for "k" and callback "cb" the page
			// runs ;cb("null"); and gets a string rather than JS null.
			String key = params.getString(0);
			String value = IoHelper.getProperty(getFzView().getContext(), key, "null");
			String callback = params.getString(1);
			// The stored value is passed as an escaped JS string literal
			String jsCode = ";" + callback + "(" + JSONObject.quote(value) + ");";
			executeJs(jsCode);
		} catch (JSONException e) {
			logger.log(Level.SEVERE,
					"BaseFzViewController.persistentStorageGet unexpected json exception", e);
		}
	}

	private void executeJsInHiddedWebview(JSONArray params) {
		executeJsInWebView(params, getFzView().getControllerHidden());
	}

	private void executeJSInMainWebView(JSONArray params) {
		executeJsInWebView(params, getFzView().getControllerMain());
	}

	/**
	 * Runs params[0] as script in the given controller's web view, so script in one web view can
	 * run code in the hidden or the main one.
	 */
	protected void executeJsInWebView(JSONArray params, BaseFzViewController controller) {

		try {
			String js = params.getString(0);
			controller.executeJs(js);
		} catch (JSONException e) {
			logger.log(Level.SEVERE,
					"BaseFzViewController.executeJsInWebView unexpected json exception", e);
		}
	}

}
