/*
 * Shows a URL in a translucent, title-less dialog whose WebView runs JavaScript and keeps every
 * followed link inside itself. A loading spinner is shown while each page loads, and the page and
 * the optional close button stay invisible until a page finishes. Each page start calls
 * nativeOpenUrlOnOpen. Closing through cancel or the close button calls nativeOpenUrlOnClose.
 */
package com.privolio.extensions.gui.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class WebViewWindow extends Dialog
{
	public WebViewWindow(Context context, String url)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mUrl = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // The spinner is a separate dialog, shown and dismissed by the WebViewClient callbacks and
	    // by cancel.
	    mSpinner = new LoadingDialog(getContext(), this);
	    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Integer strId = ExtensionsManager.sharedInstance().getResource("AppLoading");
		if(strId != null)
		{
		    mSpinner.setMessage(mContext.getText(strId));
		}

	    mContent = new FrameLayout(getContext());

	    // Must come before the padding is computed; without the "CloseBtnIcon" resource
	    // mCloseImage stays null, there is no close button and no padding.
	    createCloseImage();
        // The margin is half the icon's width, e.g. a 48-pixel icon gives 24 pixels of padding on
        // each side. The close image is added to the frame after the container, so it is drawn
        // over the padded corner.
        int closeImageWidth = mCloseImage != null ? mCloseImage.getDrawable().getIntrinsicWidth() : 0;
        int webViewMargin = closeImageWidth / 2;

	    LinearLayout container = new LinearLayout(mContext);

	    mWebView = new WebView(mContext);
	    mWebView.setMinimumWidth(200);
	    mWebView.setMinimumHeight(380);
	    mWebView.setVerticalScrollBarEnabled(false);
	    mWebView.setHorizontalScrollBarEnabled(false);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    // Must be set before loadUrl so that the first page's start and finish reach
	    // UrlWebViewClient.
	    mWebView.setWebViewClient(new UrlWebViewClient());
	    mWebView.loadUrl(mUrl);
	    mWebView.setLayoutParams(FILL);

	    // Hidden so that no half-loaded page shows; onPageFinished makes it visible.
	    mWebView.setVisibility(View.INVISIBLE);
	    container.setPadding(webViewMargin, webViewMargin, webViewMargin, webViewMargin);
	    container.addView(mWebView);
	    mContent.addView(container);

	    // Called before addContentView, since window features cannot be requested once content is
	    // added.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    if(mCloseImage != null)
	    	mContent.addView(mCloseImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Runs when the dialog is cancelled, e.g. by the back key. It stops loading, removes any
	 * showing spinner, and then tells native code the page was closed.
	 */
	@Override
	public void cancel()
	{
		mWebView.stopLoading();
		mSpinner.dismiss();
	    super.cancel();
	    nativeOpenUrlOnClose();
	}

	private void createCloseImage()
	{
		Integer iconId = ExtensionsManager.sharedInstance().getResource("CloseBtnIcon");
        if(iconId != null)
        {
			mCloseImage = new ImageView(getContext());
			mCloseImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    // dismiss does not go through cancel, so the close notification is sent here
				    // instead.
				    WebViewWindow.this.dismiss();       
				    nativeOpenUrlOnClose();
				}
			});
			Drawable closeDrawable = getContext().getResources().getDrawable(iconId);
			mCloseImage.setImageDrawable(closeDrawable);
			mCloseImage.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Returning true after loading the URL itself keeps navigation in this WebView rather than
	 * handing the link to another app.
	 */
	private class UrlWebViewClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	//Open URL with local java code.
	    	view.loadUrl(url);
	        return true;
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	        nativeOpenUrlOnOpen();
	        mSpinner.show();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	        super.onPageFinished(view, url);
	        mSpinner.dismiss();
	        mWebView.setVisibility(View.VISIBLE);
	        if(mCloseImage != null)
	        	mCloseImage.setVisibility(View.VISIBLE);
	    }
	}

	private Context mContext;
	private String mUrl;
	private FrameLayout mContent;
	private LoadingDialog mSpinner;
	private ImageView mCloseImage;
	private WebView mWebView;

	/**
	 * Shared static layout parameters that make the WebView fill its container.
	 */
	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
		    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	//the native callback funcitons for webview on close and open
	public static native void nativeOpenUrlOnClose();
	public static native void nativeOpenUrlOnOpen();
}
