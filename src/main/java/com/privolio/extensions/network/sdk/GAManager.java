/*
 * Queues Google Analytics hits and sends them on the UI thread through the shared
 * GoogleAnalyticsTracker. Each analiticsSend method builds a typed event, adds it under the lock,
 * then posts a runnable that looks up the registered instance with getInstance(false) and calls
 * processEvents. processEvents picks a send method from each event's action type and then empties
 * the queue. initialize must run before any add, since it creates the lock, list and tracker;
 * release stops the session and unregisters the instance.
 */
package com.privolio.extensions.network.sdk;

import android.app.Activity;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;
import com.privolio.extensions.ExtensionsManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class GAManager extends Analitics {
	public static final String ACCOUNT_ID = "YOUR_GA_ACCOUNT_ID";
	public static final String ACCOUNT_ID_KOREA = "YOUR_GA_ACCOUNT_ID_KOREA";
    /**
     * Volatile so that a thread polling in getInstance sees the write that initialize makes on the
     * UI thread.
     */
    private static volatile GAManager mGAManager = null;
    /**
     * Chooses which account ID initialize passes to startNewSession; set it through setKoreaBuild
     * before initialize, since a running session keeps its account.
     */
    private static boolean mKoreaBuild = false;
    private Context mContext;
    private GoogleAnalyticsTracker mTracker = null;
    private ArrayList<AnEvent> mEvents = null;
    private ReentrantLock mEventLock = null;
    
	public GAManager(Context context){
		mContext = context;
	}
	
	/**
	 * The lock and queue are created before the static field is assigned, so a caller that leaves
	 * the getInstance polling loop never sees an instance whose lock is still null.
	 */
	public void initialize(){
		mEventLock = new ReentrantLock();
		mEvents = new ArrayList<AnEvent>();
		mTracker = GoogleAnalyticsTracker.getInstance();
		if( !mKoreaBuild ){
			mTracker.startNewSession(ACCOUNT_ID, mContext);
		}
		else{
			mTracker.startNewSession(ACCOUNT_ID_KOREA, mContext);
		}
		mGAManager = this;
	}
	
	/**
	 * This unregisters the instance; getInstance(false) returns null afterwards. The queue is
	 * cleared under the lock; an event added to this instance later is never sent.
	 */
	public void release(){
		mTracker.stopSession();
		mEventLock.lock();
		try{
			mEvents.clear();
		}
		finally{
			mEventLock.unlock();
		}
		mTracker = null;
		mGAManager = null;
	}
	
	public void onPause(){		
	}
	
	public void onResume(){
	}
	
	public void addEvent(AnEvent ev) {
		mEventLock.lock();
		try{
			mEvents.add(ev);
		}
		finally{
			mEventLock.unlock();
		}
	}

	/**
	 * Holds the same lock as addEvent, so an add from another thread waits until the whole batch
	 * is sent and cleared. Each event is cast to the class that matches its action type, so the
	 * type and class must agree.
	 */
	public void processEvents() {
		mEventLock.lock();
		try{
		    for (AnEvent ev: mEvents) {
		    	switch(ev.getActionType()){
		    		case SendEvent:{
		    			sendEvent((GAEvent)ev);
		    			break;
		    		}
		    		case SendItem:{
		    			sendItem((GAItemEvent)ev);
		    			break;
		    		}
		    		case SendTransaction:{
		    			sendTransaction((GATransactionEvent)ev);
		    		}
		    	}
		    }
			mEvents.clear();
		}
		finally{
			mEventLock.unlock();
		}
	}
	
	/**
	 * One GAEvent gives two hits: a page view, then an event whose category is the event name,
	 * with action, label and value. Afterwards the dispatch period is set to 2 seconds.
	 */
	public void sendEvent(GAEvent ev){
		if( ev == null ) return;
		
		mTracker.trackPageView(ev.getPageView());
		mTracker.trackEvent(ev.getEvent(), ev.getAction(),
                            ev.getLabel(), ev.getValue());
		mTracker.setDispatchPeriod(2);
	}
	
	/**
	 * Adds the transaction, calls trackTransactions straight away, then sets the same 2-second
	 * dispatch period as sendEvent.
	 */
	public void sendTransaction(GATransactionEvent ev){
		if( ev == null ) return;
		mTracker.addTransaction(ev.getTransaction());
		mTracker.trackTransactions();
		mTracker.setDispatchPeriod(2);
	}
	
	/**
	 * Only adds the item to the tracker; it is submitted when a later sendTransaction calls
	 * trackTransactions.
	 */
	public void sendItem(GAItemEvent ev){
		if( ev == null ) return;
		mTracker.addItem(ev.getItem());
	}
	
	public static void setKoreaBuild(boolean bKorea){
		mKoreaBuild = bKorea;
	}
	
	/**
	 * With bCreate the instance is built and initialized on the UI thread while this caller sleeps
	 * in 20 ms steps until it is registered. From the UI thread this loop would keep the runnable
	 * from running. An interrupt ends the wait, and the result may then be null.
	 */
	public static GAManager getInstance(boolean bCreate){
		if( bCreate && mGAManager == null ){
			Activity activity = ExtensionsManager.sharedInstance();
			if( activity != null ){
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	GAManager ga = new GAManager(ExtensionsManager.sharedInstance());
				    	ga.initialize();
				    }
				});
			}
			else{
				return null;
			}
				
			while( mGAManager == null )
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			
		}
		return mGAManager;
	}
		
	/**
	 * Adds to this instance's queue, but the runnable flushes whichever instance is registered
	 * when it runs. Example: ("menu","ui","tap","play",1) gives a page view for menu and an event
	 * ui/tap/play with value 1.
	 */
	public void analiticsSendEvent(String pageStr, String eventStr, String actionStr, String labelStr, int value){
		GAEvent gaEv = new GAEvent(eventStr);
		gaEv.setActionType(AnEvent.ActionType.SendEvent);
		gaEv.setPageView(pageStr);
		gaEv.setAction(actionStr);
		gaEv.setLabel(labelStr);
		gaEv.setValue(value);
		
		addEvent(gaEv);
		
		// Without an activity the event stays queued until a later send call on the same instance
		// flushes it.
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GAManager ga = GAManager.getInstance(false);
					if( ga != null ){
						ga.processEvents();
					}
			    }
			});
		}
	}
	
	public void analiticsSendItem(String itemID, String itemSKU, String itemName, String itemCategory,
			double itemPrice, int itemCount){
		// Item.Builder takes ID, SKU, price and count as required values; category and name are
		// optional setters.
		GAItemEvent itemEv = new GAItemEvent(new Item.Builder(itemID, itemSKU, itemPrice, itemCount)
									            .setItemCategory(itemCategory)
									            .setItemName(itemName)
									            .build());
		itemEv.setActionType(AnEvent.ActionType.SendItem);
		
		addEvent(itemEv);
		
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GAManager ga = GAManager.getInstance(false);
					if( ga != null ){
						ga.processEvents();
					}
			    }
			});
		}
	}
	
	public void analiticsSendTransaction(String transId, String storeName, double totalPrice,
			double totalTax, double shippingCost){
		// Transaction.Builder requires the transaction ID and total price; tax, store name and
		// shipping cost are optional.
		GATransactionEvent transEv = new GATransactionEvent(new Transaction.Builder(transId, totalPrice)
						                                            .setTotalTax(totalTax)
						                                            .setStoreName(storeName)
						                                            .setShippingCost(shippingCost)
						                                            .build());
		transEv.setActionType(AnEvent.ActionType.SendTransaction);
		
		addEvent(transEv);
		
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GAManager ga = GAManager.getInstance(false);
					if( ga != null ){
						ga.processEvents();
					}
			    }
			});
		}
	}
	
	/**
	 * Called off the UI thread, the release runnable is queued behind the flush runnables posted
	 * earlier, so those flushes run before the session stops.
	 */
	public void analiticsRelease(){
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					GAManager ga = GAManager.getInstance(false);
					if( ga != null ){
						ga.release();
					}
			    }
			});
		}
	}
}
