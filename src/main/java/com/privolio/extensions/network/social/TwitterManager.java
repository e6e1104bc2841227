/*
 * Connects native code to Twitter, with every outcome reported back through the static native
 * callbacks. Posting stores the message as current and, when no access token is stored, fetches a
 * request token on a worker thread and shows a WebView dialog at the authorization URL. The
 * dialog's client catches the verifier on redirect and passes it to handleOauthVerifier, which
 * exchanges it for an access token and then posts. With a token already stored, post goes straight
 * to postMessage, which sends text or uploads a photo on its own thread. mCurMessage and
 * mPrevMessage are shared by these threads, and initialize must run before post because post reads
 * the helper, consumer and provider it builds.
 */
package com.privolio.extensions.network.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.gui.loading.LoadingDialog;
import com.privolio.extensions.gui.webview.WebViewWindow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterManager extends Social {
    
    /**
     * Fired once after authorization succeeds, then cleared, in both post and handleOauthVerifier.
     */
    public interface AuthCallback {
        public void successAuth();
    }

    // Dialog hosting the Twitter authorization WebView
    private class TwitterDialog extends Dialog {
        
        /**
         * Watches each navigation in the authorization page to spot the redirect that carries the
         * user's answer.
         */
        private class TwitterWebClient extends WebViewClient {
            /**
             * A verifier closes the dialog and starts the token exchange. A "denied" parameter on
             * the callback URL just closes it. Any other URL is loaded into this same WebView, and
             * true is returned so the system does not handle it too.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                boolean result = false;

                String verifier = uri.getQueryParameter("oauth_verifier");
                String denied = uri.getQueryParameter("denied");

                if (verifier != null && verifier.length() > 0) {
                    cancel();
                    handleOauthVerifier(verifier);
                    WebViewWindow.nativeOpenUrlOnClose();
                }
                else if (denied != null && url.contains(OAuthHelper.OAUTH_CALLBACK_URL)) {
                    cancel();
                    WebViewWindow.nativeOpenUrlOnClose();
                }
                else {
                    view.loadUrl(url);
                    WebViewWindow.nativeOpenUrlOnClose();
                    result = true;
                }
                
                return result;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                
                WebViewWindow.nativeOpenUrlOnOpen();
                // Shown at every page start and dismissed at every finish, so it covers each page
                // change, not just the first.
                mSpinner.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                mSpinner.dismiss();
                // The WebView stays invisible until its first page finishes, so the user sees the
                // spinner rather than a blank page; the close button appears at the same moment.
                mWebView.setVisibility(View.VISIBLE);
                if (mCloseImage != null) {
                    mCloseImage.setVisibility(View.VISIBLE);
                }
            }
        };

        private String mUrl;
        private LoadingDialog mSpinner;
        private FrameLayout mContent;
        private ImageView mCloseImage;
        private WebView mWebView;

        public TwitterDialog(Context context, String url) {
            // A translucent theme without a title bar, so the dialog floats over the current
            // screen.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            
            mUrl = url;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            mSpinner = new LoadingDialog(getContext(), this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            // Optional string resource; when it is missing, the spinner shows no text.
            Integer strId = ExtensionsManager.sharedInstance().getResource("AppLoading");
            if (strId != null) {
                mSpinner.setMessage(mContext.getText(strId));
            }
            
            mContent = new FrameLayout(getContext());
            
            // Must run before the margin is computed, because the width below reads mCloseImage.
            createCloseImage();
            
            int closeImageWidth = mCloseImage != null ? mCloseImage.getDrawable().getIntrinsicWidth() : 0;
            // Half the icon width pads the web view on all sides, so the icon in the frame's
            // top-left corner overlaps its edge. Example: a 40px icon gives 20px of padding.
            int webViewMargin = closeImageWidth / 2;
            
            LinearLayout webLayout = new LinearLayout(mContext);
            
            mWebView = new WebView(mContext);
            mWebView.setMinimumWidth(200);
            mWebView.setMinimumHeight(380);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            
            mWebView.getSettings().setJavaScriptEnabled(true);
            
            // The client is set before loadUrl, so the very first navigation already goes through
            // it.
            mWebView.setWebViewClient(new TwitterWebClient());
            mWebView.loadUrl(mUrl);
            mWebView.setLayoutParams(FILL);
            mWebView.setVisibility(View.INVISIBLE);
            
            webLayout.setPadding(webViewMargin, webViewMargin, webViewMargin, webViewMargin);
            webLayout.addView(mWebView);
            mContent.addView(webLayout);
            
            // Window features must be requested before any content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (mCloseImage != null) {
                mContent.addView(mCloseImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        
        /**
         * Also stops the page load and hides the spinner, which may still be showing if a page is
         * mid-load.
         */
        public void cancel() {
            mWebView.stopLoading();
            mSpinner.dismiss();
            super.cancel();
            WebViewWindow.nativeOpenUrlOnClose();
        }
        
        /**
         * The close button exists only when the "CloseBtnIcon" resource is found; otherwise
         * mCloseImage stays null and every use checks for that.
         */
        private void createCloseImage() {
            Integer iconId = ExtensionsManager.sharedInstance().getResource("CloseBtnIcon");
            
            if (iconId != null) {
                mCloseImage = new ImageView(getContext());

                mCloseImage.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View v) {
                       TwitterDialog.this.dismiss();
                       WebViewWindow.nativeOpenUrlOnClose();
                   } 
                });
                
                Drawable closeDrawable = getContext().getResources().getDrawable(iconId);
                mCloseImage.setImageDrawable(closeDrawable);
                // Kept hidden until the first page finishes loading.
                mCloseImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    // JNI methods
    private static native void nativeTwOnAuthorized();
    /**
     * These run both on the caller's thread and on the worker threads below.
     */
    private static native void nativeTwOnNotAuthorized();
    private static native void nativeTwOnPostFailed();
    private static native void nativeTwOnPostMessageSuccess();
    private static native void nativeTwOnPostPictureSuccess();

    /**
     * Used both as the private temp file name and as the file name given to the upload.
     */
    private static final String TW_TEMP_PICTURE_FILE_NAME = "pic.jpg";
    private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    /**
     * Set by the constructor on the UI thread. It is volatile so the polling loop in getInstance
     * on another thread sees that write.
     */
    private static volatile TwitterManager mTwManager = null;
    
    private String mApiKey;
    private String mConsumerKey;
    private String mConsumerSecret;
    /**
     * The request token pair is saved by the worker in post and put back into the consumer in
     * handleOauthVerifier.
     */
    private String mRequestToken;
    private String mSecretToken;
    private Twitter mTwitter = null;
    private CommonsHttpOAuthConsumer mConsumer = null;
    private CommonsHttpOAuthProvider mProvider = null;
    private OAuthHelper mAuthHelper = null;
    private AuthCallback mAuthCallback = null;
    private Context mContext;
    /**
     * mCurMessage is the pending message and mPrevMessage the last one sent. Because
     * TwitterMessage.equals compares identity, only the very same object is skipped as a repeat.
     */
    private TwitterMessage mCurMessage = null;
    private TwitterMessage mPrevMessage = null;
   
    /**
     * Each construction replaces the static singleton with the new object.
     */
    public TwitterManager(Context context) {
        mContext = context;
        mTwManager = this;
    }
    
    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }
    
    public void setConsumerKey(String consumerKey) {
        mConsumerKey = consumerKey;
    }

    public void setConsumerSecret(String secretKey) {
        mConsumerSecret = secretKey;
    }
    
    /**
     * The consumer key and secret must already be set. The provider takes its request, access and
     * authorization endpoints from the twitter4j configuration.
     */
    @Override
    public void initialize() {
        mAuthHelper = new OAuthHelper(mContext);
        mTwitter = new TwitterFactory().getInstance();
        mProvider = new CommonsHttpOAuthProvider(
                mTwitter.getConfiguration().getOAuthRequestTokenURL(),
                mTwitter.getConfiguration().getOAuthAccessTokenURL(),
                mTwitter.getConfiguration().getOAuthAuthorizationURL());
        mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
        mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
    }


    /**
     * Clears the singleton so getInstance(true) builds a fresh one. Post must not be called
     * afterwards, since it reads mAuthHelper without a null check.
     */
    @Override
    public void release() {
        mCurMessage = null;
        mPrevMessage = null;
        mTwitter = null;
        mAuthHelper = null;
        mProvider = null;
        mConsumer = null;
        mTwManager = null;
    }

    public void onResume() {
    }

    /**
     * Returns false before initialize and after release, when no helper exists.
     */
    public boolean isAuthorized() {
        return mAuthHelper != null ? mAuthHelper.hasAccessToken() : false;
    }
    
    /**
     * Replaces any earlier pending message. The cast means only TwitterMessage objects can be
     * passed in.
     */
    @Override
    public void addMessage(SNMessage msg) {
        mCurMessage = (TwitterMessage) msg;
    }
    
    /**
     * Without a stored token, starts the OAuth flow, and posting waits for the verifier. With one,
     * it reports authorized and posts at once on the caller's thread.
     */
    @Override
    public void post() {
        if (!mAuthHelper.hasAccessToken()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        // OAuth 1.0a mode, so the verifier returned later is accepted during the
                        // access-token exchange.
                        mProvider.setOAuth10a(true);
                        // A blocking network call, which is why it runs on a worker thread. It
                        // leaves the request token and secret in mConsumer, where they are read
                        // next.
                        String url = mProvider.retrieveRequestToken(mConsumer,
                                OAuthHelper.OAUTH_CALLBACK_URL);
                        mRequestToken = mConsumer.getToken();
                        mSecretToken = mConsumer.getTokenSecret();

                        // mContext must be an Activity; otherwise this cast throws, and that
                        // exception is not among those caught below.
                        Activity activity = (Activity) mContext;
                        
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final TwitterDialog twModal = new TwitterDialog(mContext, url);
                                twModal.show();
                            }
                        });
                        
                    } catch (OAuthMessageSignerException e) {
                        Log.e("TwitterManager", e.toString());
                        TwitterManager.nativeTwOnNotAuthorized();
                    } catch (OAuthNotAuthorizedException e) {
                        Log.e("TwitterManager", e.toString());
                        TwitterManager.nativeTwOnNotAuthorized();
                    } catch (OAuthExpectationFailedException e) {
                        Log.e("TwitterManager", e.toString());
                        TwitterManager.nativeTwOnNotAuthorized();
                    } catch (OAuthCommunicationException e) {
                        Log.e("TwitterManager", e.toString());
                        TwitterManager.nativeTwOnNotAuthorized();
                    }
                }
            };
            new Thread(task).start();
        } else {
            // Same order as in handleOauthVerifier: the callback fires, then the authorized
            // notice, then the post.
            if (mAuthCallback != null) {
                mAuthCallback.successAuth();
                mAuthCallback = null;
            }
            nativeTwOnAuthorized();
            postMessage();
        }
    }
    
    /**
     * Exchanges the verifier for an access token, stores it, then posts the pending message. It
     * all runs off the UI thread. A failed exchange stores nothing and reports not authorized.
     */
    private void handleOauthVerifier(final String verifier) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Restores the request token from post into the consumer, so the exchange
                    // signs with it.
                    if (mRequestToken != null && mSecretToken != null) {
                        mConsumer.setTokenWithSecret(mRequestToken, mSecretToken);
                    }
                    mProvider.setOAuth10a(true);
                    // On success the consumer holds the access token and secret in place of the
                    // request token, and the next block reads them from there.
                    mProvider.retrieveAccessToken(mConsumer, verifier);
                } catch (OAuthMessageSignerException e) {
                    Log.e("TwitterManager", e.toString());
                    TwitterManager.nativeTwOnNotAuthorized();
                    return;
                } catch (OAuthNotAuthorizedException e) {
                    Log.e("TwitterManager", e.toString());
                    TwitterManager.nativeTwOnNotAuthorized();
                    return;
                } catch (OAuthExpectationFailedException e) {
                    Log.e("TwitterManager", e.toString());
                    TwitterManager.nativeTwOnNotAuthorized();
                    return;
                } catch (OAuthCommunicationException e) {
                    Log.e("TwitterManager", e.toString());
                    TwitterManager.nativeTwOnNotAuthorized();
                    return;
                }

                try {
                    String oauthToken = mConsumer.getToken();
                    String oauthTokenSecret = mConsumer.getTokenSecret();
                    AccessToken accessToken = new AccessToken(oauthToken, oauthTokenSecret);
                    mAuthHelper.storeAccessToken(accessToken);
                    if (mAuthCallback != null) {
                        mAuthCallback.successAuth();
                        mAuthCallback = null;
                    }
                    
                    TwitterManager.nativeTwOnAuthorized();
                    //close WebViewWindow
                    WebViewWindow.nativeOpenUrlOnClose();
                    postMessage();
                } catch (Exception ex) {
                    TwitterManager.nativeTwOnPostFailed();
                    //close WebViewWindow
                    WebViewWindow.nativeOpenUrlOnClose();
                }
            }
        };
        new Thread(r).start();
    }

    private void postPicture() {
        // Does nothing for any action other than Photo.
        if (mCurMessage.getAction() == SNMessage.Action.Photo) {
            // Captured so a message added later does not change what this thread uploads.
            final TwitterMessage message = mCurMessage;
            Runnable poster = new Runnable() {
                @Override
                public void run() {
                    mAuthHelper.configureOAuth(mTwitter);
                    Log.i("TwitterManager" ,"TWITTER POSTING WITH IMAGE");
                    // With no shared activity, nothing is posted and no callback fires.
                    Context cntx = ExtensionsManager.sharedInstance();
                    if (cntx != null) {
                        try {
                            // Each upload overwrites the same private "pic.jpg" in app storage.
                            FileOutputStream fos = cntx.openFileOutput(TW_TEMP_PICTURE_FILE_NAME, Context.MODE_PRIVATE);
                            try {
                                // Encoded as JPEG at quality 70 before the upload.
                                message.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            } finally {
                                fos.close();
                            }
                            FileInputStream fis = cntx.openFileInput(TW_TEMP_PICTURE_FILE_NAME);
                            
                            // The upload builds its own configuration from the same consumer key,
                            // consumer secret and stored access token.
                            Configuration conf = new ConfigurationBuilder()
                                .setMediaProvider(MediaProvider.TWITTER.name())
                                .setOAuthConsumerKey(mConsumerKey)
                                .setOAuthConsumerSecret(mConsumerSecret)
                                .setOAuthAccessToken(mAuthHelper.accessToken.getToken())
                                .setOAuthAccessTokenSecret(mAuthHelper.accessToken.getTokenSecret())
                                .build();
    
                            ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITTER);
                            try {
                                upload.upload(TW_TEMP_PICTURE_FILE_NAME, fis, message.getMessage());
                            } finally {
                                fis.close();
                            }
                            // On success the message becomes mPrevMessage, so postMessage will not
                            // send this object again. A newer message set meanwhile stays current.
                            mPrevMessage = message;
                            if (mCurMessage == message) {
                                mCurMessage = null;
                            }
                            TwitterManager.nativeTwOnPostPictureSuccess();
                        } catch (TwitterException e) {
                            TwitterManager.nativeTwOnPostFailed();
                        } catch (Exception ex) {
                            TwitterManager.nativeTwOnPostFailed();
                        }
                    }
                }
            };
            new Thread(poster).start();
        }
    }

    /**
     * Skips a null message and the same object already sent. Photo messages go to postPicture;
     * every other action sends the composed text as a status update.
     */
    private void postMessage() {
        if ((mCurMessage != null) && (!mCurMessage.equals(mPrevMessage))) {
            if (mCurMessage.getAction() == SNMessage.Action.Photo) {
                postPicture();
            } else if (mCurMessage.getMessage() != null){
                // Snapshot, so a later addMessage does not change what this thread sends.
                final TwitterMessage message = mCurMessage;
                Runnable poster = new Runnable() {
                    @Override
                    public void run() {
                        mAuthHelper.configureOAuth(mTwitter);
                        Log.i("TwitterManager" ,"TWITTER POSTING");
                        try {
                            mTwitter.updateStatus(message.getMessage());
                            mPrevMessage = message;
                            // Clears the pending slot only if no newer message replaced it while
                            // the update was in flight.
                            if (mCurMessage == message) {
                                mCurMessage = null;
                            }
                            TwitterManager.nativeTwOnPostMessageSuccess();
                        } catch (TwitterException e) {
                            TwitterManager.nativeTwOnPostFailed();
                        } catch (Exception ex) {
                            TwitterManager.nativeTwOnPostFailed();
                        }
                    }
                };
                new Thread(poster).start();
            }
        }
    }

    /**
     * With isCreate set and no instance yet, it constructs one on the UI thread and polls every 20
     * ms until the constructor publishes it. Called that way from the UI thread, it would spin
     * forever, since the queued runnable cannot run. An interrupt stops the wait and may return
     * null, and so does a missing activity.
     */
    public static TwitterManager getInstance(boolean isCreate) {
        if (isCreate && mTwManager == null) {
            Activity activity = ExtensionsManager.sharedInstance();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new TwitterManager(ExtensionsManager.sharedInstance());
                    }
                });
                
                while (mTwManager == null) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        return mTwManager;
    }
 
    /**
     * Keys are stored on the calling object right away, but initialize runs later on the UI thread
     * on whatever singleton exists at that moment. A post made before that runs finds no helper.
     */
    public void twitterInit(String apiKey, String consumerKey, String consumerSecret) {
        setApiKey(apiKey);
        setConsumerKey(consumerKey);
        setConsumerSecret(consumerSecret);
        
        Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwitterManager tw = TwitterManager.getInstance(false);
                    if (tw != null) {
                        tw.initialize();
                    }
                }
            });
        }
    }
    
    /**
     * Text, link and description are kept apart here; TwitterMessage.getMessage joins them.
     */
    public void twitterPostMessage(String messageStr, String linkStr, String descrStr) {
        TwitterMessage twMess = new TwitterMessage(messageStr);
        twMess.setAction(SNMessage.Action.Feed);
        twMess.setLink(linkStr);
        twMess.setDescription(descrStr);
        
        addMessage(twMess);
        post();
    }
    
    /**
     * data holds raw ARGB_8888 pixels at 4 bytes each. Example: 100x50 needs 20000 bytes, and
     * copyPixelsFromBuffer throws if dataSize is smaller.
     */
    public void twitterPostPicture(String messageStr, int width, int height, byte[] data, int dataSize) {
        TwitterMessage twMess = new TwitterMessage(messageStr);
        twMess.setAction(SNMessage.Action.Photo);
        
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buf = ByteBuffer.wrap(data, 0, dataSize);
        buf.order(ByteOrder.nativeOrder());
        photo.copyPixelsFromBuffer(buf);
        twMess.setBitmap(photo);
        
        addMessage(twMess);
        post();
    }
    
    public boolean twitterIsAuthorized() {
        return isAuthorized();
    }
    
    /**
     * Asynchronous: release happens later on the UI thread, on whatever singleton exists then.
     */
    public void twitterRelease() {
        Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwitterManager tw = TwitterManager.getInstance(false);
                    if (tw != null) {
                        tw.release();
                    }
                }
            });
        }
    }
}
