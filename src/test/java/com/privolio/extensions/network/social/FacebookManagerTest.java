/*
 * Drives FacebookManager against the Facebook SDK classes of this build: sign-in through an
 * activity result, Open Graph and picture posts, a token restored from the activity's preferences,
 * and the failure paths. Each test calls start, posts, answers any sign-in with finishSignIn, and
 * then waits with idleUntilPrinted for the native callback, because AsyncFacebookRunner answers on
 * its own thread.
 */
package com.privolio.extensions.network.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.privolio.extensions.BridgeTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class FacebookManagerTest extends BridgeTest {
	private FacebookManager fb;

	private FacebookManager start(String namespace) {
		fb = FacebookManager.getInstance(true);
		fb.facebookInit("app1");
		fb.facebookSetupOGApi("http://127.0.0.1/", "og.php", namespace, "quest", "complete", "required", 0, 1, 2);
		return fb;
	}

	private SharedPreferences prefs() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	/** Plays the user on the sign-in screen the SDK started, handing its result back as Android does. */
	private void finishSignIn(int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		// getNextStartedActivityForResult is only non-null after a post has made the manager start
		// sign-in, so this must be called after posting.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, null);
	}

	private boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@After
	public void release() {
		if (FacebookManager.getInstance(false) != null) {
			FacebookManager.getInstance(false).facebookRelease();
		}
	}

	@Test
	public void signsInThenPostsOpenGraphAction() {
		start("realm");
		assertFalse(fb.facebookIsAuthorized());
		// The title reaches the request URL-encoded, so "Cap & more" becomes Cap%20%26%20more.
		fb.facebookPostMessage("quest_complete_required", "http://127.0.0.1/p.png", "Cap & more", "http://127.0.0.1/", "Name", "A castle");
		finishSignIn(Activity.RESULT_OK);
		idleUntilPrinted("nativeFbOnPostMessageSuccess()");
		assertTrue(printed().contains("nativeFbOnAuthorized()"));
		assertTrue(logged("Facebook", "request POST me/realm:complete"));
		assertTrue(logged("Facebook", "&og:title=Cap%20%26%20more&og:description=A%20castle&"));
		assertTrue(fb.facebookIsAuthorized());
		// Facebook.authorizeCallback makes tokens from "token-" plus a UUID, so this prefix shows
		// that the manager saved the token it was given.
		assertTrue(prefs().getString("access_token", "").startsWith("token-"));
		fb.facebookRelease();
		assertNull(FacebookManager.getInstance(false));
		assertFalse(fb.facebookIsAuthorized());
	}

	@Test
	public void restoredTokenPostsPictureAndTagsItForGroup() {
		prefs().edit().putString("access_token", "saved").commit();
		start("realm");
		assertTrue(fb.facebookIsAuthorized());
		// Facebook answers "true" to <id>/tags only for an id that its photos.upload made, so
		// "true" in the manager's log shows that the upload ran before the tag.
		fb.facebookPostPicture("group7", "Look", 2, 2, new byte[16], 16);
		idleUntilPrinted("nativeFbOnPostPictureSuccess()");
		assertTrue(logged("Facebook", "/tags"));
		assertTrue(logged("Facebook", "to=group7"));
		assertTrue(logged("FaceBook Manager", "true"));
		assertFalse(printed().contains("nativeFbOnAuthorized()"));
	}

	@Test
	public void cancelledSignInReportsNotAuthorizedAndPostsNothing() {
		start("realm").facebookPostMessage("quest_complete_required", null, null, null, null, null);
		finishSignIn(Activity.RESULT_CANCELED);
		idleUntilPrinted("nativeFbOnNotAuthorized()");
		assertFalse(fb.facebookIsAuthorized());
		// Cancelling calls onCancel, so no token is saved.
		assertNull(prefs().getString("access_token", null));
		assertFalse(logged("Facebook", "request"));
		assertFalse(printed().contains("nativeFbOnPost"));
	}

	@Test
	public void refusedRequestReportsPostFailed() {
		prefs().edit().putString("access_token", "saved").commit();
		// An empty namespace gives the path me/:complete. Facebook.request refuses it because the
		// colon sits right after "me/", so the post fails.
		start("").facebookPostMessage("quest_complete_required", null, null, null, null, null);
		idleUntilPrinted("nativeFbOnPostFailed()");
		assertTrue(logged("Facebook", "request POST me/:complete"));
		assertEquals(-1, printed().indexOf("nativeFbOnPostMessageSuccess()"));
	}
}
