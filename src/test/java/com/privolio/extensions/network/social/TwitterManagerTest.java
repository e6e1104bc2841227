package com.privolio.extensions.network.social;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privolio.extensions.BridgeTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TwitterApi;

public class TwitterManagerTest extends BridgeTest {
	private static TwitterApi api;
	private TwitterManager tw;

	@BeforeClass
	public static void startApi() throws Exception {
		api = new TwitterApi();
		// Before any twitter4j class is used: twitter4j keeps its default configuration for the JVM.
		System.setProperty("twitter4j.restBaseURL", api.getRestBaseUrl());
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
		System.clearProperty("twitter4j.restBaseURL");
	}

	private TwitterManager start(boolean withToken) {
		if (withToken) {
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
		tw.twitterPostMessage("Level up! ", "http://127.0.0.1/", "Well done ");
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
	public void signInWithoutTokenReportsNotAuthorized() {
		assertFalse(start(false).twitterIsAuthorized());
		tw.twitterPostMessage("Level up", null, null);
		idleUntilPrinted("nativeTwOnNotAuthorized()");
		assertFalse(printed().contains("twitter: "));
		assertFalse(printed().contains("nativeTwOnAuthorized()"));
	}
}
