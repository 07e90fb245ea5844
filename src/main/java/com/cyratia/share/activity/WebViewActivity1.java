/*
 * Builds a vertical layout with a spinner above a full-size WebView, applies the text scale and
 * loads the given URL. The spinner is hidden once loading finishes, or at once when no URL was
 * passed.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The help pages: shows the "url" extra (file:///android_asset/help/...) with the text scaled by
 * the "scale" extra; a spinner runs until the page has loaded.
 */
public class WebViewActivity1 extends Activity {

    public WebView webView;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(this);
        layout.addView(progressBar);
        webView = new WebView(this);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        float scale = getIntent().getFloatExtra("scale", 0);
        // The scale multiplies the 100 % text zoom, e.g. 1.25 gives 125; a missing or non-positive
        // extra keeps the WebView's default zoom.
        if (scale > 0) webView.getSettings().setTextZoom(Math.round(100 * scale));
        // WorkerTask kind 0 reaches this activity through the client's activity field to hide the
        // spinner.
        webView.setWebViewClient(new BrowserWebViewClient(this, 0));
        String url = getIntent().getStringExtra("url");
        // Without a URL no load ever finishes, so the spinner is hidden here.
        if (url != null) webView.loadUrl(url);
        else progressBar.setVisibility(View.GONE);
    }
}
