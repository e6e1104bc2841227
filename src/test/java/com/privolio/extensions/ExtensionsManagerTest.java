/*
 * Checks the activity that BridgeTest starts. It must be the shared instance, with the GL view
 * placed beside FzView under the same parent, and it must map resource names to ids. Releasing the
 * IC manager must unbind its service and stop passing FzView's show events to the native side.
 */
package com.privolio.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.View;

import com.elravo.fzmobile.fzview.FzView;
import com.privolio.extensions.network.insightcenter.ICManager;

import org.junit.Test;

public class ExtensionsManagerTest extends BridgeTest {

	@Test
	public void startsWithGlViewUnderFzViewAndMapsItsResources() {
		assertSame(activity, ExtensionsManager.sharedInstance());
		GLSurfaceView glView = activity.getMainGLView();
		View fzView = activity.findViewById(activity.getResource("ICFzView"));
		assertEquals(FzView.class, fzView.getClass());
		assertSame(glView.getParent(), fzView.getParent());
		assertEquals(activity.getString(com.elravo.enchantedrealmer.R.string.app_loading),
				activity.getText(activity.getResource("AppLoading")).toString());
		assertNotNull(activity.getResources().getDrawable(activity.getResource("CloseBtnIcon")));
		assertNotNull(activity.getResources().openRawResource(activity.getResource("SplashVideo")));
		// An unknown name yields null rather than an id or an exception.
		assertNull(activity.getResource("NoSuchResource"));
	}

	@Test
	public void icReleaseUnbindsTheServiceAndStopsObservingTheView() {
		ICManager.getInstance(true).icInit("key-1", "s3cret");
		// icInit binds a service connection, and counting before release keeps the check true
		// whatever else BridgeTest already bound.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		ICManager.getInstance(false).icRelease();
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
		((FzView) activity.findViewById(activity.getResource("ICFzView"))).getObservable().onShow();
		// After release, an onShow from the view must not reach the native side, which would print
		// this line.
		assertFalse(printed().contains("nativeICOnShow()"));
	}
}
