/*
 * Runs one scripted session in order: each step makes the engine's calls on a bridge manager, then
 * idles until its expected callback or server request has been printed. Before the first step, the
 * twitter4j endpoints and the saved Insight Center server address are pointed at the two local
 * servers. The steps share the activity, its web views and the manager singletons, and later steps
 * rely on earlier ones. For example, the main page loaded for page 4 is the one that later takes
 * the reward, support-id and close calls.
 */
package com.elravo.enchantedrealmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.android.vending.billing.MarketBillingService;
import com.elravo.fzmobile.helpers.IoHelper;
import com.privolio.extensions.BridgeTest;
import com.privolio.extensions.gui.loading.NativeLoading;
import com.privolio.extensions.gui.videoscene.SplashVideoView;
import com.privolio.extensions.helpers.NativeHelper;
import com.privolio.extensions.helpers.UrlOpenHelper;
import com.privolio.extensions.network.billing.BillingManager;
import com.privolio.extensions.network.billing.gplay.Consts;
import com.privolio.extensions.network.insightcenter.ICManager;
import com.privolio.extensions.network.insightcenter.ICValuesProvider;
import com.privolio.extensions.network.sdk.FlurryManager;
import com.privolio.extensions.network.sdk.GAManager;
import com.privolio.extensions.network.sdk.GetJarExManager;
import com.privolio.extensions.network.social.FacebookManager;
import com.privolio.extensions.network.social.TwitterManager;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;
import standin.TwitterApi;

/**
 * The program's start: the game's activity under Robolectric, with this example playing the native
 * engine's part (its calls, in the order a game session makes them) and Android's part that
 * Robolectric lacks (creating services, answering a sign-in, finishing page loads, ending the video).
 * What comes back is printed: the engine stand-in's callbacks, the server stand-ins' requests and the
 * SDK stand-ins' log lines. Not a test: it checks nothing.
 */
public class EngineExample extends BridgeTest {

	@Test
	public void playOneGameSession() throws Exception {
		// Android log lines go to standard output, next to the printed callbacks.
		ShadowLog.stream = System.out;
		GameServer server = new GameServer("example-secret");
		TwitterApi twitterApi = new TwitterApi("consumer-key");
		// twitter4j reads these properties when its configuration is built, so they are set before
		// the Twitter step creates one.
		System.setProperty("twitter4j.restBaseURL", twitterApi.getRestBaseUrl());
		System.setProperty("twitter4j.oauth.requestTokenURL", twitterApi.getRequestTokenUrl());
		System.setProperty("twitter4j.oauth.authorizationURL", twitterApi.getAuthorizationUrl());
		System.setProperty("twitter4j.oauth.accessTokenURL", twitterApi.getAccessTokenUrl());
		// IoHelper commits this synchronously, so the value is already stored when icInit runs
		// below.
		IoHelper.setProperty(app, ICValuesProvider.KEY_CURRENTLY_USED_SERVER_ADDRESS, server.getUrl());
		try {
			step("Insight Center: init and login");
			ICManager ic = ICManager.getInstance(true);
			ic.icInit("example-key", "example-secret");
			deliverFzServiceStart();
			WebView hidden = view(R.id.jSWebViewHidden);
			// loadPage needs a URL, so this waits until the hidden web view has been asked to load
			// one.
			idleUntil("the hidden page", () -> shadowOf(hidden).getLastLoadedUrl() != null);
			loadPage(hidden);

			step("Insight Center: show page 4");
			ic.icShowFz(4);
			idleUntilPrinted("nativeICOnShow()");
			WebView main = view(R.id.jSWebViewMain);
			loadPage(main);

			step("The page rewards the player");
			// The 10 is boxed to an Integer; Method.invoke unboxes it if the matched method takes
			// an int.
			page(main, "setResource", "gold", 10);
			idleUntilPrinted("nativeICOnUserReward(gold, 10)");

			step("Player level 7");
			ic.icSetPlayerLevel(7);
			idleUntilPrinted("/init?playerLevel=7");

			step("Support id");
			ic.icSetSupportId("player-1");
			// The page asks for a stored value by a JSON command; the next wait looks for a
			// main-view load naming the onId callback.
			page(main, "command", "{\"method\":\"persistentStorageGet\",\"params\":[\"inGamePlayerId\",\"onId\"]}");
			idleUntil("the page's answer", () -> shadowOf(main).getLastLoadedUrl().contains("onId"));
			System.out.println("main page runs: " + shadowOf(main).getLastLoadedUrl());

			step("Payment");
			ic.icSavePaymentInfo("gold_pack", "USD", 0.99, "gold", 100);
			idleUntilPrinted("/rpc?method=savePayment");

			step("Notifications and an event");
			ic.icSetNotification(true);
			// This goes to the hidden page's client; the event web view is expected to get a URL,
			// which is awaited before it is fetched.
			page(hidden, "command", "{\"method\":\"loadEvent\",\"params\":[\"/events/push/1\",\"onEvent\"]}");
			WebView event = view(R.id.jSWebViewEvent);
			idleUntil("the event page", () -> shadowOf(event).getLastLoadedUrl() != null);
			loadPage(event);
			System.out.println("hidden page runs: " + shadowOf(hidden).getLastLoadedUrl());

			step("The page closes");
			page(main, "closeFunzay");
			idleUntilPrinted("nativeICOnHide()");

			step("Billing: buy gold_pack (the store stand-in answers unpaid)");
			Intent store = new Intent(Consts.BIND_ACTION).setPackage(Consts.STORE_PACKAGE);
			// Robolectric binds nothing by itself; this makes bindService for the store intent get
			// the binder of a MarketBillingService created here.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
					new ComponentName(app, MarketBillingService.class),
					Robolectric.buildService(MarketBillingService.class).create().get().onBind(store));
			BillingManager.getInstance().billingMakePurchase("gold_pack");
			idleUntilPrinted("nativeBillingOnCanceled(gold_pack)");

			step("GetJar: buy gems (the GetJar stand-in answers unpaid)");
			GetJarExManager getJar = GetJarExManager.getInstance(true);
			getJar.getjarInit("getjar-token", "");
			getJar.getjarPurchase("gems_100", "Gems", "100 gems", 100, 10);
			idleUntilPrinted("nativeOnUIClosed()");

			step("Flurry and Google Analytics events");
			FlurryManager.getInstance(true).flurrySendEvent("level_up");
			GAManager ga = GAManager.getInstance(true);
			ga.analiticsSendEvent("/castle", "level", "up", "castle", 7);
			ga.analiticsSendItem("order-1", "gold_pack", "Gold", "currency", 0.99, 1);
			ga.analiticsSendTransaction("order-1", "Play", 0.99, 0.0, 0.0);
			// These calls have no expected callback; idling only lets posted work and its log
			// lines run.
			idle();

			step("Facebook: post a message, then a picture");
			FacebookManager facebook = FacebookManager.getInstance(true);
			facebook.facebookInit("fb-app");
			facebook.facebookSetupOGApi(server.getUrl(), "/og", "realm", "quest", "complete", "required", 0, 1, 2);
			facebook.facebookPostMessage("castle_built_required", "pic.png", "Castle", server.getUrl(), "Realm", "A castle");
			idle();
			// The post started a sign-in activity for result during the idle above; answering it
			// with RESULT_OK and no data plays the player accepting.
			Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
			shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
			idleUntilPrinted("nativeFbOnPostMessageSuccess()");
			facebook.facebookPostPicture("group-1", "My castle", 2, 2, new byte[16], 16);
			idleUntilPrinted("nativeFbOnPostPictureSuccess()");

			step("Twitter: sign in on the sign-in page, then post a message");
			TwitterManager twitter = TwitterManager.getInstance(true);
			twitter.twitterInit("api-key", "consumer-key", "consumer-secret");
			twitter.twitterPostMessage("Level up! ", "http://127.0.0.1/", "");
			// The sign-in page opens in a dialog's web view; following its redirect takes the
			// place of the player signing in.
			followRedirect(dialogWebView());
			idleUntilPrinted("nativeTwOnPostMessageSuccess()");

			step("Progress dialog: show and hide");
			NativeLoading.showProgressDialog();
			// The same dialog object is printed before and after hiding, so the second line shows
			// whether hide dismissed it.
			Dialog progress = ShadowDialog.getLatestDialog();
			System.out.println("progress dialog showing: " + progress.isShowing());
			NativeLoading.hideProgressDialog();
			System.out.println("progress dialog showing: " + progress.isShowing());

			step("Open a loopback URL, then close it");
			UrlOpenHelper.openUrl(server.getUrl() + "/news");
			Dialog window = ShadowDialog.getLatestDialog();
			// The opened page shows in a dialog holding a web view and an image; clicking the
			// image is what the next wait expects to close it.
			loadPage(find(window.getWindow().getDecorView(), WebView.class));
			find(window.getWindow().getDecorView(), ImageView.class).performClick();
			idleUntilPrinted("nativeOpenUrlOnClose()");

			step("Splash video: play, end, remove");
			SplashVideoView splash = SplashVideoView.getInstance(true);
			splash.playSplashVideo(true, false, 0);
			idle();
			System.out.println("video playing: " + splash.isPlaying());
			// Robolectric plays no video, so the end is signalled by calling the completion
			// listener directly, with no MediaPlayer.
			shadowOf((VideoView) splash).getOnCompletionListener().onCompletion(null);
			splash.removeSplashVideoView();
			idle();
			System.out.println("GL view visible again: " + (activity.getMainGLView().getVisibility() == View.VISIBLE));

			step("Save an image");
			NativeHelper.saveImageToGallery("castle", 2, 2, new byte[16], 16);
			idle();
			System.out.println("media store got: "
					+ shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues());

			step("Insight Center release, close the application");
			ic.icRelease();
			idle();
			NativeHelper.closeApplication();
			System.out.println("activity finishing: " + activity.isFinishing());
		} finally {
			// This runs even when a step throws, so both servers stop and MarketBillingService's
			// static purchase state goes back to null.
			twitterApi.stop();
			server.stop();
			MarketBillingService.setPurchaseState(null);
		}
	}

	private static void step(String title) {
		// A blank line comes first, so each step's output starts its own block.
		System.out.println();
		System.out.println("=== " + title);
	}

	private WebView view(int id) {
		return (WebView) activity.findViewById(id);
	}

	/**
	 * The page's part: a call of the FzClient object that its web view carries, as its script makes it.
	 */
	private static void page(WebView view, String method, Object... args) throws Exception {
		// This is the object the view registered under the name FzClient; its class decides which
		// methods exist.
		Object client = shadowOf(view).getJavascriptInterface("FzClient");
		for (Method m : client.getClass().getMethods()) {
			// The first public method with this name and argument count is called; if none
			// matches, nothing happens.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// Needed because the client's class may be package-private, as
				// MainFzViewController is; reflectively calling its public method from here would
				// otherwise throw IllegalAccessException.
				m.setAccessible(true);
				m.invoke(client, args);
				return;
			}
		}
	}

	/**
	 * The web view's part: fetches the page it was asked for with its cookies, then tells its client.
	 */
	private void loadPage(WebView view) throws Exception {
		// This is the URL the view was last asked to load; it must be set, as new URL(null)
		// throws.
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// Cookies set for this URL go along, so the server sees the same session as the view.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			page.setRequestProperty("Cookie", cookie);
		}
		// getResponseCode is what sends the request and waits for the answer.
		System.out.println("web view loaded " + url + " -> " + page.getResponseCode());
		// Started then finished, in a real view's order, so the controllers' onPageFinished logic,
		// such as showing the view after a load, runs.
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		// Runs the work those callbacks posted to the main looper.
		idle();
	}
}
