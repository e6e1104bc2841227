/*
 * Carries the store's answers to game code on a chosen thread. ResponseHandler calls the
 * package-private post helpers from whatever thread the answer arrives on. Each helper wraps its
 * arguments in a Runnable posted to the Handler, so the abstract callbacks run on the Handler's
 * thread.
 */
package com.privolio.extensions.network.billing.gplay;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers. ResponseHandler calls the post helpers, which run the callbacks on
 * the observer's Handler.
 */
public abstract class PurchaseObserver {
    private final Activity mActivity;
    /**
     * The Handler's looper decides the thread for every callback; a main-thread Handler makes the
     * callbacks safe for UI work.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(String orderId, Consts.PurchaseState purchaseState, String productId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * Package-private, so only classes in this package can post; the arguments are captured as
     * finals when the answer arrives.
     */
    void postBillingSupported(final boolean supported, final String type) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported, type);
            }
        });
    }

    /**
     * The quantity is the purchased count PurchaseDatabase returned when the answer arrived, not a
     * value read when the Runnable runs.
     */
    void postPurchaseStateChange(final String orderId, final Consts.PurchaseState purchaseState,
            final String productId, final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(orderId, purchaseState, productId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }
}
