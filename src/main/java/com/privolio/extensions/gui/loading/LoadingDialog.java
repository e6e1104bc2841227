package com.privolio.extensions.gui.loading;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while something loads. Backing out of it also cancels the dialog it belongs to.
 */
public class LoadingDialog extends ProgressDialog
{
	private Dialog mOwner;

	public LoadingDialog(Context context, Dialog owner)
	{
		super(context);
		mOwner = owner;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if(mOwner != null)
		{
			mOwner.cancel();
		}
	}
}
