package com.privolio.extensions;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * A part of the game that ExtensionsManager hands the activity's lifecycle to once registered.
 */
public abstract class ExtensionsModule {
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	/**
	 * @return true when the module used the key up
	 */
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
