/*
 * Event wrapping a Transaction. Callers must set action type SendTransaction so that
 * GAManager.processEvents passes it to sendTransaction instead of casting it to GAEvent.
 */
package com.privolio.extensions.network.sdk;

import com.google.android.apps.analytics.Transaction;

public class GATransactionEvent extends AnEvent{
	
	protected Transaction mTrans;
	
	public GATransactionEvent(){
		mTrans = null;
	}
	
	public GATransactionEvent(Transaction trans){
		mTrans = trans;
	}
	
	public GATransactionEvent(String event){
		super(event);
		mTrans = null;
	}
	
	public void setTransaction(Transaction trans){
		mTrans = trans;
	}
	
	public Transaction getTransaction(){
		return mTrans;
	}
	
}
