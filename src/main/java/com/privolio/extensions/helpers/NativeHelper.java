package com.privolio.extensions.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.privolio.extensions.ExtensionsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeHelper
{
	/**
	 * \brief Save the image to the gallery
	 * \param fileName The image title
	 * \param width The width of the image
	 * \param height The height of the image
	 * \param data The image RGBA data
	 * \param dataSize The image data buffer size
	 */
	public static void saveImageToGallery(String fileName, int width, int height, byte[] data, int dataSize)
	{
		//The context is null now, activity onDestroy 
		if(ExtensionsManager.sharedInstance() == null)
			return;

		// Stored in statics for the UI-thread task, which clears them; a second call before it
		// runs overwrites them.
		mTitle = fileName;
		// ARGB_8888 uses 4 bytes per pixel, so dataSize must be at least width*height*4, e.g.
		// 20000 for 100x50.
		mPhoto = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
		buf.order(ByteOrder.nativeOrder());//pixel data comes in the native byte order
		mPhoto.copyPixelsFromBuffer(buf);

		Activity activity = ExtensionsManager.sharedInstance();
		if(activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Context cntx = ExtensionsManager.sharedInstance();
					if(cntx != null)
					{
						try
						{
							// Any failure inserting into the gallery is ignored, and the statics
							// are still cleared.
							String sharedUri = MediaStore.Images.Media.insertImage(cntx.getContentResolver(), mPhoto, mTitle, "Enchanted Realm for Android");
					       Uri.parse(sharedUri);
						}
						catch(Exception ex)
						{
						}
					}
	
					mPhoto = null;
					mTitle = null;
				}
			});
		}
	}
	
	/**
	 * \brief Close the native application
	 */
	public static void closeApplication()
	{
	    // Needs a live activity; sharedInstance() is not checked here.
	    ExtensionsManager.sharedInstance().finish();
	}
	
	//The shared image bitmap
	private static Bitmap mPhoto = null;
	//The shared image title
	private static String mTitle = null;
}
