package com.privolio.extensions.network.billing;

/**
* Base class for billing implementations.
* 
*/
public abstract class BillingInterface {
	
	/**
	 * Constructor.
	 * 
	 */
	public BillingInterface() {

	}
		
	/* events */
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();
		
	public abstract void initialize();
	public abstract void release();	
	/**
	 * makePurchase buys the product last given here. BillingManager's does nothing while no id
	 * has been set.
	 */
	public abstract void setProductId(String productId);
	public abstract void makePurchase();	

	
    // The callback called whenever the product is initialized
    public static native void nativeBillingOnGotProduct(String productIdentifier);

    // The callback called whenever the purchase is successful
    public static native void nativeBillingOnSuccess(String transactionIdentifier, String productIdentifier);

    // The callback called whenever the purchase is recorded
    public static native void nativeBillingOnRecord(String productIdentifier);
    
    // The callback called whenever the purchase is canceled
    public static native void nativeBillingOnCanceled(String productIdentifier);
    
    // The callback called whenever the purchase is processed, waiting for complete at server
    public static native void nativeBillingOnProcess(String productIdentifier);
    
    // The callback called whenever the purchase is failed
    public static native void nativeBillingOnFailed(String productIdentifier);
	
}
