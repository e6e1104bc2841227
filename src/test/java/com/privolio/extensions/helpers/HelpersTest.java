/*
 * Exercises URL opening and the native helpers against the running activity. Market links go out
 * as view intents. Other URLs open in a WebViewWindow whose page callbacks toggle a loading
 * spinner and print native open and close events. Images are written to the gallery through the
 * content resolver.
 */
package com.privolio.extensions.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.privolio.extensions.BridgeTest;
import com.privolio.extensions.gui.loading.LoadingDialog;
import com.privolio.extensions.gui.webview.WebViewWindow;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

public class HelpersTest extends BridgeTest {
	/**
	 * Only compared with the web view's last loaded URL and passed by hand to its client's
	 * callbacks; the test drives page start and finish itself.
	 */
	private static final String PAGE = "http://127.0.0.1:1/page";

	@Test
	public void opensMarketUrlWithViewIntent() {
		UrlOpenHelper.openUrl("market://details?id=x");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=x"), intent.getData());
	}

	@Test
	public void marketUrlWithNoStoreAppOpensNothing() {
		// checkActivities(true) makes starting an intent that no activity resolves fail, so
		// openUrl has to absorb that failure for the check below to be reached.
		shadowOf(app).checkActivities(true);
		UrlOpenHelper.openUrl("market://details?id=x");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void showsPageWhenLoadedAndCloseButtonClosesIt() {
		WebViewWindow window = openPage();
		WebView web = find(window.getWindow().getDecorView(), WebView.class);
		ImageView close = find(window.getWindow().getDecorView(), ImageView.class);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// While loading, the spinner stands in front of the page: the web view and the close
		// button stay invisible until onPageFinished.
		client.onPageStarted(web, PAGE, null);
		assertTrue(printed().contains("nativeOpenUrlOnOpen()"));
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof LoadingDialog && spinner.isShowing());
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, close.getVisibility());
		client.onPageFinished(web, PAGE);
		assertFalse(spinner.isShowing());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, close.getVisibility());
		assertFalse(printed().contains("nativeOpenUrlOnClose()"));
		close.performClick();
		assertFalse(window.isShowing());
		assertTrue(printed().contains("nativeOpenUrlOnClose()"));
	}

	@Test
	public void backWhileLoadingClosesPage() {
		WebViewWindow window = openPage();
		WebView web = find(window.getWindow().getDecorView(), WebView.class);
		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
		Dialog spinner = ShadowDialog.getLatestDialog();
		// Backing out of the spinner also dismisses the page window and still reports the close to
		// the native side.
		spinner.onBackPressed();
		assertFalse(spinner.isShowing());
		assertFalse(window.isShowing());
		assertTrue(printed().contains("nativeOpenUrlOnClose()"));
	}

	@Test
	public void savesImageToGalleryUnderItsTitle() {
		// No media provider here: the shadow takes the file the provider would hand out.
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		resolver.registerOutputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1), jpeg);
		// A 4 by 3 image at 4 bytes per pixel needs 4 * 3 * 4 = 48 bytes, given both as the buffer
		// and as its length.
		NativeHelper.saveImageToGallery("shot", 4, 3, new byte[4 * 3 * 4], 4 * 3 * 4);
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("shot", insert.getContentValues().getAsString(Media.DISPLAY_NAME));
		// The bytes written to the registered stream must decode back to a 4 by 3 bitmap.
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		assertEquals(4, saved.getWidth());
		assertEquals(3, saved.getHeight());
		// The entry is completed by an update that sets IS_PENDING to 0, which is what makes a
		// pending media item visible.
		assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(Media.IS_PENDING));
	}

	@Test
	public void closeApplicationFinishesActivity() {
		NativeHelper.closeApplication();
		assertTrue(activity.isFinishing());
	}

	private WebViewWindow openPage() {
		UrlOpenHelper.openUrl(PAGE);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window instanceof WebViewWindow && window.isShowing());
		return (WebViewWindow) window;
	}
}
