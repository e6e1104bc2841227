/*
 * Base queued analytics event holding an event name and an action type. Both constructors default
 * the type to SendEvent, so a subclass routed differently needs setActionType.
 */
package com.privolio.extensions.network.sdk;

public class AnEvent {
	public enum ActionType {
		SendEvent,		
		SendItem,
		SendTransaction,
	}
	
	protected String 		mEvent;
	protected ActionType 	mActionType;
	
	public AnEvent(){
		mEvent = null;
		mActionType = ActionType.SendEvent;
	}
	
	public AnEvent(String event){
		mEvent = event;
		mActionType = ActionType.SendEvent;
	}
	
	public String getEvent(){
		return mEvent;
	}
	
	public void setActionType(ActionType acType){
		mActionType = acType;
	}
	
	public ActionType getActionType(){
		return mActionType;
	}
}
