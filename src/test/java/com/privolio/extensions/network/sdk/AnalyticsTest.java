/*
 * Checks that FlurryManager and GAManager drive the analytics libraries by reading back, through
 * Robolectric's ShadowLog, the messages FlurryAgent and GoogleAnalyticsTracker log under their
 * tags. The managers and the Korea flag are static, so the @After hook resets the flag and
 * releases any instance that is left, and each test starts again from getInstance(true).
 */
package com.privolio.extensions.network.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privolio.extensions.BridgeTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends BridgeTest {
	private static final String FLURRY = "FlurryAgent";
	private static final String GA = "GoogleAnalyticsTracker";

	@After
	public void releaseAnalytics() {
		// The flag is reset here as well as in flurryKoreaBuildUsesTheKoreaKey, because it is
		// static and would otherwise reach every later getInstance(true).
		FlurryManager.setKoreaBuild(false);
		if (FlurryManager.getInstance(false) != null) {
			FlurryManager.getInstance(false).flurryRelease();
		}
		if (GAManager.getInstance(false) != null) {
			GAManager.getInstance(false).analiticsRelease();
		}
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void flurrySessionGetsTheEventAndReleaseEndsIt() {
		FlurryManager flurry = FlurryManager.getInstance(true);
		flurry.flurrySendEvent("level_up");
		flurry.flurryRelease();
		// This is sent after release, and the expected list has no "logEvent late", so the
		// released manager must not pass it on.
		flurry.flurrySendEvent("late");
		idle();
		assertNull(FlurryManager.getInstance(false));
		assertEquals(List.of("onStartSession " + FlurryManager.FLURRY_APP_KEY, "logEvent level_up",
				"onEndSession " + FlurryManager.FLURRY_APP_KEY), logs(FLURRY));
	}

	@Test
	public void flurryKoreaBuildUsesTheKoreaKey() {
		FlurryManager.setKoreaBuild(true);
		try {
			FlurryManager.getInstance(true);
			assertEquals(List.of("onStartSession " + FlurryManager.FLURRY_APP_KEY_KOREA), logs(FLURRY));
		} finally {
			FlurryManager.setKoreaBuild(false);
		}
	}

	@Test
	public void activityPauseAndResumeEndAndStartTheFlurrySession() {
		FlurryManager.getInstance(true);
		controller.pause();
		controller.resume();
		assertEquals(List.of("onStartSession " + FlurryManager.FLURRY_APP_KEY,
				"onEndSession " + FlurryManager.FLURRY_APP_KEY,
				"onStartSession " + FlurryManager.FLURRY_APP_KEY), logs(FLURRY));
	}

	@Test
	public void gaEventReachesPageViewAndEvent() {
		GAManager ga = GAManager.getInstance(true);
		ga.analiticsSendEvent("/shop", "shop", "open", "gems", 5);
		ga.analiticsRelease();
		ga.analiticsSendEvent("/shop", "shop", "late", "gems", 5);
		idle();
		assertNull(GAManager.getInstance(false));
		// setDispatchPeriod 2 is expected once, after the tracked calls and before stopSession,
		// and the late call adds no page view or event.
		assertEquals(List.of("startNewSession " + GAManager.ACCOUNT_ID, "trackPageView /shop", "trackEvent shop open gems 5",
				"setDispatchPeriod 2", "stopSession " + GAManager.ACCOUNT_ID), logs(GA));
	}

	@Test
	public void gaItemThenTransactionAreTrackedTogether() {
		GAManager ga = GAManager.getInstance(true);
		ga.analiticsSendItem("t-1", "sku-gems", "Gems", "currency", 0.99, 2);
		// The total 1.98 is the item price 0.99 times the count 2. The tracker logs each
		// transaction with the items whose orderId matches, which here is the one t-1 item.
		ga.analiticsSendTransaction("t-1", "Play", 1.98, 0.2, 0);
		String item = "Item[orderId=t-1, sku=sku-gems, name=Gems, category=currency, price=0.99, count=2]";
		String trans = "Transaction[orderId=t-1, store=Play, total=1.98, tax=0.2, shipping=0.0]";
		assertEquals(List.of("startNewSession " + GAManager.ACCOUNT_ID, "addItem " + item, "addTransaction " + trans,
				"trackTransactions " + trans + " items [" + item + "]", "setDispatchPeriod 2"), logs(GA));
	}
}
