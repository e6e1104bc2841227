/*
 * Runs purchases through BillingManager against a bound MarketBillingService whose answer the test
 * chooses. It then checks the native callbacks printed into BridgeTest's capture and the rows
 * written to the purchases database. Answers arrive asynchronously, so tests wait with idleUntil
 * for the expected callback line. An unset purchase state is treated as unpaid.
 */
package com.privolio.extensions.network.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.privolio.extensions.BridgeTest;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.network.billing.gplay.Consts;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BillingManagerTest extends BridgeTest {

	@After
	public void unpay() {
		MarketBillingService.setPurchaseState(null);
	}

	/** Binds the store's billing service stand-in for the intent BillingService uses, as Android would. */
	private void storeInstalled() {
		// Matches the intent by both action and store package, so only a bind for exactly that
		// pair reaches this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.BIND_ACTION).setPackage(Consts.STORE_PACKAGE),
				new ComponentName(app, MarketBillingService.class),
				Robolectric.buildService(MarketBillingService.class).create().get().onBind(null));
	}

	/** Rows of PurchaseDatabase's table that match, read from the SQLite file itself. */
	private long recorded(String where, String... args) {
		File file = app.getDatabasePath("purchases.db");
		// No database file means nothing was ever recorded, so the count is 0 rather than a
		// failure to open.
		if (!file.exists()) {
			return 0;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "order_history", where, args);
		} finally {
			db.close();
		}
	}

	@Test
	public void unpaidPurchaseIsCanceledAndNotRecorded() {
		storeInstalled();
		BillingManager billing = BillingManager.getInstance();
		billing.billingSetAppId("app-1");
		billing.billingMakePurchase("gold_pack");
		idleUntilPrinted("nativeBillingOnCanceled(gold_pack)");
		assertFalse(printed().contains("nativeBillingOnProcess"));
		assertFalse(printed().contains("nativeBillingOnSuccess"));
		assertEquals(0, recorded(null));
	}

	@Test
	public void paidPurchaseSucceedsAndIsRecordedRefundedOneFails() {
		storeInstalled();
		MarketBillingService.setPurchaseState(Consts.PurchaseState.PURCHASED.ordinal());
		BillingManager.getInstance().billingMakePurchase("gold_pack");
		idleUntil("success", () -> printed().contains("nativeBillingOnSuccess("));
		// The success line carries the order id before the product, as in
		// nativeBillingOnSuccess(<id>, gold_pack); the group captures the id so its row can be
		// looked up.
		Matcher m = Pattern.compile("nativeBillingOnSuccess\\((.+), gold_pack\\)").matcher(printed());
		assertTrue(printed(), m.find());
		// The process callback must be printed before the success callback of the same purchase.
		assertTrue(printed().indexOf("nativeBillingOnProcess(gold_pack)") < m.start());
		// The test expects the state column to read 0 for a purchased order.
		assertEquals(1, recorded("order_id=? AND product_id=? AND state=?", m.group(1), "gold_pack", "0"));

		MarketBillingService.setPurchaseState(Consts.PurchaseState.REFUNDED.ordinal());
		BillingManager.getInstance().billingMakePurchase("gold_pack");
		idleUntilPrinted("nativeBillingOnFailed(gold_pack)");
		// A refunded answer adds a row with state 2 and reports failure, not cancellation.
		assertEquals(1, recorded("product_id=? AND state=?", "gold_pack", "2"));
		assertFalse(printed().contains("nativeBillingOnCanceled"));
	}

	@Test
	public void withoutTheStoreServiceNothingIsAsked() {
		// Binding by this action fails, so no service is ever asked and no native callback is
		// printed.
		shadowOf(app).declareActionUnbindable(Consts.BIND_ACTION);
		BillingManager.getInstance().billingMakePurchase("gold_pack");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MarketBillingService").isEmpty());
		assertFalse(printed().contains("nativeBilling"));
	}

	@Test
	public void releaseAndDestroyUnbindAndStopAnswers() {
		storeInstalled();
		BillingManager billing = BillingManager.getInstance();
		billing.billingMakePurchase("gold_pack");
		idleUntilPrinted("nativeBillingOnCanceled(gold_pack)");
		billing.billingRelease();
		// Releasing unbinds the one connection made for the purchases above.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		// Released: the store is asked again but its answer reaches no native callback.
		int asked = ShadowLog.getLogsForTag("MarketBillingService").size();
		billing.billingMakePurchase("gold_pack");
		// The service logs under its own tag each time it is asked, so a higher log count shows
		// that the request reached it.
		idleUntil("store asked", () -> ShadowLog.getLogsForTag("MarketBillingService").size() > asked);
		shadowOf(Looper.getMainLooper()).idle();
		// Equal first and last positions mean that only the earlier canceled callback was ever
		// printed.
		assertEquals(printed().indexOf("nativeBillingOnCanceled"), printed().lastIndexOf("nativeBillingOnCanceled"));

		controller.pause().stop().destroy();
		// Destroying the activity unbinds a second connection and clears BillingManager's
		// instance.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(BillingManager.getInstance());
		// The activity again, as after a restart, for BridgeTest's @After to stop.
		controller = Robolectric.buildActivity(ExtensionsManager.class).setup();
	}
}
