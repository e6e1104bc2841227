/*
 * Runs the game as a single activity whose lifecycle fans out to plug-ins. The native library
 * loads with the class, and onCreate builds the layout, sets the engine renderer and publishes the
 * activity through sharedInstance. Each lifecycle callback then goes to the named modules in
 * registration order, then to the billing managers. Pause and resume also reach FlurryManager and
 * the GL view. Activity results also reach FacebookManager, and a key press goes to modules until
 * one of them takes it.
 */
package com.privolio.extensions;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elravo.enchantedrealmer.R;
import com.privolio.extensions.network.billing.BillingInterface;
import com.privolio.extensions.network.billing.BillingManager;
import com.privolio.extensions.network.insightcenter.ICManager;
import com.privolio.extensions.network.sdk.FlurryManager;
import com.privolio.extensions.network.social.FacebookManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import standin.EngineRenderer;

/**
 * The game's activity: it loads the native engine, shows the game's GL view with the Insight Center
 * view over it, and hands its lifecycle on to the registered modules and billing managers.
 */
public class ExtensionsManager extends Activity
{
	/**
	 * The library loads when the class is initialized, so it is in place before onCreate hands the
	 * GL view its EngineRenderer.
	 */
	static
	{
		System.loadLibrary("enchantedrealm");
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so static callers such as ApplicationInfo see null
	 * outside that span.
	 */
	private static ExtensionsManager mInstance = null;

	// Resource names the extensions ask for, mapped to this app's resource ids
	private final HashMap<String, Integer> mResources = new HashMap<String, Integer>();
	/**
	 * LinkedHashMap keeps registration order for the callbacks; registering an existing name
	 * replaces the module but keeps its original place, and unregistering an unknown name does
	 * nothing.
	 */
	private final LinkedHashMap<String, ExtensionsModule> mModules = new LinkedHashMap<String, ExtensionsModule>();
	/**
	 * A list, so one manager registered twice gets every callback twice, and unregistering removes
	 * one occurrence at a time.
	 */
	private final ArrayList<BillingInterface> mBillingManagers = new ArrayList<BillingInterface>();
	private FrameLayout mMainLayout;
	private GLSurfaceView mGLView;

	/**
	 * The live activity; null before onCreate and after onDestroy.
	 */
	public static ExtensionsManager sharedInstance()
	{
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Published right after super.onCreate, so code that runs while the layout inflates can
		// already reach the activity.
		mInstance = this;
		mResources.put("AppLoading", R.string.app_loading);
		mResources.put("CloseBtnIcon", R.drawable.close_btn);
		mResources.put("SplashVideo", R.raw.splash_video);
		mResources.put("ICFzView", R.id.fzView);

		// The layout must be set before the lookups below, which fail with null views if the ids
		// are not in it.
		setContentView(R.layout.main);
		mMainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		mGLView = (GLSurfaceView) findViewById(R.id.glView);
		mGLView.setRenderer(new EngineRenderer());
	}

	/**
	 * @return the resource id for that name, or null when the game has none
	 */
	public Integer getResource(String name)
	{
		// Unknown names give null, so callers must check before unboxing the Integer.
		return mResources.get(name);
	}

	public GLSurfaceView getMainGLView()
	{
		return mGLView;
	}

	public void setGlViewVisible(boolean visible)
	{
		// INVISIBLE rather than GONE keeps the GL view's place and size in the frame layout.
		mGLView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void addViewToMainLayout(View view)
	{
		// A FrameLayout draws later children on top, so an added view fills the screen over the GL
		// view and earlier additions.
		mMainLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void removeViewFromMainLayout(View view)
	{
		mMainLayout.removeView(view);
	}

	public void registerModule(String name, ExtensionsModule module)
	{
		mModules.put(name, module);
	}

	public void unregisterModule(String name)
	{
		mModules.remove(name);
	}

	public void registerBillingManager(BillingInterface billing)
	{
		mBillingManagers.add(billing);
	}

	public void unregisterBillingManager(BillingInterface billing)
	{
		mBillingManagers.remove(billing);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Each loop walks a copy, so a module or manager that registers or unregisters during its
		// callback causes no ConcurrentModificationException; the change applies from the next
		// callback.
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			module.onStart();
		}
		for(BillingInterface billing : new ArrayList<BillingInterface>(mBillingManagers))
		{
			billing.onStart();
		}
	}

	@Override
	protected void onStop()
	{
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			module.onStop();
		}
		for(BillingInterface billing : new ArrayList<BillingInterface>(mBillingManagers))
		{
			billing.onStop();
		}
		// super.onStop runs last, after every module and manager has stopped, mirroring onStart
		// where super runs first.
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			module.onPause();
		}
		for(BillingInterface billing : new ArrayList<BillingInterface>(mBillingManagers))
		{
			billing.onPause();
		}
		// getInstance(false) may give null here, and only then is the Flurry call skipped.
		FlurryManager flurry = FlurryManager.getInstance(false);
		if(flurry != null)
		{
			flurry.onPause();
		}
		// The GL view pauses after the plug-ins and resumes before them in onResume, so the two
		// methods mirror each other.
		mGLView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
		FlurryManager flurry = FlurryManager.getInstance(false);
		if(flurry != null)
		{
			flurry.onResume();
		}
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			module.onResume();
		}
		for(BillingInterface billing : new ArrayList<BillingInterface>(mBillingManagers))
		{
			billing.onResume();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			module.onActivityResult(requestCode, resultCode, data);
		}
		// The activity result reaches FacebookManager after the modules, and only when an instance
		// exists.
		FacebookManager facebook = FacebookManager.getInstance(false);
		if(facebook != null)
		{
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			// The first module that returns true takes the key; later modules never see it and the
			// activity's default handling is skipped.
			if(module.onKeyDown(keyCode, event))
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Only ICManager modules and BillingManager billing objects are told of the destroy; other
		// modules and managers get no call here.
		for(ExtensionsModule module : new ArrayList<ExtensionsModule>(mModules.values()))
		{
			if(module instanceof ICManager)
			{
				((ICManager) module).onDestroy();
			}
		}
		for(BillingInterface billing : new ArrayList<BillingInterface>(mBillingManagers))
		{
			if(billing instanceof BillingManager)
			{
				((BillingManager) billing).onDestroy();
			}
		}
		// Cleared before super.onDestroy so sharedInstance stops handing out an activity that is
		// being torn down.
		mInstance = null;
		super.onDestroy();
	}
}
