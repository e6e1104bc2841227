/*
 * Hosts five stacked JSWebViews, each driven by its own controller, and ties them to the bound
 * FzService. Construction inflates the layout, wires each controller to its web view and binds the
 * service. When the service connects, the view registers itself as a service listener and starts a
 * thread that waits for login. After login, on the handler's thread, it exposes every controller
 * to JavaScript and loads the hidden page and the welcome notification. The host activity must
 * forward onActivityResult, onKeyDown and onResume. Detaching clears the alive flag that retry
 * threads check, then unregisters and unbinds.
 */
package com.elravo.fzmobile.fzview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Observable;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.webview.JSWebView;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point to SDK framework
 *
 * @see {@link JSWebView}
 */
public class FzView extends LinearLayout implements Observable<FzObserver> {

	private final Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Written in onLayout and read through getWidthMeasured/getHeightMeasured from
	 * JavaScript-called methods on other threads, hence volatile; both stay 0 until the first
	 * layout.
	 */
	private volatile int measuredWidth = 0;
	private volatile int measuredHeight = 0;

	public FzView(final Context context) {
		super(context);
		init();
	}

	public FzView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * this method must be called in your activity onActivityResult method
	 */
	@Override
	public void onActivityResult(final int requestCode,
								 final int resultCode, final Intent data) {
		// Only the main controller receives activity results.
		controllerMain.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * this method must be called in your activity onKeyDown method
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only a back key-down is offered to FzController; when its onBackPressed returns true the
		// key is consumed, and every other key or action falls through to default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (getController().onBackPressed()) {
						return true;
					}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * this method must be called in your activity lifecycle on resume method
	 */
	public void onResume() {
		// The hidden controller resumes even when the service is unbound; the welcome notification
		// needs a bound, logged-in service.
		controllerHidden.onResume();
		try {
			if (fzService != null && fzService.isLoggedIn()) {
				getControllerNotification().showWelcome();
			}
		} catch (final RemoteException e) {
			logger.log(Level.SEVERE, "Unexpected error at onResume()", e);
		}
	}

	void showFunzay(final Constants.Location location) throws FzNotReadyException {
		showFunzay(location, null);
	}

	/**
	 * location is required, while comeFrom may be null, as the one-argument overload passes it.
	 */
	void showFunzay(final Constants.Location location, final String comeFrom) throws FzNotReadyException {
		if (location == null) {
			throw new NullPointerException("location must not be null");
		}
		try {
			// When not bound or not logged in, the user gets a toast and the caller gets
			// FzNotReadyException, and nothing is loaded.
			if (fzService == null || !fzService.isLoggedIn()) {
				showMessage(getContext().getResources().getString(R.string.ic_error_while_loading));
				throw new FzNotReadyException("Service has not been logged in yet");
			} else {
				// The load runs later on the handler's thread, so any exception inside it is
				// logged there and never reaches this caller.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A repeat request is skipped only when the main view is already
							// visible at the same location. For example, showing location A twice
							// while it is visible loads once, but asking for B, or for A while the
							// main view is hidden, reloads.
							if (!(webViewMain.getVisibility() == View.VISIBLE && location == lastLocation)) {
								controllerLoading.show();
								// Recorded before loading, so the next call compares against this
								// request.
								lastLocation = location;
								controllerMain.showFunzai(location, comeFrom);
								observable.onShow();
							}
						} catch (final Exception e) {
							logger.log(Level.SEVERE, "Unexpected exception at FzView.showFunzai().loadUrl", e);
						}
					}
				});
			}
		} catch (final RemoteException e) {
			logger.log(Level.SEVERE,
					"Unexpected exception at FzView.showFunzai()", e);
		}

	}

	/**
	 * Posting through the handler lets this be called from any thread.
	 */
	void showMessage(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(FzView.this.getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		alive = false;
		// Pairs with addSelfAsServiceListener, so the service no longer holds this view.
		if (fzService != null) {
			try {
				fzService.removeListener(serviceListener);
			} catch (final RemoteException e) {
				logger.log(Level.SEVERE, "RemoteException occured while removal of listener", e);
			}
		}
		// Unbinding comes after listener removal, while fzService is still usable; connection is
		// the same object bound in init.
		getContext().unbindService(connection);
		getControllerNotification().onDetachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
							final int r, final int b) {
		// The notification controller lays out first, then the children get their bounds.
		getControllerNotification().layout();
		// Every child gets the same rectangle, the whole view in its own coordinates, so the web
		// views are stacked on top of each other.
		for (int i = 0; i < this.getChildCount(); i++) {
			this.getChildAt(i).layout(0, 0, r - l, b - t);
		}
		// Cached for getters that other threads read.
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
	}

	private void init() {
		// Order matters: the layout is inflated before the web views are looked up, and
		// controllers exist before they become listeners. The loading view gets no listener here.
		// bindService comes last because the connection callbacks use the controllers and views.
		controller = new FzController(this);
		final LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.fzview, this);
		webViewEvent = (JSWebView) findViewById(R.id.jSWebViewEvent);
		webViewMain = (JSWebView) findViewById(R.id.jSWebViewMain);
		webViewHidden = (JSWebView) findViewById(R.id.jSWebViewHidden);
		webViewNotification = (JSWebView) findViewById(R.id.jSWebViewNotification);
		webViewLoading = (JSWebView) findViewById(R.id.jSWebViewLoading);
		controllerEvent = new EventViewController(this);
		controllerMain = new MainFzViewController(this);
		controllerHidden = new HiddenFzViewController(this);
		controllerNotification = new NotificationFzViewController(this);
		controllerLoading = new LoadingFzViewController(this);
		webViewEvent.setListener(getControllerEvent());
		webViewMain.setListener(getControllerMain());
		webViewHidden.setListener(getControllerHidden());
		webViewNotification.setListener(getControllerNotification());
		getContext().bindService(new Intent(getContext(), FzService.class),
				connection, Context.BIND_AUTO_CREATE);

	}

	private void addSelfAsServiceListener() {
		try {
			fzService.addListener(serviceListener);
		} catch (final RemoteException e) {
			logger.log(Level.SEVERE,
					"RemoteException occured while addition of listener", e);
		}
	}

	/**
	 * The runnable always goes through the handler, so it runs later even when the caller is
	 * already on that thread.
	 */
	void runOnUiThread(final Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread constructing this view; field
	 * initializers run before init, so it exists when init binds.
	 */
	private Handler handler = new Handler();

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Clearing the reference makes the null checks in onResume, showFunzay and
			// onDetachedFromWindow treat the view as unbound.
			fzService = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name,
									   final IBinder service) {
			fzService = FzServiceInterface.Stub.asInterface(service);
			addSelfAsServiceListener();
			// The login wait sleeps, so it runs on its own thread rather than the callback's.
			new Thread(serviceLogic).start();

		}
	};

	private Runnable serviceLogic = new Runnable() {

		@Override
		public void run() {
			try {
				// Polls every 100 ms until the service reports a login.
				while (!fzService.isLoggedIn()) {
					SystemHelper.sleep(100);
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						// All five controllers are exposed under the same name, FzClient, each in
						// its own web view. The hidden page loads only after this, so its bridge
						// is present.
						webViewEvent.addJavascriptInterface(
								getControllerEvent(), JAVASCRIPT_OBJECT_NAME);
						webViewMain.addJavascriptInterface(
								getControllerMain(), JAVASCRIPT_OBJECT_NAME);
						webViewHidden.addJavascriptInterface(
								getControllerHidden(), JAVASCRIPT_OBJECT_NAME);
						webViewNotification.addJavascriptInterface(
								getControllerNotification(),
								JAVASCRIPT_OBJECT_NAME);
						webViewLoading.addJavascriptInterface(getControllerLoading(),
								JAVASCRIPT_OBJECT_NAME);
						getControllerHidden().loadHiddenWebviewUrl();
						getControllerNotification().showWelcome();
					}
				});
			} catch (final RemoteException e) {
				logger.log(Level.SEVERE, "Remote exception at FzView.serviceLogic", e);
			}
		}
	};

	/**
	 * On init, the service's cookies for its host are copied into the main web view on the
	 * handler's thread.
	 */
	private FzServiceListener.Stub serviceListener = new FzServiceListener.Stub() {

		@Override
		public void onInit() throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						final List<String> cookies = fzService.getCookies();
						final String host = fzService.getHost();
						for (final String cookie : cookies) {
							webViewMain.setCookie(host, cookie);
						}
					} catch (final RemoteException e) {
						logger.log(Level.SEVERE, "Unexpected exception", e);
					}

				}
			});
		}

	};

	// Privates
	private FzController controller;
	private EventViewController controllerEvent;
	private MainFzViewController controllerMain;
	private HiddenFzViewController controllerHidden;
	private NotificationFzViewController controllerNotification;
	private LoadingFzViewController controllerLoading;
	/**
	 * Set by the connection callbacks and read from the polling thread and binder callbacks, hence
	 * volatile.
	 */
	private volatile FzServiceInterface fzService;
	private JSWebView webViewEvent;
	private JSWebView webViewMain;
	private JSWebView webViewHidden;
	private JSWebView webViewNotification;
	private JSWebView webViewLoading;
	private FzObservableImpl observable = new FzObservableImpl();
	private volatile Constants.Location lastLocation;

	/**
	 * Use observable to listen funzai events
	 */
	@Override
	public void addObserver(FzObserver observer) {
		observable.addObserver(observer);

	}

	@Override
	public void removeObserver(FzObserver observer) {
		observable.removeObserver(observer);
	}

	/**
	 * The same instance that addObserver and removeObserver use.
	 */
	public FzObservableImpl getObservable() {
		return observable;
	}

	public FzController getController() {
		return controller;
	}

	public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

	/**
	 * Returns null when the service is unbound or its host string is not a valid URI, because any
	 * exception, including a null dereference, is caught and logged.
	 */
	URI getHost() {
		URI host = null;
		try {
			host = new URI(fzService.getHost());
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Unexpected exception at FzView.getHost",
					e);
			assert (false);
		}
		return host;
	}

	EventViewController getControllerEvent() {
		return controllerEvent;
	}

	HiddenFzViewController getControllerHidden() {
		return controllerHidden;
	}

	MainFzViewController getControllerMain() {
		return controllerMain;
	}

	NotificationFzViewController getControllerNotification() {
		return controllerNotification;
	}

	LoadingFzViewController getControllerLoading() {
		return controllerLoading;
	}

	FzServiceInterface getFzService() {
		return fzService;
	}

	JSWebView getWebViewMain() {
		return webViewMain;
	}

	JSWebView getWebViewEvent() {
		return webViewEvent;
	}

	JSWebView getWebViewHidden() {
		return webViewHidden;
	}

	JSWebView getWebViewLoading() {
		return webViewLoading;
	}

	int getWidthMeasured() {
		return measuredWidth;
	}

	int getHeightMeasured() {
		return measuredHeight;
	}

	/**
	 * Cleared on detach and checked by HiddenFzViewController before each load retry.
	 */
	private volatile boolean alive = true;

	public boolean isAlive() {
		return alive;
	}
}
