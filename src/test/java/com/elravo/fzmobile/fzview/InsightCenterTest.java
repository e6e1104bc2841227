/*
 * Robolectric tests that drive the IC module end to end against a local GameServer. Each test
 * stores the server's address, initializes ICManager and lets FzService log in. It then checks the
 * web views, cookies, the server lines and native calls in the printed log, and the views'
 * visibility. The init and login helpers fix that order, while url, page and finishLoad read or
 * drive a web view through its Robolectric shadow. stopServer runs after every test, so no server
 * outlives the test that started it.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;
import com.elravo.fzmobile.rpc.RpcRequestRunner;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.privolio.extensions.BridgeTest;
import com.privolio.extensions.network.insightcenter.ICManager;
import com.privolio.extensions.network.insightcenter.ICValuesProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

public class InsightCenterTest extends BridgeTest {
	private GameServer server;
	private ICManager ic;
	private FzView fzView;

	@After
	public void stopServer() {
		// Tests that never build a server leave it null, so the stop is guarded.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The engine's start: the app is pointed at the server stand-in, then IC is initialized with
	 * the given secret and FzService gets its start intent.
	 */
	private void init(String secret) throws Exception {
		// The server always expects "s3cret"; the secret argument only reaches icInit, so any
		// other value makes the signature mismatch and the server answer 403.
		server = new GameServer("s3cret");
		// The address is stored before IC is initialized, so the login goes to this server.
		IoHelper.setProperty(app, ICValuesProvider.KEY_CURRENTLY_USED_SERVER_ADDRESS, server.getUrl());
		ic = ICManager.getInstance(true);
		ic.icInit("key-1", secret);
		deliverFzServiceStart();
		fzView = (FzView) activity.findViewById(R.id.fzView);
	}

	private void login() throws Exception {
		init("s3cret");
		// Login counts as done once the hidden view has loaded anything, which after a successful
		// init is the /scripts page.
		idleUntil("the hidden page", () -> url(fzView.getWebViewHidden()) != null);
	}

	private static String url(JSWebView view) {
		// executeJs shows up as a "javascript:" URL here, which is why tests compare against such
		// strings to see script runs and callbacks.
		return shadowOf(view).getLastLoadedUrl();
	}

	private static BaseFzViewController page(JSWebView view) {
		// Returns the object the view registered under FzView.JAVASCRIPT_OBJECT_NAME; callers cast
		// it further to the controller they expect.
		return (BaseFzViewController) shadowOf(view).getJavascriptInterface(FzView.JAVASCRIPT_OBJECT_NAME);
	}

	/** The page engine's part: the view's page has finished loading. */
	private static void finishLoad(JSWebView view) {
		// The shadow only records loads, so the test reports the finish itself through the client
		// that JSWebView.setListener installed.
		shadowOf(view).getWebViewClient().onPageFinished(view, url(view));
	}

	@Test
	public void loginSignsInitHandsTheSessionCookieOnAndLoadsTheScripts() throws Exception {
		login();
		// The log is cut at the first init line. The regex then pins the parameter order and
		// requires a 64-digit hex sig and a 200 answer.
		String init = printed().substring(printed().indexOf("server: GET /init?"));
		assertTrue(init, init.matches("(?s)server: GET /init\\?deviceModel=.*&consumerKey=key-1&gameVersion=1\\.5\\.2"
				+ "&playerLevel=1&sig=[0-9a-f]{64} -> 200.*"));
		assertEquals(GameServer.SESSION_COOKIE, new PersistantCookieStore(app).getCookies().get(0).getName());
		// The cookie reaches the web views' CookieManager later than the cookie store, so the test
		// waits for it.
		idleUntil("the cookie", () -> CookieManager.getInstance().getCookie(server.getUrl()) != null);
		assertTrue(CookieManager.getInstance().getCookie(server.getUrl()).contains(GameServer.SESSION_COOKIE + "="));
		for (int id : new int[] { R.id.jSWebViewMain, R.id.jSWebViewEvent, R.id.jSWebViewHidden,
				R.id.jSWebViewNotification, R.id.jSWebViewLoading }) {
			assertNotNull(shadowOf((JSWebView) fzView.findViewById(id)).getJavascriptInterface("FzClient"));
		}
		assertEquals(server.getUrl() + "/scripts", url(fzView.getWebViewHidden()));
	}

	@Test
	public void wrongSecretIsRefusedAndRetriedWithAGrowingDelay() throws Exception {
		init("wrong");
		List<Long> times = new ArrayList<Long>();
		// Each poll counts the 403 lines and records the time when the count first grows, giving
		// one timestamp per refused login.
		idleUntil("three refused logins", () -> {
			Matcher refused = Pattern.compile("/init\\?.* -> 403").matcher(printed());
			int count = 0;
			while (refused.find()) {
				count++;
			}
			if (count > times.size()) {
				times.add(System.currentTimeMillis());
			}
			return count >= 3;
		});
		assertFalse(fzView.getFzService().isLoggedIn());
		// The second gap must exceed the first by more than 400 ms: gaps of 1000 and 1600 ms pass,
		// while 1000 and 1300 ms fail.
		assertTrue(times.toString(), times.get(2) - times.get(1) > times.get(1) - times.get(0) + 400);
		// With every login refused, the hidden page is never loaded.
		assertNull(url(fzView.getWebViewHidden()));
	}

	@Test
	public void pageShowsOverTheLoadingOverlayAndClosesByPageBackOrLoadingClose() throws Exception {
		login();
		JSWebView main = fzView.getWebViewMain();
		View wrapper = fzView.getControllerLoading().getWrapper();
		// Round 0 closes from the page's closeFunzay, round 1 by the back key through the
		// activity's modules, and round 2 from the loading overlay before the main page finishes.
		for (int way = 0; way < 3; way++) {
			assertTrue(ic.icShowFz(4));
			idleUntilPrinted("nativeICOnShow()");
			assertEquals(server.getUrl() + "/games", url(main));
			// The loading overlay stays up until the main page reports its finish.
			assertEquals(View.VISIBLE, wrapper.getVisibility());
			if (way == 2) {
				((LoadingFzViewController) shadowOf(fzView.getWebViewLoading()).getJavascriptInterface("FzClient")).onLoadingClose();
			} else {
				finishLoad(main);
				idle();
				assertEquals(View.INVISIBLE, wrapper.getVisibility());
				assertEquals(View.VISIBLE, main.getVisibility());
				if (way == 0) {
					((MainFzViewController) page(main)).closeFunzay();
				} else {
					// The module consumes the back key, so the activity's onKeyDown returns true.
					assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
							new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
				}
			}
			idleUntilPrinted("nativeICOnHide()");
			idle();
			assertEquals(View.INVISIBLE, main.getVisibility());
			assertEquals(View.INVISIBLE, wrapper.getVisibility());
			// The log is cleared so the next round's waits see only that round's native calls.
			clearPrinted();
		}
		// With nothing open, the loading controller no longer consumes the back key.
		assertFalse(fzView.getControllerLoading().onBackPressed());
	}

	@Test
	public void showBeforeLoginFailsWithAToast() throws Exception {
		// No address is stored and the service start is never delivered, so no login happens.
		server = new GameServer("s3cret");
		ic = ICManager.getInstance(true);
		ic.icInit("key-1", "s3cret");
		idleUntil("the service binding", () -> ((FzView) activity.findViewById(R.id.fzView)).getFzService() != null);
		assertFalse(ic.icShowFz(4));
		idleUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.ic_error_while_loading), ShadowToast.getTextOfLatestToast());
		assertFalse(printed().contains("nativeICOnShow()"));
		try {
			// A fresh FzView whose service is not bound throws FzNotReadyException rather than
			// showing.
			new FzView(activity).showFunzay(Constants.Location.PAGE_GAMES);
			fail("a view whose service is not bound yet is not ready");
		} catch (FzNotReadyException expected) {
		}
	}

	@Test
	public void overlayFillsTheViewWhereverItIsPlaced() {
		FzView view = (FzView) activity.findViewById(R.id.fzView);
		// The view becomes 100 by 200 at offset 10,20; the overlay's coordinates are relative to
		// it, so 0,0,100,200 means it fills the view.
		view.layout(10, 20, 110, 220);
		View overlay = view.getControllerLoading().getWrapper();
		assertEquals(Arrays.asList(0, 0, 100, 200),
				Arrays.asList(overlay.getLeft(), overlay.getTop(), overlay.getRight(), overlay.getBottom()));
	}

	@Test
	public void cookieExpiryIsWrittenInEnglishWithMidnightAsZero() throws Exception {
		BasicClientCookie cookie = new BasicClientCookie("s", "v");
		cookie.setExpiryDate(new Date(1927670400000L));
		cookie.setPath("/");
		new PersistantCookieStore(app).addCookie(cookie);
		Locale locale = Locale.getDefault();
		// A French default locale would write month names in French, so the expected English month
		// and the 00:00:00 time show that the formatting ignores the default locale.
		Locale.setDefault(Locale.FRANCE);
		try {
			FzServiceInterface service = FzServiceInterface.Stub.asInterface(
					Robolectric.buildService(FzService.class).create().get().onBind(null));
			assertEquals("[s=v; expires=01 Feb 2031 00:00:00 GMT; path=/; httponly]", service.getCookies().toString());
		} finally {
			// The default locale is restored even on failure, so later tests keep their own
			// locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void pageRewardsThePlayerAndReadsTheSupportId() throws Exception {
		login();
		page(fzView.getWebViewMain()).setResource("gold", 10);
		idleUntilPrinted("nativeICOnUserReward(gold, 10)");
		ic.icSetSupportId("p-1");
		// icSetSupportId stores the id under the inGamePlayerId property, which the page's
		// persistentStorageGet then reads back.
		assertEquals("p-1", IoHelper.getProperty(app, "inGamePlayerId", null));
		page(fzView.getWebViewMain()).command("{\"method\":\"persistentStorageGet\",\"params\":[\"inGamePlayerId\",\"cb\"]}");
		// The callback runs as a script in the main view, so its JSON-quoted result appears as the
		// last loaded URL.
		idleUntil("the callback", () -> "javascript:;cb(\"p-1\");".equals(url(fzView.getWebViewMain())));
	}

	@Test
	public void playerLevelIsKeptAndSignedToTheServer() throws Exception {
		login();
		ic.icSetPlayerLevel(7);
		// The level is kept as the string "7" and goes to the server in a new signed init call.
		assertEquals("7", ICManager.sharedValuesProvider(app).getPlayerLevel());
		idleUntil("the level", () -> printed().matches("(?s).*GET /init\\?playerLevel=7&sig=[0-9a-f]{64} -> 200.*"));
	}

	@Test
	public void paymentIsKeptWhileTheServerIsDownAndSentOnceItIsBack() throws Exception {
		login();
		// The expected line follows RpcRequestFactory's parameter order; the amount 100 is written
		// as "100.0" because the factory formats a Double.
		String rpc = "GET /rpc?method=savePayment&productId=gold_pack&isoCurrency=USD&price=0.99"
				+ "&subjectCurrency=gold&subjectAmount=100.0 -> 200";
		ic.icSavePaymentInfo("gold_pack", "USD", 0.99, "gold", 100);
		idleUntilPrinted(rpc);
		// With the server stopped, the second payment cannot be delivered and stays in the
		// FzPendingRpcs file.
		server.stop();
		clearPrinted();
		ic.icSavePaymentInfo("gold_pack", "USD", 0.99, "gold", 100);
		idleUntil("the kept request", () -> {
			try {
				// loadObject throws while the file is absent, which counts as not kept yet.
				return !((List<?>) IoHelper.loadObject(app, "FzPendingRpcs")).isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		server.start();
		// The kept request goes out with the same line; the second call sends nothing because the
		// emptied list was saved back.
		RpcRequestRunner.getInstance().loadAndSendRCPs(new URI(server.getUrl()), app);
		assertTrue(printed(), printed().contains(rpc));
		clearPrinted();
		RpcRequestRunner.getInstance().loadAndSendRCPs(new URI(server.getUrl()), app);
		assertFalse(printed().contains("/rpc"));
	}

	@Test
	public void eventsWaitForPushesAndNotificationsShowWhenAllowed() throws Exception {
		login();
		JSWebView hidden = fzView.getWebViewHidden();
		JSWebView event = fzView.getWebViewEvent();
		page(hidden).command("{\"method\":\"loadEvent\",\"params\":[\"/events/push/1\",\"cb\"]}");
		// Before notifications are allowed, loadEvent answers with the code the test calls locked
		// (122), and a queued notification is not loaded.
		idleUntil("the locked answer", () -> "javascript:;cb(122);".equals(url(hidden)));
		page((JSWebView) fzView.findViewById(R.id.jSWebViewNotification)).queueNotification("/notifications/1");
		idle();
		assertNull(url((JSWebView) fzView.findViewById(R.id.jSWebViewNotification)));

		// Once notifications are allowed, the relative event path loads in the event view from the
		// server's address and the callback gets 200.
		ic.icSetNotification(true);
		page(hidden).command("{\"method\":\"loadEvent\",\"params\":[\"http://other.example/x\",\"cb\"]}");
		page(hidden).command("{\"method\":\"loadEvent\",\"params\":[\"/events/push/1\",\"cb\"]}");
		idleUntil("the event", () -> "javascript:;cb(200);".equals(url(hidden)));
		assertEquals(server.getUrl() + "/events/push/1", url(event));
		page(hidden).command("{\"method\":\"loadEvent\",\"params\":[\"/events/push/2\",\"cb\"]}");
		// While an event is already loaded, another loadEvent gets the code the test calls busy
		// (121).
		idleUntil("the busy answer", () -> "javascript:;cb(121);".equals(url(hidden)));
		((EventViewController) page(event)).showEvent();
		idle();
		assertEquals(View.VISIBLE, event.getVisibility());

		JSWebView notification = (JSWebView) fzView.findViewById(R.id.jSWebViewNotification);
		// Queued now, the notification loads and becomes visible once its page finishes.
		page(notification).queueNotification("/notifications/1");
		idleUntil("the notification", () -> (server.getUrl() + "/notifications/1").equals(url(notification)));
		finishLoad(notification);
		assertEquals(View.VISIBLE, notification.getVisibility());
	}

	@Test
	public void hiddenPageBridgeAnswersAndResumes() throws Exception {
		login();
		JSWebView hidden = fzView.getWebViewHidden();
		page(hidden).command("{\"method\":\"canOpenURL\",\"params\":[[\"com.elravo.enchantedrealmer\",\"com.other.game\",\"nodots\"],\"cb\"]}");
		idleUntil("canOpenURL", () -> url(hidden).startsWith("javascript:;cb("));
		// The app's own package answers true, another package false, and an entry with no dots
		// false.
		assertEquals("javascript:;cb({\"com.elravo.enchantedrealmer\":true,\"com.other.game\":false,\"nodots\":false});",
				url(hidden));
		page(hidden).command("{\"method\":\"executeJSInMainWebView\",\"params\":[\"doIt();\"]}");
		idleUntil("the main page's script", () -> "javascript:doIt();".equals(url(fzView.getWebViewMain())));
		HiddenFzViewController bridge = (HiddenFzViewController) page(hidden);
		assertTrue(bridge.getWebviewWidth() > 0);
		assertEquals(fzView.getHeight(), bridge.getWebviewHeight());
		// retry starts FzService again, and the shadow records that start.
		bridge.retry();
		Intent retried = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, FzService.class), retried.getComponent());

		controller.pause().resume();
		// A resume before the hidden page has finished runs no onSDKResume; the finish runs
		// onSDKStart, and only later resumes run onSDKResume.
		assertFalse("javascript:onSDKResume();".equals(url(hidden)));
		shadowOf(hidden).getWebViewClient().onPageFinished(hidden, server.getUrl() + "/scripts");
		idleUntil("the start hook", () -> "javascript:onSDKStart();".equals(url(hidden)));
		controller.pause().resume();
		assertEquals("javascript:onSDKResume();", url(hidden));
	}

	@Test
	public void hiddenPageIsLoadedAgainAfterALoadError() throws Exception {
		login();
		JSWebView hidden = fzView.getWebViewHidden();
		hidden.loadUrl("about:blank");
		shadowOf(hidden).getWebViewClient().onReceivedError(hidden, -2, "down", server.getUrl() + "/scripts");
		idle();
		// The reload after the error waits a while, so the view still shows about:blank right
		// after the error.
		assertEquals("about:blank", url(hidden));
		idleUntil("the reload", () -> (server.getUrl() + "/scripts").equals(url(hidden)));
	}

	@Test
	public void releaseUnregistersTheModule() throws Exception {
		login();
		JSWebView hidden = fzView.getWebViewHidden();
		finishLoad(hidden);
		idleUntil("the start hook", () -> "javascript:onSDKStart();".equals(url(hidden)));
		ic.icRelease();
		// After icRelease, getInstance(false) gives null, and the next resume no longer reaches
		// the module, so the last script stays onSDKStart.
		assertNull(ICManager.getInstance(false));
		controller.pause().resume();
		assertEquals("javascript:onSDKStart();", url(hidden));
	}

	@Test
	public void mainPageSignsInToFacebookAndGetsTheToken() throws Exception {
		login();
		JSWebView main = fzView.getWebViewMain();
		page(main).command("{\"method\":\"facebookLogin\",\"params\":[[\"email\"],\"cb\"]}");
		idle();
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The sign-in result reaches the activity, which passes it to its modules and
		// FacebookManager; the page's callback then gets a token string.
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
		idleUntil("the token", () -> url(main) != null && url(main).startsWith("javascript:;cb(\"token-"));
	}
}
