/*
 * Connects a GetJar reward-page purchase flow to native code. The constructor registers the
 * instance statically. getjarInit stores the app token and optional public key, then builds the
 * GetJar context and reward page on the UI thread. getjarPurchase stores product data and shows
 * the page there. GetJar returns results to RewardsReceiver, which forwards four response types to
 * native methods. Initialization has to complete before a purchase, because purchase uses the page
 * that initialize creates.
 */
package com.privolio.extensions.network.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.getjar.sdk.response.BlacklistedResponse;
import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.DeviceUnsupportedResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;
import com.privolio.extensions.ExtensionsManager;

import java.util.Set;

public class GetJarExManager {
	
	private static final String TAG = "GetJarExManager";
    /**
     * Volatile so that the polling loop in getInstance sees the constructor's assignment made on
     * the UI thread.
     */
    private static volatile GetJarExManager mGetJarExManager = null;
	private Context mContext;
	/**
	 * The context and the reward page stay null until initialize succeeds.
	 */
	GetJarContext mGjContext;
	GetJarPage mRewardPage;
	private String mAppToken, mPublicKey;
	private String mProductId;
	private String mProductName;
	private String mProductDescr;
	private int mProductAmount;
	private int mProductPrice;
    
	/**
	 * Registers itself at once, so the getInstance loop ends as soon as the UI-thread runnable
	 * constructs an instance. Token and key start empty rather than null, so initialize can call
	 * isEmpty on them.
	 */
	public GetJarExManager(Context context){
		mContext = context;
		mAppToken = "";
		mPublicKey = "";
		mGetJarExManager = this;
	}
	
	public void setAppToken(String appToken){
		mAppToken = appToken;
	}
	
	public void setPublicKey(String publicKey){
		mPublicKey = publicKey;
	}
	public void setProductData(String prodId, String prodName,
			String prodDescr, int amount, int prodPrice){
		mProductId = prodId;
		mProductName = prodName;
		mProductDescr = prodDescr;
		mProductAmount = amount;
		mProductPrice = prodPrice;
	}
	
	public void purchase(){
		try{
			// Any exception, including one from a null page before initialize, is caught, and it
			// is logged only when it has a message.
			mRewardPage.setConsumableProduct(mProductId, mProductName, mProductDescr, mProductPrice);
			mRewardPage.showPage();
		}
		catch(Exception e){
			if (e.getMessage() != null) {
				Log.d(TAG, "Purchase Exception: " + e.getMessage());
			}
		}
	}
	
	public void initialize(){
		try{
			// An empty key selects the createContext overload without a public key. A null key, as
			// release leaves it, throws here and the catch handles it.
			if( mPublicKey.isEmpty() ){
				// The cast requires mContext to be an Activity, which is the case when getInstance
				// builds the instance.
				mGjContext = GetJarManager.createContext(mAppToken, mContext,
						new RewardsReceiver((Activity)mContext));
			}
			else{
				mGjContext = GetJarManager.createContext(mAppToken, mPublicKey,
						mContext, new RewardsReceiver((Activity)mContext));
			}
			
			mRewardPage = new GetJarPage(mGjContext);
		}
		catch(Exception e){
			if (e.getMessage() != null) {
				Log.d(TAG, "initialize Exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Clears only the credentials; the context, the page and the static registration remain, so
	 * getInstance(false) still returns this object.
	 */
	public void release(){
		mAppToken = null;
		mPublicKey = null;
	}
	
	public void onResume(){
	}
	
	/**
	 * Unlike the analytics managers, the runnable only constructs the instance; initialize runs
	 * later through getjarInit.
	 */
	public static GetJarExManager getInstance(boolean bCreate){
		if( bCreate && mGetJarExManager == null ){
			Activity activity = ExtensionsManager.sharedInstance();
			if( activity != null ){
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	new GetJarExManager(ExtensionsManager.sharedInstance());
				    }
				});
			}
			else{
				return null;
			}
			
			while( mGetJarExManager == null )
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			
		}
		return mGetJarExManager;
	}
	
	/**
	 * Credentials are stored on this object, but the object initialized is whichever one is
	 * registered; the two match when the caller came from getInstance.
	 */
	public void getjarInit(String appToken, String publicKey){
		setAppToken(appToken);
		setPublicKey(publicKey);
		
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GetJarExManager gj = GetJarExManager.getInstance(false);
					if( gj != null ){
						gj.initialize();
					}
			    }
			});
		}
	}
	
	public void getjarPurchase(String productId, String productName,
			String productDescr, int amount, int prodPrice){
		// Stored before posting, so the UI-thread purchase reads the new values; a second call
		// before that runnable runs overwrites them.
		setProductData(productId, productName, productDescr, amount, prodPrice);
		
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GetJarExManager gj = GetJarExManager.getInstance(false);
					if( gj != null ){
						gj.purchase();
					}
			    }
			});
		}
	}
	
	public void getjarRelease(){
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GetJarExManager gj = GetJarExManager.getInstance(false);
					if( gj != null ){
						gj.release();
					}
			    }
			});
		}
	}
	
	/**
	 * Non-static inner class, so each receiver is tied to the GetJarExManager that created it.
	 */
	public class RewardsReceiver extends ResultReceiver {
		// The handler argument is ignored; results are delivered without a handler.
		public RewardsReceiver(Activity handler) {
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Every value in the bundle is checked, so one result can fire several native
			// callbacks. Values of other types are ignored, and resultCode is not read.
			Set<String> set = resultData.keySet();
			for (String key : set) {
				Object value = resultData.get(key);
				if (value instanceof PurchaseSucceededResponse) {
					PurchaseSucceededResponse response = (PurchaseSucceededResponse) value;
					nativeOnPurchaseSucceeded(response.getProductId(), response.getTransactionId());
				} else if (value instanceof CloseResponse) {

					nativeOnUIClosed();
					
				} else if (value instanceof DeviceUnsupportedResponse) {

					nativeOnDeviceUnsupported();
					
				} else if (value instanceof BlacklistedResponse) {

					nativeOnBlacklisted();
					
				}
			}
		}
	}
	
	/**
	 * Implemented in native code; the library that provides them must be loaded before a GetJar
	 * result arrives, or the call fails with UnsatisfiedLinkError.
	 */
	native static private void nativeOnPurchaseSucceeded(String productId, String transactionId);
	native static private void nativeOnUIClosed();
	native static  private void nativeOnDeviceUnsupported();
	native static private void nativeOnBlacklisted();
	
}
