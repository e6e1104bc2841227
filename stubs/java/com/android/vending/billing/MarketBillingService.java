// Stands in for the store's in-app billing service that BillingService binds to. It answers unpaid
// (user canceled) unless a test calls setPurchaseState.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MarketBillingService extends Service {
    private static final String TAG = "MarketBillingService";

    // Response codes, in the order of the client's Consts.ResponseCode
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    // Purchase state of the next purchases (0 purchased, 1 canceled, 2 refunded); null is unpaid
    private static Integer sPurchaseState = null;
    private static int sOrderCount = 0;

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return handleRequest(request);
        }
    };

    /**
     * Sets the state that purchases end in; null (the default) makes them unpaid.
     */
    public static synchronized void setPurchaseState(Integer state) {
        sPurchaseState = state;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static synchronized Bundle handleRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String type = request.getString("ITEM_TYPE");
        String itemId = request.getString("ITEM_ID");
        String payload = request.getString("DEVELOPER_PAYLOAD");
        Log.i(TAG, method + " package: " + request.getString("PACKAGE_NAME") + " type: " + type
                + " item: " + itemId + " payload: " + payload);

        Bundle response = new Bundle();
        int responseCode;
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            responseCode = "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        } else if ("REQUEST_PURCHASE".equals(method)) {
            if (itemId == null) {
                responseCode = RESULT_DEVELOPER_ERROR;
            } else if (sPurchaseState == null) {
                responseCode = RESULT_USER_CANCELED;
            } else {
                responseCode = RESULT_OK;
                response.putString("ORDER_ID", "order-" + (++sOrderCount));
                response.putInt("PURCHASE_STATE", sPurchaseState);
                response.putLong("PURCHASE_TIME", System.currentTimeMillis());
                response.putString("ITEM_ID", itemId);
                response.putString("DEVELOPER_PAYLOAD", payload);
            }
        } else {
            responseCode = RESULT_DEVELOPER_ERROR;
        }
        response.putInt("RESPONSE_CODE", responseCode);
        Log.i(TAG, method + " answered " + responseCode);
        return response;
    }
}
