package com.privolio.extensions.appinfo;

import android.content.pm.PackageManager;

import com.privolio.extensions.ExtensionsManager;

public class ApplicationInfo
{
	/**
	 * \brief The application's versionName, or "" when it can't be read
	 */
	public static String getAppVersionString()
	{
		ExtensionsManager activity = ExtensionsManager.sharedInstance();
		try
		{
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
