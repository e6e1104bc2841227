/*
 * Holds a post's text parts plus an optional bitmap for photo posts, and composes them into a
 * single capped status string for TwitterManager.
 */
package com.privolio.extensions.network.social;

import android.graphics.Bitmap;
import android.util.Log;

public class TwitterMessage extends SNMessage {
	private Bitmap mBitmap = null;
	
	public TwitterMessage(String message) {
		super(message);
	}
	
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Equal only to the very same object, so two messages with identical text are still different
	 * messages.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			return false;
		}
		
		if (this == obj) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Joins message, description and link with no separators, skipping any that are null. Actions
	 * other than UsedPromo, Feed and Photo give "". Over 140 characters, only the first 139 are
	 * kept; example: 150 characters become 139.
	 */
	public String getMessage() {
		String retValue = "";
		final int MAX_MSG_LEN = 140;
		
		switch (mAction) {
		case UsedPromo:
		case Feed:
			try {
				if (mMessage != null) {
					retValue += mMessage;
				}
				if (mDescr != null) {
					retValue += mDescr;
				}
				if (mLink != null) {
					retValue += mLink;
				}
			} catch (Exception ex) {
				Log.e("TwitterMessage" ,"Post to feed (Exception): " + ex.getLocalizedMessage());
				retValue = "";
			}
			break;
		case Photo:
			if (mMessage != null) {
				retValue += mMessage;
			}
			if (mDescr != null) {
				retValue += mDescr;
			}
			if (mLink != null) {
				retValue += mLink;
			}
			break;
		default:
			break;
		}
		
		if (retValue.length() > MAX_MSG_LEN) {
			retValue = retValue.substring(0, MAX_MSG_LEN - 1);
		}
		
		return retValue;
	}
}
