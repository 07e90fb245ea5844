/*
 * Shows a full-screen browser whose start page and bookmark list come from the launching intent's
 * "url" and "bookmarks" extras. onCreate measures the usable page width, parses the bookmarks,
 * wires the six toolbar buttons to one shared TouchHandler, configures the web view and starts a
 * TrackLoader. loadUrl picks the initial scale from pageWidth and then posts the url to the web
 * view and to the handler. The options menu shows the bookmark dialog, loads the fixed start page,
 * finishes, or clears stored web data and reloads the current page.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.dialog.ItemListDialog;
import app.dialog.ThemedDialogFragment;
import app.dialog.TouchHandler;

import com.cyratia.share.activity.BookmarkClickListener;
import com.cyratia.share.activity.BrowserWebViewClient;

import loader.TrackLoader;

import util.DialogCancelListener;
import support.UiPostRunnable;

import download.DownloadHandler;

public class WebViewActivity extends Activity {

    public WebView webView;
    public Display display;
    public View decorView;

    public String url = "http://www.google.de";
    public String[] bookmarkUrls;
    public String[] bookmarkNames;
    /**
     * Number of parsed bookmarks; it can be smaller than the lengths of bookmarkNames and
     * bookmarkUrls, whose trailing slots then stay null.
     */
    public int bookmarkCount;
    public Handler handler;

    public static final int NONE = 0;
    public final int themeId = 2;

    public int pageWidth;
    public int initialScale = 100;

    public final ImageView[] buttons = new ImageView[6];

    /**
     * Copies only the first bookmarkCount names, so the dialog never receives the null slots left
     * by entries without "url=". With no parsed bookmarks the dialog opens with an empty list.
     */
    public void showBookmarks() {
        int j;
        String[] items = new String[bookmarkCount];
        for (j=0; j<bookmarkCount; j++) {
            items[j] = bookmarkNames[j];
        }
        ItemListDialog dialog = new ItemListDialog(this, "Bookmarks");
        dialog.setCancelable(true);
        dialog.setItems(items, new BookmarkClickListener(this, items, 14));
        dialog.setOnCancelListener(new DialogCancelListener(3, this));
        dialog.show();
    }

    /**
     * For a URL containing "biking", initialScale = round(100 * pageWidth / 569). For example,
     * pageWidth 284 gives 50 and pageWidth 569 gives 100. Other URLs use 100.
     */
    public void loadUrl(String url) {
        // no page loaded yet (the web view has no url): the start page
        if (url == null) url = this.url;
        // biking pages: the initial scale follows the screen width
        if (url.indexOf("biking") != -1)
            initialScale = (int)(100.0f * pageWidth / 569.0f + 0.5);
        else
            initialScale = 100;
        // Both runnables get the activity and the chosen url; initialScale is already updated when
        // they are queued, one on the web view and one on the activity handler.
        webView.post(new UiPostRunnable(this, url, 14));
        handler.post(new UiPostRunnable(this, url, 13));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView adds the content, so this
        // call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        // Sets the shared static default theme index to themeId (2) before any dialog is created
        // here.
        ThemedDialogFragment.defaultThemeIndex = themeId;
        decorView = this.getWindow().getDecorView();
        // Hides the status and navigation bars; with the sticky immersive flag a swipe shows them
        // only for a moment.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // the page width the biking pages are scaled to
        display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // 45 dp converted to pixels. At density 2.0 that is 90 px, so a 1080 px wide screen gives
        // pageWidth 990.
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
        Point point = new Point();
        display.getSize(point);
        pageWidth = point.x - offset;

        Intent intent = this.getIntent();

        // Without a "url" extra the default page stays.
        if (intent.hasExtra("url"))
            this.url = intent.getStringExtra("url");

        String data = "";
        if (intent.hasExtra("bookmarks"))
            data = intent.getStringExtra("bookmarks");

        String[] entries = data.split(";");
        int count = entries.length;
        bookmarkNames = new String[count];
        bookmarkUrls = new String[count];
        bookmarkCount = 0;
        for (int j = 0; j < count; j++) {
            String bookmark = entries[j];
            int urlIndex = bookmark.indexOf("url=");
            if (urlIndex != -1) {
                bookmarkNames[bookmarkCount] = bookmark.substring(0, urlIndex).trim();
                bookmarkUrls[bookmarkCount] = bookmark.substring(urlIndex+4).trim();
                bookmarkCount++;
            }
        }

        handler = new Handler();

        buttons[0] = findViewById(R.id.imageButtonOpen);
        buttons[1] = findViewById(R.id.imageButtonBack);
        buttons[2] = findViewById(R.id.imageButtonForward);
        buttons[3] = findViewById(R.id.imageButtonRefresh);
        buttons[4] = findViewById(R.id.imageButtonBiking);
        buttons[5] = findViewById(R.id.imageButtonClose);

        // One TouchHandler, created with the button count, serves all six buttons.
        TouchHandler touchHandler = new TouchHandler(buttons.length, this);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnTouchListener(touchHandler);
        }
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new BrowserWebViewClient(this, 1));
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport makes pages fit the screen width at load.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setDownloadListener(new DownloadHandler(this));

        // Started last, once the web view, handler and bookmarks are set up.
        TrackLoader trackLoader = new TrackLoader(1, this);
        trackLoader.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menuBiking:
                showBookmarks();
                break;
            case R.id.menuMap:
                loadUrl("http://www.google.de");
                break;
            case R.id.menuEnde:
                finish();
                break;
            case R.id.menuClear:
                // Deletes the web view databases, then clears history and cache (true also removes
                // disk files) and reloads the current page. When no page is loaded, getUrl gives
                // null and loadUrl falls back to the start url.
                this.getApplicationContext().deleteDatabase("webview.db");
                this.getApplicationContext().deleteDatabase("webviewCache.db");
                webView.clearHistory();
                webView.clearCache(true);
                loadUrl(webView.getUrl());
                break;
        }
        // Every item, including unknown ids, is reported as handled.
        return true;
    }
}
