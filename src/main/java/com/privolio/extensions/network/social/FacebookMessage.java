/*
 * Holds the fields of one Facebook post and turns them into a request Bundle whose keys depend on
 * the action. For Feed the keys are link, picture, name, caption and description. For Photo the
 * bundle holds a PNG-encoded bitmap plus an upload method.
 */
package com.privolio.extensions.network.social;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class FacebookMessage extends SNMessage {
	private Bitmap mBitmap;
	private String mCaption;
	private String mPictureLink;
	private String mName;
	
	 public FacebookMessage(String message) {
		 super(message);
		 mBitmap = null;
		 mCaption = null;
		 mPictureLink = null;
		 mName = null;
	 }
	
	 public void setBitmap( Bitmap bitmap ){
		mBitmap = bitmap;
	 }
	 
	 public Bitmap getBitmap( ) {
		 return mBitmap;
	 }
	 
	 public void setCaption( String caption ){
		 mCaption = caption;
	 }
	 public String getCaption() {
		 return mCaption;
	 }

	 public void setPictureLink( String pictureLink ) {
		 mPictureLink = pictureLink;
	 }
	 public String getPictureLink( ) {
		 return mPictureLink;
	 }
	 
	 public void setName( String name ) {
		 mName = name;
	 }
	 
	 public String getName( ) {
		 return mName;
	 }
	 
	 /**
	  * Returns an empty bundle for UsedPromo. For Feed, a key is added only when its field is not
	  * null. The "caption" key takes mName and the "name" key takes mCaption, and any non-null
	  * message is put under "message" as an empty string.
	  */
	 public Bundle getBundle( ) {
		 Bundle b = new Bundle();
		 switch( mAction ) {
		 case Feed:
			 try {
				 if( mMessage != null ) {
					 b.putString("message", "");
				 }
				 if( mLink != null ) {
					 b.putString("link", mLink);
				 }
				 if( mPictureLink != null ) {
					 b.putString("picture", mPictureLink);
				 }
				 if( mName != null ) {
					 b.putString("caption", mName);
				 }
				 if( mCaption != null ) {
					 b.putString("name", mCaption);
				 }
				 if( mDescr != null ) {
					 b.putString("description", mDescr);
				 }
			 } catch(Exception ex ) {
				 Log.e("FacebookMessage", "Post to Feed (Exception): " + ex.getLocalizedMessage());
			 }
			 break;
		 case Photo:
		     try {
		            ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            // PNG is lossless, so the quality value of 75 has no effect. The bitmap is
		            // dropped after encoding, so a second Photo call fails inside the try, logs
		            // the error, and returns a bundle with no picture.
		            mBitmap.compress (Bitmap.CompressFormat.PNG, 75, stream);
		            byte[] byteArray = stream.toByteArray ();
		            
		            b.putString("method", "photos.upload");
		            b.putByteArray("picture", byteArray);
		        	 if( mMessage != null ) {
						 b.putString("message", mMessage);
		        	 }

		        	 mBitmap = null;
		            
		        } catch( Exception ex ) {
		        	 Log.e("FacebookMessage", "Post photo (Exception): " + ex.getLocalizedMessage() );
		        }
			 break;
		 default:
			 break;
		 }
		 return b;
	 }
}
