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

		// Each call hands its own title and image to its UI-thread task.
		// ARGB_8888 uses 4 bytes per pixel, so dataSize must be at least width*height*4, e.g.
		// 20000 for 100x50.
		final Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
		buf.order(ByteOrder.nativeOrder());//pixel data comes in the native byte order
		photo.copyPixelsFromBuffer(buf);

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
							// Any failure inserting into the gallery is ignored.
							String sharedUri = MediaStore.Images.Media.insertImage(cntx.getContentResolver(), photo, fileName, "Enchanted Realm for Android");
					       Uri.parse(sharedUri);
						}
						catch(Exception ex)
						{
						}
					}
				}
			});
		}
	}
	
	/**
	 * \brief Close the native application
	 */
	public static void closeApplication()
	{
	    // With no live activity (after onDestroy) there is nothing to close.
	    Activity activity = ExtensionsManager.sharedInstance();
	    if(activity != null)
	    	activity.finish();
	}
}
