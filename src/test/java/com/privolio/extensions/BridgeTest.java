package com.privolio.extensions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elravo.fzmobile.service.FzService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game's activity as Android would, with FzService bound, and keeps what the native
 * engine's stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
	protected Application app;
	protected ServiceController<FzService> fzService;
	protected ActivityController<ExtensionsManager> controller;
	protected ExtensionsManager activity;
	private PrintStream stdout;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startActivity() {
		stdout = System.out;
		final PrintStream console = stdout;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
		app = RuntimeEnvironment.getApplication();
		fzService = Robolectric.buildService(FzService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class),
				fzService.get().onBind(null));
		controller = Robolectric.buildActivity(ExtensionsManager.class).setup();
		activity = controller.get();
	}

	@After
	public void stopActivity() {
		controller.pause().stop().destroy();
		fzService.destroy();
		System.setOut(stdout);
	}

	/**
	 * Delivers the start intent the app sent to FzService with its settings, as Android would
	 * (Robolectric lists the bind intents among the started ones).
	 */
	protected void deliverFzServiceStart() {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
			assertTrue("FzService was started", intent != null);
		} while (intent.getExtras() == null);
		fzService.withIntent(intent).startCommand(0, 1);
	}

	protected String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	protected void clearPrinted() {
		synchronized (printed) {
			printed.reset();
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for at most 15 seconds.
	 */
	protected void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void idleUntilPrinted(String line) {
		idleUntil(line, () -> printed().contains(line));
	}

	/**
	 * The first view of that type in the tree under view, or null.
	 */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The web view of the dialog shown last, once it has been asked to load a page.
	 */
	protected WebView dialogWebView() {
		WebView[] view = new WebView[1];
		idleUntil("a dialog's web view", () -> ShadowDialog.getLatestDialog() != null
				&& (view[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)) != null
				&& shadowOf(view[0]).getLastLoadedUrl() != null);
		return view[0];
	}

	/**
	 * The web view's part in a sign-in: fetches its page and hands the redirect that the page answers
	 * to its client, as a web view does before it follows a link.
	 */
	protected static void followRedirect(WebView view) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		page.disconnect();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location);
	}
}
