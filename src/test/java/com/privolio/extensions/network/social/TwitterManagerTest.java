/*
 * Drives TwitterManager against the local TwitterApi, whose URLs replace twitter4j's REST and
 * OAuth endpoints for the whole class through system properties. Tests either store an access
 * token first with OAuthHelper or sign in through the dialog by answering its WebView with a
 * callback URL. They then wait with idleUntilPrinted for the native callback and check the
 * "twitter:" request lines in printed(). The @After hook releases the singleton and clears the
 * twitter_integration preferences, so no token reaches the next test.
 */
package com.privolio.extensions.network.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.privolio.extensions.BridgeTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.TwitterApi;

public class TwitterManagerTest extends BridgeTest {
	private static TwitterApi api;
	private TwitterManager tw;

	@BeforeClass
	public static void startApi() throws Exception {
		// This is made once for the class, because twitter4j reads these properties only once.
		// refusedRequestTokenReportsNotAuthorized shows that a consumer key other than "key" is
		// refused.
		api = new TwitterApi("key");
		// Before any twitter4j class is used: twitter4j keeps its default configuration for the JVM.
		System.setProperty("twitter4j.restBaseURL", api.getRestBaseUrl());
		System.setProperty("twitter4j.oauth.requestTokenURL", api.getRequestTokenUrl());
		System.setProperty("twitter4j.oauth.authorizationURL", api.getAuthorizationUrl());
		System.setProperty("twitter4j.oauth.accessTokenURL", api.getAccessTokenUrl());
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
		System.clearProperty("twitter4j.restBaseURL");
		System.clearProperty("twitter4j.oauth.requestTokenURL");
		System.clearProperty("twitter4j.oauth.authorizationURL");
		System.clearProperty("twitter4j.oauth.accessTokenURL");
	}

	private TwitterManager start(boolean withToken) {
		if (withToken) {
			// The "1-" prefix of this token is the user id that OAuthHelper reads, as
			// storedTokenGivesItsUserId shows with 7.
			new OAuthHelper(activity).storeAccessToken(new twitter4j.auth.AccessToken("1-token", "secret"));
		}
		tw = TwitterManager.getInstance(true);
		tw.twitterInit("api", "key", "secret");
		return tw;
	}

	@After
	public void release() {
		if (TwitterManager.getInstance(false) != null) {
			TwitterManager.getInstance(false).twitterRelease();
		}
		activity.getSharedPreferences("twitter_integration", Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Test
	public void storedTokenPostsStatus() {
		assertTrue(start(true).twitterIsAuthorized());
		// Message, text and URL are joined in that order with no separator: "Level up! " + "Well
		// done " + the URL gives the status checked below.
		tw.twitterPostMessage("Level up! ", "http://127.0.0.1/", "Well done ");
		// This is checked before any idling, so with a stored token the authorized callback comes
		// without waiting on a request.
		assertTrue(printed().contains("nativeTwOnAuthorized()"));
		idleUntilPrinted("nativeTwOnPostMessageSuccess()");
		assertTrue(printed().contains("twitter: POST /1.1/statuses/update.json status=Level up! Well done http://127.0.0.1/\n"));
		tw.twitterRelease();
		assertNull(TwitterManager.getInstance(false));
		assertFalse(tw.twitterIsAuthorized());
	}

	@Test
	public void storedTokenUploadsPicture() {
		start(true).twitterPostPicture("My castle", 2, 2, new byte[16], 16);
		idleUntilPrinted("nativeTwOnPostPictureSuccess()");
		assertTrue(printed().contains("twitter: POST /1.1/statuses/update_with_media.json status=My castle"));
		assertFalse(printed().contains("nativeTwOnPostMessageSuccess()"));
	}

	@Test
	public void signInThroughDialogStoresTokenAndPosts() throws Exception {
		assertFalse(start(false).twitterIsAuthorized());
		tw.twitterPostMessage("Level up", null, null);
		WebView page = dialogWebView();
		// Without a token, the post opens the sign-in dialog on the authorization URL carrying the
		// request token.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(api.getAuthorizationUrl() + "?oauth_token="));
		followRedirect(page);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		idleUntilPrinted("nativeTwOnPostMessageSuccess()");
		assertTrue(printed().contains("twitter: POST /oauth/access_token"));
		assertTrue(printed().contains("nativeTwOnAuthorized()"));
		assertTrue(printed().contains("twitter: POST /1.1/statuses/update.json status=Level up\n"));
		assertTrue(tw.twitterIsAuthorized());
	}

	@Test
	public void refusedVerifierReportsNotAuthorized() {
		start(false).twitterPostMessage("Level up", null, null);
		WebView page = dialogWebView();
		// The server refuses this verifier, so the access-token exchange is tried and fails, not
		// authorized is reported, and no token is kept.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "er://twitter?oauth_verifier=wrong");
		idleUntilPrinted("nativeTwOnNotAuthorized()");
		assertTrue(printed().contains("twitter: POST /oauth/access_token"));
		assertFalse(printed().contains("nativeTwOnAuthorized()"));
		assertFalse(tw.twitterIsAuthorized());
	}

	@Test
	public void storedTokenGivesItsUserId() {
		OAuthHelper helper = new OAuthHelper(activity);
		helper.storeAccessToken(new twitter4j.auth.AccessToken("7-token", "secret"));
		assertEquals(7, helper.getTwitterId());
	}

	@Test
	public void deniedSignInClosesDialogAndPostsNothing() {
		start(false).twitterPostMessage("Level up", null, null);
		WebView page = dialogWebView();
		// Cleared so that the checks below see only what the denial does.
		clearPrinted();
		// A denied callback closes the dialog without any request to TwitterApi and without
		// authorizing.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "er://twitter?denied=token");
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(printed().contains("nativeOpenUrlOnClose()"));
		assertFalse(printed().contains("twitter: "));
		assertFalse(printed().contains("nativeTwOnAuthorized()"));
		assertFalse(tw.twitterIsAuthorized());
	}

	@Test
	public void refusedRequestTokenReportsNotAuthorized() {
		tw = TwitterManager.getInstance(true);
		// An unknown consumer key fails at the request-token step, so no dialog is made.
		tw.twitterInit("api", "unknown-key", "secret");
		tw.twitterPostMessage("Level up", null, null);
		idleUntilPrinted("nativeTwOnNotAuthorized()");
		assertTrue(printed().contains("twitter: POST /oauth/request_token\n"));
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(printed().contains("nativeTwOnAuthorized()"));
	}
}
