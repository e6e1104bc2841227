/*
 * Event that carries a page view, action, label and integer value, so one event can produce a
 * page-view hit and an event hit together.
 */
package com.privolio.extensions.network.sdk;

import com.google.android.apps.analytics.Transaction;

public class GAEvent extends AnEvent {	
	
	protected String 				mPageView;
	protected String 				mAction;
	protected String 				mLabel;
	protected int 					mValue;
	protected Transaction			mTrans;
	
	public GAEvent(){
		clearData();
	}
	
	public GAEvent(String event){
		super(event);
		clearData();
	}
	
	/**
	 * Runs after the superclass constructor, so the event name and action type it set are kept and
	 * only these fields are reset to null and zero.
	 */
	private void clearData(){
		mPageView = mAction = mLabel = null;
		mValue = 0;
	}
	
	public void setPageView(String page){
		mPageView = page;
	}
	
	public String getPageView(){
		return mPageView;
	}
	
	public void setAction(String action){
		mAction = action;
	}
	
	public String getAction(){
		return mAction;
	}
	
	public void setLabel(String label){
		mLabel = label;
	}
	
	public String getLabel(){
		return mLabel;
	}
	
	public void setValue(int value){
		mValue = value;
	}
	
	public int getValue(){
		return mValue;
	}
}
