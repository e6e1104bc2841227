package com.privolio.extensions.network.sdk;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.privolio.extensions.ExtensionsManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Flurry backend. Only one instance is reachable at a time, held in a static field that
 * initialize sets once the lock and queue exist.
 */
public class FlurryManager extends Analitics {
	
	public static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
	public static final String FLURRY_APP_KEY_KOREA = "YOUR_FLURRY_APP_KEY_KOREA";
	private static volatile FlurryManager mFlurryManager = null;
	private static boolean mKoreaBuild = false;
	private Context mContext;
	private ArrayList<AnEvent> mEvents = null;
	private ReentrantLock mEventLock = null;
	
	public FlurryManager(Context context){
		mContext = context;
	}

	/**
	 * The lock and queue must exist before addEvent or processEvents runs. The session key follows
	 * setKoreaBuild, so call that first.
	 */
	public void initialize(){
		mEventLock = new ReentrantLock();
		mEvents = new ArrayList<AnEvent>();
		if( !mKoreaBuild ){
			FlurryAgent.onStartSession(mContext, FLURRY_APP_KEY);
		}
		else{
			FlurryAgent.onStartSession(mContext, FLURRY_APP_KEY_KOREA);
		}
		mFlurryManager = this;
	}
	
	/**
	 * This unregisters the instance, so getInstance(false) returns null until a new one is
	 * initialized. The queue is cleared under the lock; an event added to this instance later is
	 * never sent.
	 */
	public void release(){
		FlurryAgent.onEndSession(mContext);
		mEventLock.lock();
		try{
			mEvents.clear();
		}
		finally{
			mEventLock.unlock();
		}
		mFlurryManager = null;
	}

	/**
	 * Pause ends the session. Resume starts it again with the same key choice as initialize.
	 */
	public void onPause(){
		FlurryAgent.onEndSession(mContext);
	}
	
	public void onResume(){
		if( !mKoreaBuild ){
			FlurryAgent.onStartSession(mContext, FLURRY_APP_KEY);
		}
		else{
			FlurryAgent.onStartSession(mContext, FLURRY_APP_KEY_KOREA);
		}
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
	 * The queue is sent and cleared under the lock, so events added during a flush wait for the
	 * next one. An empty queue sends nothing.
	 */
	public void processEvents() {
		mEventLock.lock();
		try{
		    for (AnEvent ev: mEvents) {
		    	sendEvent(ev);
		    }
			mEvents.clear();
		}
		finally{
			mEventLock.unlock();
		}
		
	}

	public void sendEvent(AnEvent ev){
		// Null entries queued through addEvent are skipped.
		if( ev == null ) return;
		
		FlurryAgent.logEvent(ev.getEvent());
	}
	
	public static void setKoreaBuild(boolean bKorea){
		mKoreaBuild = bKorea;
	}
	
	/**
	 * With bCreate, the instance is built on the UI thread while this caller polls every 20 ms
	 * until initialize registers it. Never call it with true from the UI thread, because the
	 * posted runnable could not run while this loop spins. An interrupt ends the wait and can
	 * return null.
	 */
	public static FlurryManager getInstance(boolean bCreate){
		if( bCreate && mFlurryManager == null ){
			Activity activity = ExtensionsManager.sharedInstance();
			if( activity != null ){
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	FlurryManager fl = new FlurryManager(ExtensionsManager.sharedInstance());
				    	fl.initialize();
				    }
				});
			}
			else{
				return null;
			}
			
			while( mFlurryManager == null )
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			
		}
		return mFlurryManager;
	}
	
	/**
	 * The event is queued on the caller's thread and then flushed on the UI thread. Without an
	 * activity it stays queued until a later flush.
	 */
	public void flurrySendEvent(String eventStr){
		AnEvent flEv = new AnEvent(eventStr);
		flEv.setActionType(AnEvent.ActionType.SendEvent);

		addEvent(flEv);
		
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					FlurryManager fa = FlurryManager.getInstance(false);
					if( fa != null ){
						fa.processEvents();
					}
			    }
			});
		}
	}
	
	/**
	 * Release runs on the UI thread against whichever instance is registered at that moment.
	 */
	public void flurryRelease(){
		Activity activity = ExtensionsManager.sharedInstance();
		if( activity != null ){
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					FlurryManager fa = FlurryManager.getInstance(false);
					if( fa != null ){
						fa.release();
					}
			    }
			});
		}
	}
	
}
