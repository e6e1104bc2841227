package com.privolio.extensions.network.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.network.billing.gplay.BillingService;
import com.privolio.extensions.network.billing.gplay.Consts;
import com.privolio.extensions.network.billing.gplay.PurchaseDatabase;
import com.privolio.extensions.network.billing.gplay.PurchaseObserver;
import com.privolio.extensions.network.billing.gplay.ResponseHandler;

/**
 * Google Play in-app billing that reports purchase results to native code through
 * GPlayPurchaseObserver. One global instance is kept in mBilling, which the constructor sets.
 */
public class BillingManager extends BillingInterface {
    // Debug tag
    private static final String TAG = "GPlayBillingManager";
    
    // Application context
    private Context mContext;


    // Developer payload sent with purchase requests
    private String mPayloadContents = null;

    // The helper object
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    private Handler mHandler;

    // The purchase observer
    private GPlayPurchaseObserver mPurchaseObserver;
    
    // The product identifier
    private String mProductId;
    
    // Application external ID
    private String mAppId;

    // Gloabal instance
    private static volatile BillingManager mBilling = null;
    
    /**
     * Default construcor.
     * 
     * @param context
     */
    public BillingManager(Context context) {
		mContext = context;
		mPayloadContents = null;
		mHandler = null;
		mPurchaseObserver = null;
		mBillingService = null;
		mPurchaseDatabase = null;
		mProductId = null;
		mAppId = null;
        // getInstance polls this static field to learn that creation on the UI thread has
        // finished.
        mBilling = this;
    }
    

    /**
     *  Releases the billing and destroys the billing service.
     *
     */
    public void onDestroy()
    {
        // Requires a prior initialize(), because it uses mBillingService. Release runs first so
        // the service is unbound before it is destroyed.
        this.release();
        mBillingService.onDestroy();
        ExtensionsManager.sharedInstance().unregisterBillingManager(mBilling);
        mBilling = null;
    }    
    
    /**
     * Initializes the Billing.
     *
     */
    public void initialize() {
        // The no-argument Handler binds to the calling thread's looper, so initialize must run on
        // a looper thread. getInstance runs it on the UI thread.
        mHandler = new Handler();
        mPurchaseObserver = new GPlayPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(ExtensionsManager.sharedInstance());
        mPurchaseDatabase = new PurchaseDatabase(ExtensionsManager.sharedInstance());
        // The observer is registered before any purchase can be made, so every response reaches
        // the native callbacks.
        ResponseHandler.register(mPurchaseObserver);
        ExtensionsManager.sharedInstance().registerBillingManager(mBilling);
    }

    /**
     * Releases all.
     * 
     */
    public void release() {
        // Unregister before clearing fields, so no response is routed to this observer afterwards.
        ResponseHandler.unregister(mPurchaseObserver);
        mPurchaseDatabase.close();
        mBillingService.unbind();
        
        mHandler = null;
        mProductId = null;
        mAppId = null;
        mPurchaseObserver = null;
   }
    
    
    /**
     * Checks whether a Billing available or not.
     * 
     * @return true is Billing service is available. false - if unavailable
     */
    public boolean isBillingAvailable() {
       	// Queried again on every makePurchase call. "inapp" selects one-time products rather than
       	// "subs".
       	return mBillingService.checkBillingSupported("inapp");
    }

    
    /**
     * Sets application extrenal ID.
     * 
     * @param strId String ID
     */
    public void setAppId(String strId) {
        mAppId = strId;
    }
     
    
    /**
     * Sets product ID.
     * 
     * @param strId String ID
     */
    public void setProductId(String strId) {
        mProductId = strId;
    }
    
    
    /**
     * Sends a request to purchase the product identified by the current product identifier.
     * 
     */
    public void makePurchase() {
    	// With no product id, or with billing unsupported, nothing is requested and no native
    	// callback fires.
    	if (mProductId != null && isBillingAvailable()) {
            Log.d(TAG, "buying product with sku: " + mProductId);
            try {
                // Nothing gives mPayloadContents a non-null value. A false result or an exception
                // here fires no native callback.
                if (!mBillingService.requestPurchase(mProductId, "inapp", mPayloadContents)) {
                    Log.e(TAG, "Error: Billing is not supported");
                }
            } catch (Exception eInner) {
            }
    	}
    }
    
    
    /**
     * Implementation of {@code PurchaseObserver} that forwards purchase events
     * to the native callbacks.
     *
     */
    private class GPlayPurchaseObserver extends PurchaseObserver {

        public GPlayPurchaseObserver(Handler handler) {
            // mContext must be an Activity, or this cast throws ClassCastException.
            super((Activity) mContext, handler);
        }

        /**
         * Logs whether Billing service is supported.
         * 
         */
        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.i(TAG, "supported: " + supported);
            
            // A null type is handled like "inapp".
            if (type != null && !type.equals("inapp")) {
                if (type.equals("subs")) {
                    Log.i(TAG, "Subscriptions is supported!");
                } else {
                    Log.i(TAG, "Subscriptions are not supported!");
                }
            } 
            else {
                if (supported) {
                    Log.i(TAG, "In-app is supported!");
                }
                else {
                    Log.i(TAG, "Billing is not supported!");
                }
            }
        }

        /**
         * Handles a change of the purchase state.
         * 
         * @param orderId - order ID
         * @param purchaseState - purchase state
         * @param productId - product ID
         * @param quantity - amount 
         * @param purchaseTime - purchase time
         * @param developerPayload
         */
        @Override
        public void onPurchaseStateChange(String orderId, Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload) {
        	Log.i(TAG, "onPurchaseStateChange() itemId: " + productId + " " + purchaseState);
 
        	// Only PURCHASED and CANCELED are told apart. Every other state reaches native code as
        	// a failure.
        	if (purchaseState == Consts.PurchaseState.PURCHASED) {
        		BillingInterface.nativeBillingOnSuccess(orderId, productId);
            }
        	else if (purchaseState == Consts.PurchaseState.CANCELED) {
        		BillingInterface.nativeBillingOnCanceled(productId);
            }
            else {
            	BillingInterface.nativeBillingOnFailed(productId);
            }
        }

        /**
         * Handles the response to a purchase request.
         * 
         * @param request - the request to purchase the product.
         * @param responseCode - response code
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            // RESULT_OK only means the request reached the server. The final result arrives later
            // through onPurchaseStateChange, so native code gets OnProcess here, not OnSuccess.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase for product: " + request.mProductId + " was successfully sent to server");
                BillingInterface.nativeBillingOnProcess(request.mProductId);
            } 
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
                BillingInterface.nativeBillingOnCanceled(request.mProductId);
            } 
            else {
                Log.i(TAG, "purchase failed");
                BillingInterface.nativeBillingOnFailed(request.mProductId);
            }
        }

        /**
         * Handles the response to a Restore Transactions request.
         * 
         * @param request - the request sent of Restore Transactions state
         * @param responseCode responses codes
         */
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }
    
    @Override
    public void onStart()
    {
    }
    
    @Override
    public void onStop()
    {
    }
    
    @Override
    public void onPause()
    {
    }
    
    @Override
    public void onResume()
    {
    }
    
	public static BillingManager getInstance() {	
			
        // create billing instance on the UI thread
	    if (mBilling == null) {
	    	Activity activity = ExtensionsManager.sharedInstance();
	        if (activity != null) {
	            // The constructor sets mBilling, and initialize then registers the instance with
	            // ExtensionsManager.
	            activity.runOnUiThread(new Runnable() {
	                public void run() {
	                	BillingInterface billing = new BillingManager(ExtensionsManager.sharedInstance());
	                	billing.initialize();
	                }
	            });
	            
	            // just wait
	            int count = 5;
	            // From a background thread this polls at most 5 times at 20 ms, about 100 ms, and
	            // returns null if the task has not run by then. On the UI thread runOnUiThread
	            // runs the task at once, so mBilling is already set.
	            while (mBilling == null) {
	                try {
	                    Thread.sleep(20);
	                } catch (InterruptedException e) {
	                }
	                if (--count == 0) break;
	            }
	        }
	    }
	    
		return mBilling;		
	}

	 /**
	  * Sets application extrenal ID.
	  *
	  * @param strAppId - developer's application extrenal ID
	 */ 
    public void billingSetAppId(String strAppId)
    {
    	// A null id keeps the previous app id.
    	if (strAppId != null) setAppId(strAppId);
    }
	
    /**
     * Sends a request to make a purchase of the product on the UI thread.
     *
     * @param strId - product identifier
     */ 
    public void billingMakePurchase(final String strId)
    {
        if (strId != null) {
            // The id is stored on the caller's thread, but the purchase runs later on the UI
            // thread. A second call before then replaces the id.
            setProductId(strId);
            Activity activity = ExtensionsManager.sharedInstance();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // getInstance creates and initializes a manager if none exists yet.
                        BillingInterface billing = BillingManager.getInstance();
                        if (billing != null) {
                            billing.makePurchase();
                        }
                    }
                });
            }
        }
 
    }
    
    /**
     * Releases all resources on the UI thread.
     * 
     */ 
    public void billingRelease()
    {
        Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    BillingInterface billing = BillingManager.getInstance();
                    if (billing != null) {
                        billing.release();
                    }
                }
            });
        }
    }

}
