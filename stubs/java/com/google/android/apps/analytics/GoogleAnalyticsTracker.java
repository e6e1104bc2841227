// Stand-in for Google Analytics v1's GoogleAnalyticsTracker: keeps the session, stages items and
// transactions, and logs (android.util.Log) what it is given.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker sInstance = null;

	private String mAccountId = null;
	private final List<Item> mItems = new ArrayList<Item>();
	private final List<Transaction> mTransactions = new ArrayList<Transaction>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	private void log(String msg) {
		Log.i(TAG, mAccountId == null ? msg + " (no session)" : msg);
	}

	public synchronized void startNewSession(String accountId, Context context) {
		mAccountId = accountId;
		log("startNewSession " + accountId);
	}

	public synchronized void stopSession() {
		log("stopSession " + mAccountId);
		mAccountId = null;
	}

	public synchronized void trackPageView(String pageUrl) {
		log("trackPageView " + pageUrl);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		log("trackEvent " + category + " " + action + " " + label + " " + value);
	}

	/**
	 * This is only logged here. The library sends queued hits to Google Analytics every that many
	 * seconds, and this stub sends nothing.
	 */
	public synchronized void setDispatchPeriod(int dispatchPeriod) {
		log("setDispatchPeriod " + dispatchPeriod);
	}

	public synchronized void addItem(Item item) {
		mItems.add(item);
		log("addItem " + item);
	}

	public synchronized void addTransaction(Transaction transaction) {
		mTransactions.add(transaction);
		log("addTransaction " + transaction);
	}

	public synchronized void trackTransactions() {
		for (Transaction t : mTransactions) {
			List<Item> items = new ArrayList<Item>();
			for (Item i : mItems) {
				if (t.getOrderId() == null ? i.getOrderId() == null : t.getOrderId().equals(i.getOrderId())) {
					items.add(i);
				}
			}
			log("trackTransactions " + t + " items " + items);
		}
		mTransactions.clear();
		mItems.clear();
	}
}
