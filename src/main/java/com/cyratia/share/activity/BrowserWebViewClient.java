/*
 * Adapts WebView callbacks to one of two behaviours chosen by the mode passed at construction:
 * mode 0 and every other value. Page-finished and load-error events are sent on as runnables,
 * either onto the activity's UI thread or onto a WebViewActivity handler. In mode 0, HTTP auth
 * challenges are answered with fixed credentials. Every link is loaded in the same view.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.DispatchRunnable;

import com.cyratia.activity.WebViewActivity;

import support.StringUtil;
import support.UiPostRunnable;

public final class BrowserWebViewClient extends WebViewClient {

    public BrowserWebViewClient(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private final void handleLoadCommit(WebView view, String url,
        Bitmap favicon) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Mode 0 starts a background WorkerTask; any other mode posts DispatchRunnable to the UI
        // thread.
        switch (this.mode) {
        case 0:
            new WorkerTask(0, this).startWorker();
            return;
        default:
            this.activity.runOnUiThread(new DispatchRunnable(29, this));
        }
    }

    @Override
    public final void onPageStarted(WebView view,String url, Bitmap favicon) {
    }

    @Override
    public final void
        onReceivedError(WebView view, int errorCode,
            String description, String failingUrl
        ) {

        // Both branches combine "Error: " with the description using StringUtil.join, and differ
        // only in how the message reaches the UI.
        switch (this.mode) {
        case 0:

            String error_message = StringUtil.join("Error: ", description);
            this.activity.runOnUiThread(
                new ErrorRunnable(
                    this.activity,
                    error_message,
                    1
                )
            );
            return;
        default:

            error_message = StringUtil.join("Error: ", description);
            // Outside mode 0, the activity must be a WebViewActivity, or this cast throws
            // ClassCastException.
            WebViewActivity activity_mode_1 = (WebViewActivity)this.activity;
            activity_mode_1.handler.post(
                new UiPostRunnable(
                    activity_mode_1,
                    error_message,
                    13
                )
            );
        }
    }

    @Override
    public void
        onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
        String host, String realm) {
        switch (this.mode) {
        case 0:
            // Mode 0 proceeds with the same credentials for every host and realm, and never shows
            // a prompt.
            handler.proceed("root", "PASSWORD_PLACEHOLDER");
            break;
        default:
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public final boolean
        shouldOverrideUrlLoading(WebView view, String url) {
        // Both branches load the URL in this view and return true, so navigation never leaves it.
        switch (this.mode) {
        case 0:
            view.loadUrl(url);
            return true;
        default:
            view.loadUrl(url);
            return true;
        }
    }

    private final void handleLoadStart(WebView view, String url,
        Bitmap favicon) {
    }

    /**
     * Read on every callback to choose the branch; it is fixed at construction.
     */
    public final int mode;

    public final Activity activity;
}
