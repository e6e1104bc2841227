package com.privolio.extensions.gui.loading;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import com.privolio.extensions.ExtensionsManager;

//loading dialog
public class NativeLoading
{
	/*
	 *Brief Show process dialog
	 */
	public static void showProgressDialog()
    {
    	// The dialog is built and shown on the UI thread; with no live activity nothing is shown.
    	Activity activity = ExtensionsManager.sharedInstance();
	    if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Context cntx = ExtensionsManager.sharedInstance();
					if(cntx != null)
					{
						// A dialog still showing is dismissed first, so a later hide leaves none.
						if(mLoadDlg != null)
						{
							mLoadDlg.dismiss();
						}
						mLoadDlg = new LoadingDialog(cntx, null);
						mLoadDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						Integer strId = ExtensionsManager.sharedInstance().getResource("AppLoading");
						if(strId != null)
						{
							mLoadDlg.setMessage(cntx.getText(strId));
						}
						mLoadDlg.show();
					}
				}
			});
	    }
    }

	/*
	 *Brief Hide process dialog
	 */
	public static void hideProgressDialog()
    {
    	Activity activity = ExtensionsManager.sharedInstance();
    	// The hide runs on the UI thread after any show posted before it; the reference is
    	// cleared after dismissal.
    	if(activity != null)
    	{
    		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mLoadDlg != null)
					{
					    mLoadDlg.dismiss();
					    mLoadDlg = null;
					}
				}
			});
    	}
    }

	private static LoadingDialog mLoadDlg = null;
}
