package com.privolio.extensions.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.gui.webview.WebViewWindow;

public class UrlOpenHelper
{
	public static void openUrl(String url)
	{
		if(url.contains("market://"))
		{
			Activity activity = ExtensionsManager.sharedInstance();
			if(activity != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					activity.startActivity(intent);
				}
				catch(ActivityNotFoundException ex)
				{
					// No app on the device opens store links; the link is not opened.
				}
			}
		}
		else
		{
	    	// The dialog is created on the UI thread because openUrl may be called from another
	    	// thread.
	    	Activity activity = ExtensionsManager.sharedInstance();
		    if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebViewWindow dialog = new WebViewWindow(ExtensionsManager.sharedInstance(), url);
						dialog.show();
					}
				});
		    }
	    }
	}
}
