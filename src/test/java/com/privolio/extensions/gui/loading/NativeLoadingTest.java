/*
 * Checks that the loading dialog shows the mapped AppLoading text and hides again, even when show
 * and a double hide come from a thread other than the main one.
 */
package com.privolio.extensions.gui.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.privolio.extensions.BridgeTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NativeLoadingTest extends BridgeTest {

	@Test
	public void showsLoadingTextAndHides() {
		NativeLoading.showProgressDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getText(activity.getResource("AppLoading")).toString(),
				shadowOf((LoadingDialog) dialog).getMessage().toString());
		NativeLoading.hideProgressDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void hidesTwiceFromWorkerThreadBeforeShowHasRun() throws InterruptedException {
		Thread engine = new Thread(() -> {
			NativeLoading.showProgressDialog();
			NativeLoading.hideProgressDialog();
			NativeLoading.hideProgressDialog();
		});
		engine.start();
		engine.join();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoadingDialog);
		assertFalse(dialog.isShowing());
	}
}
