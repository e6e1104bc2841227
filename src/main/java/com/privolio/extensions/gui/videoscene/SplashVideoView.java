package com.privolio.extensions.gui.videoscene;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.privolio.extensions.ExtensionsManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen splash video view. Completion, error, skip and the noVideo case all end by calling
 * nativeNotifyVideoPlaybackEnd.
 */
public class SplashVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private String mVideoFile;		///<The video file path
	private boolean mCanSkip;		///<Whether the video can be skipped
	private int mDelayVal;			///<Delay before the video starts playing
	private Context mContext;
	///<The singleton instance of the splash video view
	private static SplashVideoView mSplash = null;

	private boolean mNoVideo;

	/*
	 *Brief Constructor for the class
	 */
	public SplashVideoView(Context context)
	{
		super(context);
		mContext = context;
		this.setOnErrorListener(this);
		this.setOnCompletionListener(this);

		mCanSkip = false;
		mDelayVal = 0;
		mNoVideo = false;
		mVideoFile = "";

		// Every construction becomes the shared instance, replacing any earlier one; getInstance
		// waits for this assignment.
		mSplash = this;
	}

	/*
	 *Brief Set whether can player skip video
	 */
	public void setCanSkip(Boolean canSkip)
	{
		mCanSkip = canSkip;
	}

	/*
	 *Brief Set delay time for the video
	 */
	public void setDelay(int delayVal)
	{
		mDelayVal = delayVal;
	}

	/*
	 *Brief Get delay time for the video
	 *Return Delay time for the video
	 */
	public int getDelay()
	{
		return mDelayVal;
	}

	/**
	 * \brief Set whether to skip playing the video
	 * \param noVideo Whether the video is not played
	 */
	public void setNoVideo(Boolean noVideo)
	{
		mNoVideo = noVideo;
	}

	/*
	 *Brief Get whether the video is skipped
	 *Return Whether the video is not played
	 */
	public boolean getNoVideo()
	{
		return mNoVideo;
	}
	
	/*
	 *Brief Play video
	 */
	public void startPlayVideo()
	{
		Uri uri = Uri.parse(mVideoFile);
		setVideoURI(uri);
		this.requestFocus();

		// With noVideo set, the view is never added to the layout and the end is reported at once.
		if(!mNoVideo)
		{
			// The GL view stays hidden while the video shows; removeSplashVideoView restores it.
			ExtensionsManager.sharedInstance().addViewToMainLayout(this);
			ExtensionsManager.sharedInstance().setGlViewVisible(false);
			start();
		}
		else
			notifyVideoPlaybackEnd();
	}

	/*
	 *Brief Play video
	 *Param videoFile Video file path
	 */
	public void playVideo(String videoFile)
	{
		mVideoFile = videoFile;

		// The delay is in milliseconds. The Handler binds to the calling thread's looper, so the
		// delayed start runs on that thread, which is the UI thread when called from
		// playSplashVideo.
		if(getDelay() > 0)
		{
			final Handler handler = new Handler();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
			    public void run()
			    {
			        // One-shot: the timer's thread ends with this task.
			        timer.cancel();
			        handler.post(new Runnable()
			        {
			        	public void run()
			            {
			            	// The delayed start plays the shared instance, not necessarily this
			            	// one.
			            	SplashVideoView splash = SplashVideoView.getInstance(false);
			            	splash.startPlayVideo();
			            }
			        });
			    }
			}, getDelay());
		}
		else
		{
			startPlayVideo();
		}
	}
	
	/*
	 *Brief Handle error event
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		notifyVideoPlaybackEnd();
		// Handled here, so VideoView shows no error dialog of its own, whose button would report
		// the end again.
		return true;
	}

	/*
	 *Brief Callback while pause event
	 */
	public void onPause()
	{
		suspend();
	}

	/*
	 *Brief Callback while resume event
	 */
	public void onResume()
	{
		resume();
	}

	/*
	 *Brief Release the object
	 */
	public void relese()
	{
		// Only drops the shared reference; playback and layout are left as they are.
		mSplash = null;
	}

	/*
	 *Brief Notify the native application video playback end
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
	    notifyVideoPlaybackEnd();
	}

	/*
	 *Brief Handle touch event on the view
	 */
	@Override
    public boolean onTouchEvent(MotionEvent ev)
	{
		// Touches are always consumed, but only a skippable video that is playing stops and
		// reports its end.
		if (isPlaying() && mCanSkip) {
			stopPlayback();
			notifyVideoPlaybackEnd();
		}
	    return true;
	}

	/*
	 *Brief Handle key event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back skips under the same conditions; menu and home are swallowed, other keys go to
		// VideoView.
		if (keyCode == KeyEvent.KEYCODE_BACK && isPlaying() && mCanSkip) 
		{
			stopPlayback();
			notifyVideoPlaybackEnd();
			return true;
	    } 
		else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode ==  KeyEvent.KEYCODE_HOME) 
		{
			return true;
	    }
	
	    return 	super.onKeyDown(keyCode, event);
	}
	
	private void notifyVideoPlaybackEnd()
	{
		nativeNotifyVideoPlaybackEnd();
	}

	/*
	 *Brief Get the sigleton instance
	 */
	public static SplashVideoView getInstance(boolean bCreate)
	{
		// On the UI thread runOnUiThread runs the constructor immediately; elsewhere the loop
		// polls every 20 ms until it has run. An interrupt stops the wait and may return null.
		if(bCreate && mSplash == null)
		{
			Activity activity = ExtensionsManager.sharedInstance();
			if(activity != null)
			{
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						new SplashVideoView(ExtensionsManager.sharedInstance());
					}
				});
				
				while(mSplash == null) {
					try {
						Thread.sleep(20);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		}
		return mSplash;
	}

	/**
	 * \brief Remove the views from the main layout
	 */
	public void removeSplashVideoView()
	{
		Activity activity = ExtensionsManager.sharedInstance();
		if(activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SplashVideoView splashView = getInstance(false);
					if(splashView != null) 
					{
						// Layout changes are undone only when startPlayVideo made them; the
						// instance is released either way, so getInstance(true) later builds a new
						// one.
						if(!splashView.getNoVideo())
						{
							ExtensionsManager.sharedInstance().removeViewFromMainLayout(splashView);
							ExtensionsManager.sharedInstance().setGlViewVisible(true);
							ExtensionsManager.sharedInstance().getMainGLView().setFocusable(true);
							ExtensionsManager.sharedInstance().getMainGLView().requestFocusFromTouch();
						}
						
						splashView.relese();
					}
				}
			});
		}
	}

	/**
	 * \brief Play the splash video
	 * \param canSkip Whether the player can skip the video
	 * \param noVideo Whether the video is not played
	 * \param iDelay The delay time to play the video
	 */
	public void playSplashVideo(boolean canSkip, boolean noVideo, int iDelay)
	{
		// Settings go to this object, but playback uses the shared instance. Without a
		// "SplashVideo" resource nothing plays and native code is never notified.
		setCanSkip(canSkip);
		setNoVideo(noVideo);
		setDelay(iDelay);
		Activity activity = ExtensionsManager.sharedInstance();
		if(activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SplashVideoView splashView =  getInstance(false);
					if(splashView != null)
					{
						Integer splashVideoId = ExtensionsManager.sharedInstance().getResource("SplashVideo");
						if(splashVideoId != null)
						{
							splashView.playVideo("android.resource://" + ExtensionsManager.sharedInstance().getPackageName() + "/" + splashVideoId);
						}
					}
				}
			});
		}
	}

	//The native playback end notification funciton
	private static native void nativeNotifyVideoPlaybackEnd();
}
