/*
 * Drives the splash video over the activity's GL view. Playback places the video in the GL view's
 * parent and hides the GL view. Completion, a skippable touch or the no-video flag print the
 * native end callback. Removal gives focus and visibility back to the GL view and clears the
 * singleton. The three playSplashVideo arguments are exercised as skippable, no video and a start
 * delay in milliseconds.
 */
package com.privolio.extensions.gui.videoscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.privolio.extensions.BridgeTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class SplashVideoViewTest extends BridgeTest {
	/**
	 * The line printed when the native side is told that playback ended; tests look for it in
	 * BridgeTest's captured output.
	 */
	private static final String END = "nativeNotifyVideoPlaybackEnd()";

	@Test
	public void playsOverHiddenGlViewUntilCompletionThenGivesGlViewBack() {
		SplashVideoView splash = SplashVideoView.getInstance(true);
		splash.playSplashVideo(true, false, 0);
		assertPlaying(splash);
		assertEquals("android.resource://" + activity.getPackageName() + "/" + activity.getResource("SplashVideo"),
				shadowOf(splash).getVideoURIString());
		assertFalse(printed().contains(END));
		// Fires completion by hand as the media player would, passing null, so the listener must
		// not need the player.
		shadowOf(splash).getOnCompletionListener().onCompletion(null);
		assertTrue(printed().contains(END));
		splash.removeSplashVideoView();
		assertNull(splash.getParent());
		assertEquals(View.VISIBLE, activity.getMainGLView().getVisibility());
		assertTrue(activity.getMainGLView().isFocused());
		assertNull(SplashVideoView.getInstance(false));
	}

	@Test
	public void touchSkipsOnlyWhenSkippable() {
		SplashVideoView splash = SplashVideoView.getInstance(true);
		splash.playSplashVideo(false, false, 0);
		// Not skippable: the touch leaves the video started and reports nothing.
		splash.dispatchTouchEvent(touch());
		assertEquals(ShadowVideoView.START, shadowOf(splash).getCurrentVideoState());
		assertFalse(printed().contains(END));
		splash.removeSplashVideoView();
		splash = SplashVideoView.getInstance(true);
		splash.playSplashVideo(true, false, 0);
		// With skipping allowed, the same touch stops playback and reports the end at once.
		splash.dispatchTouchEvent(touch());
		assertEquals(ShadowVideoView.STOP, shadowOf(splash).getCurrentVideoState());
		assertTrue(printed().contains(END));
		splash.removeSplashVideoView();
	}

	@Test
	public void noVideoReportsEndAtOnceWithoutShowing() {
		SplashVideoView splash = SplashVideoView.getInstance(true);
		// With the no-video flag, the end is reported synchronously and the view is never
		// attached.
		splash.playSplashVideo(true, true, 0);
		assertTrue(printed().contains(END));
		assertNull(splash.getParent());
		assertEquals(View.VISIBLE, activity.getMainGLView().getVisibility());
		splash.removeSplashVideoView();
		assertNull(SplashVideoView.getInstance(false));
	}

	@Test
	public void delayedVideoStartsAfterDelay() {
		SplashVideoView splash = SplashVideoView.getInstance(true);
		long start = System.currentTimeMillis();
		splash.playSplashVideo(true, false, 300);
		// One pass of the looper runs only what is due now, so after it the 300 ms start must
		// still be pending.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(splash.getParent());
		idleUntil("delayed start", () -> splash.getParent() != null);
		// The delay is measured in wall-clock milliseconds, so the start may come no sooner than
		// 300 ms after the call.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertPlaying(splash);
		splash.removeSplashVideoView();
	}

	private void assertPlaying(SplashVideoView splash) {
		assertSame(activity.getMainGLView().getParent(), splash.getParent());
		assertEquals(View.INVISIBLE, activity.getMainGLView().getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(splash).getCurrentVideoState());
	}

	private static MotionEvent touch() {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
	}
}
