package com.privolio.extensions.network.billing.gplay;

import java.util.LinkedList;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds the store's billing service, sends it requests and hands each answer to ResponseHandler.
 * Requests made before the service is connected wait until it is.
 */
public class BillingService implements ServiceConnection {
    // Debug tag
    private static final String TAG = "BillingService";

    private Context mContext;

    // The store's billing service, null while not connected
    private IMarketBillingService mService;
    private boolean mBound;

    // Requests waiting for the service to connect
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * A request to the store's billing service.
     */
    abstract class BillingRequest {
        private final String mMethod;

        BillingRequest(String method) {
            mMethod = method;
        }

        /**
         * Sends the request now if the service is connected, otherwise binds it and queues the
         * request.
         *
         * @return true if the request was sent or queued, false if the service cannot be bound
         */
        boolean runRequest() {
            if (mService != null) {
                sendRequest();
                return true;
            }
            if (mBound || bindToStore()) {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        void sendRequest() {
            Bundle request = new Bundle();
            request.putString(Consts.KEY_METHOD, mMethod);
            request.putString(Consts.KEY_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            Bundle response;
            try {
                response = mService.sendBillingRequest(request);
            } catch (RemoteException e) {
                Log.w(TAG, mMethod + " failed: " + e);
                mService = null;
                responseReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, Bundle.EMPTY);
                return;
            }
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
                    response.getInt(Consts.KEY_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
            Log.d(TAG, mMethod + ": " + responseCode);
            responseReceived(responseCode, response);
        }

        protected abstract void addParams(Bundle request);

        protected abstract void responseReceived(Consts.ResponseCode responseCode, Bundle response);
    }

    /**
     * Asks whether the store supports billing for a product type.
     */
    class CheckBillingSupported extends BillingRequest {
        private final String mProductType;

        CheckBillingSupported(String productType) {
            super(Consts.METHOD_CHECK_BILLING_SUPPORTED);
            mProductType = productType;
        }

        @Override
        protected void addParams(Bundle request) {
            request.putString(Consts.KEY_ITEM_TYPE, mProductType);
        }

        @Override
        protected void responseReceived(Consts.ResponseCode responseCode, Bundle response) {
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK, mProductType);
        }
    }

    /**
     * Asks the store to buy a product.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mProductType;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String productType, String developerPayload) {
            super(Consts.METHOD_REQUEST_PURCHASE);
            mProductId = productId;
            mProductType = productType;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected void addParams(Bundle request) {
            request.putString(Consts.KEY_ITEM_ID, mProductId);
            request.putString(Consts.KEY_ITEM_TYPE, mProductType);
            request.putString(Consts.KEY_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        protected void responseReceived(Consts.ResponseCode responseCode, Bundle response) {
            ResponseHandler.responseCodeReceived(this, responseCode);
            if (response.containsKey(Consts.KEY_ORDER_ID)) {
                ResponseHandler.purchaseResponse(mContext,
                        Consts.PurchaseState.valueOf(response.getInt(Consts.KEY_PURCHASE_STATE)),
                        response.getString(Consts.KEY_ITEM_ID),
                        response.getString(Consts.KEY_ORDER_ID),
                        response.getLong(Consts.KEY_PURCHASE_TIME),
                        response.getString(Consts.KEY_DEVELOPER_PAYLOAD));
            }
        }
    }

    /**
     * A restore-transactions request as PurchaseObserver.onRestoreTransactionsResponse names it.
     * This app never sends one.
     */
    public class RestoreTransactions {
    }

    /**
     * Asks whether billing is supported; the answer goes to ResponseHandler.
     *
     * @param type - product type, "inapp" or "subs"
     * @return true if the request was sent or queued
     */
    public boolean checkBillingSupported(String type) {
        return new CheckBillingSupported(type).runRequest();
    }

    /**
     * Asks the store to buy a product; the answer goes to ResponseHandler.
     *
     * @return true if the request was sent or queued
     */
    public boolean requestPurchase(String productId, String type, String developerPayload) {
        return new RequestPurchase(productId, type, developerPayload).runRequest();
    }

    private boolean bindToStore() {
        Intent intent = new Intent(Consts.BIND_ACTION).setPackage(Consts.STORE_PACKAGE);
        mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            Log.e(TAG, "could not bind to the store's billing service");
        }
        return mBound;
    }

    /**
     * Unbinds the store's billing service if it is bound.
     */
    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
            mService = null;
        }
    }

    /**
     * Unbinds the service and drops the requests still waiting for it.
     */
    public void onDestroy() {
        unbind();
        mPendingRequests.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "billing service connected");
        mService = IMarketBillingService.Stub.asInterface(service);
        // A failed send drops the service; the rest wait for the next connection.
        while (mService != null && !mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().sendRequest();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "billing service disconnected");
        mService = null;
    }
}
