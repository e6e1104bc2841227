/*
 * Routes the store's answers from BillingService to the one registered PurchaseObserver. Support
 * checks and response codes go straight to the observer's post helpers. A purchase answer is first
 * written to PurchaseDatabase, so the observer also gets the product's purchased count. All
 * methods are static and synchronized on the class, so a register or unregister cannot interleave
 * with a delivery.
 */
package com.privolio.extensions.network.billing.gplay;

import android.content.Context;
import android.util.Log;

/**
 * Passes the store's answers to the registered PurchaseObserver and records purchases in
 * PurchaseDatabase.
 */
public class ResponseHandler {
    // Debug tag
    private static final String TAG = "ResponseHandler";

    // The one registered observer, null when none
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Replaces any earlier observer; only the latest one hears answers.
     */
    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * The identity check keeps an old observer's unregister from dropping a newer observer that
     * registered after it.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    /**
     * With no observer the answer is dropped, not queued for a later registration.
     */
    public static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported, type);
        }
    }

    public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * Records a purchase and tells the observer about its state.
     */
    public static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload) {
        // The database is opened and closed per answer, and the purchase is recorded even when no
        // observer is registered.
        PurchaseDatabase db = new PurchaseDatabase(context);
        // The returned count already includes this order when its state is PURCHASED.
        int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
        db.close();
        Log.d(TAG, productId + " " + purchaseState + ", quantity: " + quantity);

        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(orderId, purchaseState, productId, quantity,
                    purchaseTime, developerPayload);
        }
    }
}
