/*
 * Event wrapping an Item. Callers must set action type SendItem, because with the default
 * SendEvent GAManager would cast it to GAEvent.
 */
package com.privolio.extensions.network.sdk;

import com.google.android.apps.analytics.Item;

public class GAItemEvent extends AnEvent {

	protected Item mItem;
	
	public GAItemEvent() {
		mItem = null;
	}

	public GAItemEvent(Item item) {
		mItem = item;
	}
	
	public GAItemEvent(String event) {
		super(event);
		mItem = null;
	}
	
	public void setItem(Item item){
		mItem = item;
	}
	
	public Item getItem(){
		return mItem;
	}
}
