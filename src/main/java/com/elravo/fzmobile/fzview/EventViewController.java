/*
 * Shows pushed event pages in a dedicated web view, one at a time. A URL is shown at once only
 * when pushes are unlocked and no event is on screen; otherwise it waits in a queue. Closing an
 * event, whether by page script, back press or a load error, blanks, hides and pauses the view,
 * then starts the next queued URL; unlocking pushes down to zero does the same. showEvent(url,
 * callback) also reports a status code to a callback run in the hidden web view.
 */
package com.elravo.fzmobile.fzview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.enchantedrealmer.R;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements JSWebViewListener {
    private final Logger logger = Logger.getLogger(getClass().getName());

    public EventViewController(FzView fzView) {
        super(fzView);
    }

    @JavascriptInterface
    public void closeEvent() {
        // pushShown must be cleared before showFromQueue runs, so that the queued URL passes the
        // check in showEventImpl instead of being queued again.
        pushShown = false;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSWebView webViewEvent = getWebView();
                    webViewEvent.loadData(Constants.EMPTY_HTML, "text/html", "utf-8");
                    webViewEvent.clearView();
                    webViewEvent.setVisibility(View.INVISIBLE);
                    webViewEvent.requestLayout();
                    webViewEvent.freeMemory();
                    pauseWebView();
                    showFromQueue();

                    logger.log(Level.FINE, "closeEvent");
                } catch (RuntimeException e) {

                    logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void openURL(String url) {
        logger.log(Level.FINE, "openURL");
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(url));
            getContext().startActivity(marketIntent);
        } catch (RuntimeException e) {

            logger.log(Level.SEVERE, "Some error at EventViewController.openURL", e);
        }
    }

    /**
     * Loading in showEventImpl does not change visibility; the view becomes visible only when page
     * script calls this.
     */
    @JavascriptInterface
    public void showEvent() {
        logger.log(Level.FINE, "showEvent");
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setVisibility(View.VISIBLE);
                getWebView().requestLayout();
                getFzView().requestLayout();
            }
        });

    }

    public static final int EventStatusCodeOk = 200;
    public static final int EventStatusCodeErrorFunzayShown = 120;
    public static final int EventStatusCodeErrorEventShown = 121;
    public static final int EventStatusCodeErrorEventsNotAllowed = 122;

    private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();

    private volatile boolean pushShown = false;
    /**
     * Count of active locks. It starts at 1, so events stay queued until
     * FzController.setPushesAllowed(true) brings it to 0.
     */
    private volatile int pushLock = 1;

    public void lockPushes() {
        pushLock++;
        assert (pushLock < 4);
    }

    /**
     * The count is clamped at 0. Reaching 0 starts one queued URL, and each later close pulls in
     * the next.
     */
    public void unlockPushes() {
        pushLock--;
        assert (pushLock >= 0);
        if (pushLock < 0) {
            pushLock = 0;
        }
        if (pushLock == 0) {
            showFromQueue();
        }
    }

    /**
     * With callback "cb": if pushes are locked, ;cb(122); runs; if an event is on screen,
     * ;cb(121); runs; otherwise the URL is shown and ;cb(200); runs.
     */
    void showEvent(String url, String callbackJs) {
        if (pushLock > 0) {
            callbackShowEvent(callbackJs, EventStatusCodeErrorEventsNotAllowed);

        } else if (pushShown) {
            callbackShowEvent(callbackJs, EventStatusCodeErrorEventShown);
        } else {
            showEventImpl(url);
            callbackShowEvent(callbackJs, EventStatusCodeOk);
        }
    }

    /**
     * Unlike showEvent, this path never rejects a URL; a blocked URL is queued and shown later by
     * closeEvent or unlockPushes.
     */
    void showEventImpl(final String url) {
        if (pushShown || pushLock != 0) {
            pushQueue.offer(url);
            return;
        }
        pushShown = true;

        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSWebView webViewEvent = getWebView();

                resumeWebView();
                try {
                    webViewEvent.loadUrlWithAjax(new URI(url));
                } catch (URISyntaxException e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                    // A malformed URL is handled like a closed event, so the next queued URL still
                    // gets its turn.
                    closeEvent();
                }

            }
        });
    }


    private void callbackShowEvent(String callbackJs, int result) {
        String jsCode = MessageFormat.format(";{0}({1});", callbackJs, result);
        getFzView().getControllerHidden().executeJs(jsCode);
    }

    @Override
    protected int getWebViewId() {
        return R.id.jSWebViewEvent;
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(JSWebView view, String url) {

    }

    @Override
    public void onErrorOccured(JSWebView view, String frameUrl, int errorCode) {
        closeEvent();

    }

    /**
     * Back always closes the event and reports the press as consumed.
     */
    @Override
    public boolean onBackPressed() {
        closeEvent();
        return true;
    }

    /**
     * Only one URL is taken per call; the rest wait for the next close.
     */
    private void showFromQueue() {
        if (!pushQueue.isEmpty()) {
            showEventImpl(pushQueue.poll());
        }
    }
}
