/*
 * Base class for one social-network post. It holds the text, link, description, action and a sent
 * flag, and subclasses add fields specific to each network.
 */
package com.privolio.extensions.network.social;

public abstract class SNMessage {
	public enum Action {
		Feed,
		Photo,
		UsedPromo,
	}
	
	public enum Type {
		Facebook,
		Twitter,
	}
		
	protected boolean mSended;
	protected String mMessage;
	protected Action mAction;
	protected String mLink;
	protected String mDescr;
	
	public SNMessage() {
		clearData();
	}
	
	public SNMessage(String message) {
		clearData();
		mMessage = message;
	}
	
	/**
	 * Both constructors start from these defaults. A message built without text keeps mMessage as
	 * null, and every message is a Feed until setAction is called.
	 */
	private void clearData() {
		mSended = false;
		mMessage = null;
		mAction = Action.Feed;
		mLink = null;
		 mDescr = null;
	}
	
	public void setSended( boolean sended ) {
		mSended = sended;
	}
	public boolean isSended() {
		return mSended;
	}
	
	public void setAction( Action action ) {
		mAction = action;
	}
	public Action getAction() {
		return mAction;
	}
	public String getMessage( ) {
		return mMessage;
	}
	public void setLink( String link ) {
		mLink = link;
	}
	public String getLink( ) {
		return mLink;
	}
	 public void setDescription( String descr ) {
		 mDescr = descr;
	 }
	 public String getDescription() {
		 return mDescr;
	 }
}
