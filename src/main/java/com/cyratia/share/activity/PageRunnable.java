/*
 * Hides the help page's progress spinner; WorkerTask kind 0 runs it on the UI thread.
 */
package com.cyratia.share.activity;

import android.view.View;

/**
 * The help page has loaded: its spinner goes away.
 */
public final class PageRunnable implements Runnable {

    public final WebViewActivity1 activity;

    public PageRunnable(WebViewActivity1 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progressBar.setVisibility(View.GONE);
    }
}
