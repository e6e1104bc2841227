/*
 * Bridges native code to Facebook posting on Android, keeping one shared instance in a static
 * field that the native-facing methods reach through getInstance. A message is built on the
 * caller's thread and stored as the last message. post then runs on the UI thread: if the session
 * is invalid it authorizes first and saves the token to Activity preferences, and then it sends
 * the message by its action, either as an Open Graph action or as a photo upload. facebookInit
 * must run before any posting, because initialize creates the Facebook objects and restores a
 * saved token. Outcomes go back to native code through static native callbacks.
 */
package com.privolio.extensions.network.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.privolio.extensions.ExtensionsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONObject;

public class FacebookManager extends Social {
	/**
	 * The constructor writes this field on the UI thread while getInstance polls it from another
	 * thread, so it is volatile to make that write visible to the polling loop.
	 */
	private static volatile FacebookManager mFbManager = null;
	
	private static final String FACEBOOK_ID_MAPPED = "id_mapped";
	private static final String FACEBOOK_USER_ID = "user_id";

	
	private static final String RESPONSE_ID = "id";
	private String mAppId;
	private String mFbGroupId;
	private Context mContext;
    private Facebook mFacebook = null;
    private SharedPreferences mPrefs;
    private AsyncFacebookRunner mAsyncRunner = null;
    
    private FacebookMessage mLastMessage = null;
    
    private boolean mPostToWall = false;
    
    //OpenGraph implementation fields
    private String mBackendServer;
    private String mScriptUri;
    private String mAppNamespace;
    private String mDefaultObject;
    private String mDefaultAction;
    private String mRequiredFieldName;
    private int mObjectFieldIndex;
    private int mActionFieldIndex;
    private int mRequiredFieldIndex;
    
    final int AUTHORIZE_ACTIVITY_REQUEST_CODE = Activity.RESULT_OK;
    
    /**
     * All of these permissions are requested together in a single authorize dialog.
     */
    String [] permissions = {
    		"offline_access",
            "read_stream",
            "publish_stream",
            "publish_actions",
            "user_photos",
            "publish_checkins",
            "photo_upload",
            "user_games_activity",
            "friends_games_activity",
             };
    
    /**
     * Besides setting defaults, the constructor makes the new object the shared instance. Creating
     * a second manager replaces the first one for every caller of getInstance.
     */
    public FacebookManager( Context context ) {
    	mContext = context;
    	
    	//Init with default params value
    	mAppId = "";
    	mFbGroupId = "";
    	
    	//Default values for Open Graph
    	mBackendServer = "";
    	mScriptUri = "";
    	mAppNamespace = "";
    	mDefaultObject = "quest";
    	mDefaultAction = "complete";
    	mRequiredFieldName = "required";
    	// These indices point into the message text after it is split on underscores in
    	// postOGAction: by default, field 0 is the object, field 1 the action, and field 2 is
    	// compared with mRequiredFieldName.
    	mObjectFieldIndex = 0;
    	mActionFieldIndex = 1;
    	mRequiredFieldIndex = 2;
    	mPostToWall = false;

    	mFbManager = this;
    }
    
    public void setAppId( String appId ) {
    	mAppId = appId;
    }
    
    public void setGroupId( String groupId ) {
    	mFbGroupId = groupId;
    }
    
    public void setPostToWall( boolean post ) {
    	mPostToWall = post;
    }
    
    public boolean isPostToWall( ) {
    	return mPostToWall;
    }

    /**
     * Must run before post, postOGAction, postToWall or postPicture, because it creates mFacebook,
     * mAsyncRunner and mPrefs. mContext must be an Activity, since the preferences come from the
     * Activity. The app id is read here, so setAppId has to come first.
     */
    public void initialize() {
    	mFacebook = new Facebook( mAppId );
    	mAsyncRunner = new AsyncFacebookRunner(mFacebook);
    	
    	mPrefs = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		// A stored expiry of 0 is treated as no saved value, and the SDK default is left in place.
		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}
    }
    
    /**
     * After this call, getInstance(false) returns null, so queued UI-thread runnables that look up
     * the instance do nothing.
     */
    public void release( ) {
    	mLastMessage = null;
    	mAsyncRunner = null;
    	mFacebook = null;
    	mFbManager = null;
    }
    
    public void onResume( ) {
    }

    /**
     * Passes the authorization dialog's activity result to the SDK. initialize must already have
     * run, because mFacebook is used directly.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    public void addMessage( SNMessage msg ) {
    	mLastMessage = (FacebookMessage)msg;
    }
    
	/**
	 * With a valid session, it posts the stored message at once. Otherwise it opens the authorize
	 * dialog and posts only on success. On cancel or error, it reports "not authorized" and does
	 * not send the message.
	 */
	public void post( ) {
		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize((Activity)mContext,
				permissions,
				AUTHORIZE_ACTIVITY_REQUEST_CODE,
                new Facebook.DialogListener() {
					@Override
					public void onCancel() {
						nativeFbOnNotAuthorized();
					}

					@Override
					public void onComplete(Bundle values) {
						// The token and expiry are committed before posting, so the next
						// initialize can restore this session without asking again.
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("access_token",
								mFacebook.getAccessToken());
						editor.putLong("access_expires",
								mFacebook.getAccessExpires());
						editor.commit();
						nativeFbOnAuthorized();
						postMessage();
					}

					@Override
					public void onError(DialogError e) {
						nativeFbOnNotAuthorized();
					}

					@Override
					public void onFacebookError(FacebookError error) {
						nativeFbOnNotAuthorized();
					}
            });
		} else {
			postMessage();
		}
	}
	
	/**
	 * Builds an Open Graph object URL from the message and posts the action to
	 * me/namespace:action. Example with default settings and namespace ns: the message
	 * "quest_complete_required" splits into quest, complete and required. The object type becomes
	 * ns:quest, the path becomes me/ns:complete, and mPostToWall becomes true. A message with no
	 * underscore supplies only the object, and the default action is used.
	 */
	public void postOGAction( FacebookMessage msg) {
		String actionNameStr = mDefaultAction;
		String objectNameStr = mDefaultObject;
		String[] openGraphData = msg.getMessage().split("_");
		if( openGraphData.length > mObjectFieldIndex ) {
			objectNameStr = openGraphData[mObjectFieldIndex];
		}
		if( openGraphData.length > mActionFieldIndex ) {
			actionNameStr = openGraphData[mActionFieldIndex];
		}
		// mPostToWall changes only when a third field exists. With two fields, the earlier value
		// stays.
		if( openGraphData.length > mRequiredFieldIndex ) {
			mPostToWall = openGraphData[mRequiredFieldIndex].equals(mRequiredFieldName);
		}
		String objTypeStr = mAppNamespace + ":" + objectNameStr;
		String locale = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// The message's values are URL-encoded; a null field appears as the text "null".
		String objURL = mBackendServer + mScriptUri + 
				  "?fb:app_id=" + mAppId +
				  "&og:type=" + objTypeStr +
				  "&og:locale=" + locale + "_" + country +
				  "&og:title=" + Uri.encode(msg.getCaption()) +
				  "&og:description=" + Uri.encode(msg.getDescription()) +
				  "&og:image=" + Uri.encode(msg.getPictureLink()) +
				  "&body=" + Uri.encode(msg.getName());
		Log.d("FB OpenGraph", "OG URL: " + objURL);
		Bundle params = new Bundle();
		// The object URL is sent under a key named after the object, for example "quest".
		params.putString(objectNameStr, objURL);

		String path = "me/" + mAppNamespace + ":" + actionNameStr;

		// The message is marked as sent when the request is queued, before any reply arrives. A
		// failed request still leaves it marked.
		msg.setSended(true);

		mAsyncRunner.request(path, params, "POST", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				Log.i("FaceBook Manager", response);
				// A successful action clears the wall-post flag on the shared instance.
				FacebookManager fb = FacebookManager.getInstance(false);
				if (fb != null) {
					fb.setPostToWall(false);
				}
				nativeFbOnPostMessageSuccess();
			}

			public void onIOException(IOException e, Object state) {
				nativeFbOnPostFailed();
			}

			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				nativeFbOnPostFailed();
			}

			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				nativeFbOnPostFailed();
			}

			public void onFacebookError(FacebookError e, Object state) {
				nativeFbOnPostFailed();
			}
		}, null);
	}
    
	/**
	 * Clears the wall-post flag first. If the bundle is null, nothing is sent and no native
	 * callback runs. Exceptions thrown while queuing the request are reported as a failed post.
	 */
	public void postToWall(FacebookMessage msg) {
		setPostToWall(false);

		try {
			Bundle params = msg.getBundle();
			if (params != null) {
				msg.setSended(true);
				mAsyncRunner.request("me/feed", params, "POST",
						new AsyncFacebookRunner.RequestListener() {
							@Override
							public void onComplete(String response,
									Object state) {
								Log.i("FaceBook Manager", response);
								nativeFbOnPostMessageSuccess();
							}

							public void onIOException(IOException e,
									Object state) {
								nativeFbOnPostFailed();
							}

							public void onFileNotFoundException(
									FileNotFoundException e, Object state) {
								nativeFbOnPostFailed();
							}

							public void onMalformedURLException(
									MalformedURLException e, Object state) {
								nativeFbOnPostFailed();
							}

							public void onFacebookError(FacebookError e,
									Object state) {
								nativeFbOnPostFailed();
							}
						}, null);
			}
		} catch (Exception ex) {
			Log.e("FaceBook Manager", "Can't post to facebook - "
					+ ex.toString());
			nativeFbOnPostFailed();
		}
	}

	/**
	 * Uploads the message's bitmap and then tries to tag the uploaded photo for mFbGroupId. The
	 * request is marked as sent before it is queued.
	 */
	public void postPicture(FacebookMessage msg) {
		try {
			Bundle params = msg.getBundle();

			msg.setSended(true);
			
			// The graph path is null, so the request's target comes from the method entry that
			// getBundle puts in the Photo bundle.
			mAsyncRunner.request(null, params, "POST", new AsyncFacebookRunner.RequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						try {
							JSONObject json = new JSONObject(response);

							if (json.has("object_id")) {
								// If the reply contains an object_id, the photo is tagged for the
								// group id at position 1,1 through a blocking request made on the
								// callback's thread.
								Bundle params = new Bundle();

								params.putString("to", mFbGroupId);
								params.putString("x", "1");
								params.putString("y", "1");
								
								String respId = json.getString("object_id");
								String tagResponse = "";
								
								try {
									tagResponse = mFacebook.request(respId + "/tags", params, "POST");
								} catch (Exception ex) {
									// A failed tag is only logged. tagResponse stays empty, and
									// that empty text is what gets logged next.
									if( ex.getLocalizedMessage() != null ) {
										Log.e("FaceBook Manager", "Add tag (Exception): " + ex.getLocalizedMessage());
									}
								}
								
								Log.i("FaceBook Manager", tagResponse);
							} else {
								Log.i("FaceBook Manager", "Can`t add Tag to photo - " + response);
							}
						} catch (Exception e) {
							Log.i("FaceBook Manager", "Can`t add Tag to photo - " + response);
						} 
						
						// Picture success is reported whether or not the reply could be parsed or
						// the tag was added.
						nativeFbOnPostPictureSuccess();
					}

					public void onIOException(IOException e, Object state) {
						if( e.getLocalizedMessage() != null ) {
							Log.e("FaceBook Manager", "Post Picture (IOExeption): " + e.getLocalizedMessage());
						}
						nativeFbOnPostFailed();
					}

					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						if( e.getLocalizedMessage() != null ) {
							Log.e("FaceBook Manager", "Post Picture (FileNotFoundException): " + e.getLocalizedMessage());
						}
						nativeFbOnPostFailed();
					}

					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						if( e.getLocalizedMessage() != null ) {
							Log.e("FaceBook Manager", "Post Picture (MalformedURLException): " + e.getLocalizedMessage());
						}
						nativeFbOnPostFailed();
					}

					public void onFacebookError(FacebookError e, Object state) {
						if( e.getLocalizedMessage() != null ) {
							Log.e("FaceBook Manager", "Post Picture (FacebookError): " + e.getLocalizedMessage());
						}
						nativeFbOnPostFailed();
					}

				}, null
			);
		} catch (Exception ex) {
			Log.d("FaceBook Manager", "Can't post to facebook - "+ ex.toString());
			nativeFbOnPostFailed();
		}
	}

    /**
     * mLastMessage must be set before this runs. Feed and UsedPromo both go through Open Graph
     * rather than me/feed, and any other action sends nothing and reports nothing.
     */
    private void postMessage() {
    	FacebookMessage msg = mLastMessage;
    	SNMessage.Action action = msg.getAction();
    	switch( action ) {
    	case Feed:
    	case UsedPromo:
    		postOGAction(msg);
    		break;
    	case Photo:
    		postPicture(msg);
    		break;
    	default:
    		break;
    	}
    }
    
	/**
	 * With bCreate false, it only returns the current instance, which may be null. With bCreate
	 * true and no instance, it queues construction on the Activity's UI thread and waits for it.
	 * The caller must not be the UI thread, because the wait would keep that thread busy while the
	 * constructor is queued on it.
	 */
	public static FacebookManager getInstance(boolean bCreate) {
		if (bCreate) {
			if (mFbManager == null) {
				Activity activity = ExtensionsManager.sharedInstance();
				if (activity != null) {
					// The constructor registers the new instance in mFbManager
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new FacebookManager(ExtensionsManager.sharedInstance());
						}
					});
					// Polls every 20 ms until the constructor has stored the instance. If the
					// thread is interrupted, the loop stops early and may return null.
					while (mFbManager == null) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException ex) {
							break;
						}
					}
					return mFbManager;
				}
			}
		}
		return mFbManager;
	}

    /**
     * Stores the app id right away, but runs initialize on the UI thread through the shared
     * instance. If there is no Activity, nothing is initialized.
     */
    public void facebookInit(String appId)
    {
    	setAppId(appId);
		Activity activity = ExtensionsManager.sharedInstance();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FacebookManager fb = getInstance(false);
					if (fb != null) {
						fb.initialize();
					}
				}
			});
		}
	}
    
    /**
     * Replaces every Open Graph setting together. The new values apply from the next postOGAction
     * call. The indices should point at fields that the message text is expected to contain.
     */
    public void facebookSetupOGApi(String serverStr, String scriptUriStr, String appNamespaceStr, 
    							   String defObjStr, String defActStr, String reqFieldNameStr,
    							   int objectFieldIndex, int actionFieldIndex, int reqFieldIndex) {
    	mBackendServer = serverStr;
    	mScriptUri = scriptUriStr;
    	mAppNamespace = appNamespaceStr;
    	mDefaultObject = defObjStr;
    	mDefaultAction = defActStr;
    	mRequiredFieldName = reqFieldNameStr;
    	mObjectFieldIndex = objectFieldIndex;
    	mActionFieldIndex = actionFieldIndex;
    	mRequiredFieldIndex = reqFieldIndex;
    }
    
    /**
     * The message is stored as the last message on this instance before the UI thread runs post. A
     * second call made before that post runs replaces it, so only the newer message is sent.
     */
    public void facebookPostMessage(String messageStr, String pictureStr, String captionStr, String linkStr, String nameStr, String descrStr) {
		FacebookMessage fbMess = new FacebookMessage(messageStr);		
		fbMess.setAction(SNMessage.Action.Feed);
		fbMess.setPictureLink(pictureStr);
		fbMess.setCaption(captionStr);
		fbMess.setLink(linkStr);
		fbMess.setName(nameStr);
		fbMess.setDescription(descrStr);
		
		addMessage(fbMess);
    	Activity activity = ExtensionsManager.sharedInstance();
    	if( activity != null ) {
    		activity.runOnUiThread(new Runnable() {
    	         public void run() {
    	    		 FacebookManager fb = FacebookManager.getInstance(false);
    	    		 if( fb != null ) {
    	    			 fb.post();
    	    		 }
    	         }
    	    });
    	}
	}
    
    /**
     * Sets the group id used for the photo tag, then rebuilds the picture from raw pixel bytes.
     * The message replaces any earlier pending message.
     */
    public void facebookPostPicture(String groupId, String messageStr, int width, int height, byte[] data, int dataSize ) {
    	setGroupId(groupId);
		FacebookMessage fbMess = new FacebookMessage(messageStr);		
		fbMess.setAction(SNMessage.Action.Photo);
		// ARGB_8888 uses 4 bytes per pixel, so a 2x2 picture reads 16 bytes from data. Those bytes
		// are wrapped in native byte order, starting at offset 0 and limited to dataSize.
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);	
		buf.order(ByteOrder.nativeOrder());
		photo.copyPixelsFromBuffer(buf);
		fbMess.setBitmap(photo);
		addMessage(fbMess);
    	Activity activity = ExtensionsManager.sharedInstance();
    	if( activity != null ) {
    		activity.runOnUiThread(new Runnable() {
    	         public void run() {
    	    		 FacebookManager fb = FacebookManager.getInstance(false);
    	    		 if( fb != null ) {
    	    			 fb.post();
    	    		 }
    	         }
    	    });
    	}
    }
    
	/**
	 * Returns false before initialize has run and after release.
	 */
	public boolean facebookIsAuthorized() {
		if (mFacebook != null) {
			return mFacebook.isSessionValid();
		} else {
			return false;
		}
	}
    
    /**
     * Release runs on the UI thread through the shared instance, so it happens after any posting
     * runnables already queued there.
     */
    public void facebookRelease() {
    	Activity activity = ExtensionsManager.sharedInstance();
    	if( activity != null ) {
    		activity.runOnUiThread(new Runnable() {
    	         public void run() {
    	    		 FacebookManager fb = FacebookManager.getInstance(false);
    	    		 if( fb != null ) {
    	    			 fb.release();
    	    		 }
    	         }
    	    });
    	}
    }

	/**
	 * Implemented in native code. They report authorization results and the outcome of each post
	 * or picture upload.
	 */
	private static native void nativeFbOnAuthorized();

	private static native void nativeFbOnNotAuthorized();

	private static native void nativeFbOnPostPictureSuccess();

	private static native void nativeFbOnPostMessageSuccess();
	
	private static native void nativeFbOnPostFailed();	
}
