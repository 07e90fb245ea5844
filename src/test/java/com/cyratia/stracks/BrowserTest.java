/*
 * Drives the in-app browser activity and the help-page activity under Robolectric, checking which
 * URL the shadow WebView last loaded, which toast appeared, and how the toolbar buttons, bookmark
 * dialog and menu change the page and its history. A shadow WebView never commits pages or reports
 * them finished by itself, so the page helper pushes the last loaded URL into history and calls
 * the client's onPageFinished. Tests call it after each load so that Back, Forward and canGoBack
 * have entries to work on. The third test follows the main activity's long presses and menu to the
 * help and user-page intents, and reads bundled assets to check that the help pages exist.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.dialog.ThemedDialogFragment;

import com.cyratia.activity.WebViewActivity;
import com.cyratia.share.activity.WebViewActivity1;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Issue 19: the in-app browser, the help pages and the user's web page.
@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppRun {

    /**
     * The three URLs only need to differ, because the tests compare them as exact strings against
     * what the WebView loaded; HOME must be the start page the browser is launched with.
     */
    static final String HOME = "http://127.0.0.1:8/biking/anna", A = "http://127.0.0.1:8/a.html", B = "http://127.0.0.1:8/b.html";

    @Test
    public void browserLoadsBookmarksAndNavigates() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // Each bookmarks entry is a name, a space, url=, the address and a semicolon; the Open
        // dialog must list exactly the two names, in this order.
        intent.putExtra("url", HOME).putExtra("bookmarks", "Tour A url=" + A + "; Tour B url=" + B + ";");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(a.webView);
        // The load goes through the looper, so the test waits until the shadow's last loaded URL
        // is the start page before it checks the toast that names it.
        waitFor(() -> HOME.equals(web.getLastLoadedUrl()));
        assertEquals(HOME, ShadowToast.getTextOfLatestToast());
        // The start page's initial scale is pageWidth as a rounded percentage of 569; for example,
        // a pageWidth of 1138 gives 100 * 1138 / 569 = 200.
        assertEquals(Math.round(100f * a.pageWidth / 569f), a.initialScale);
        // Commits the start page so that it is the history entry Back returns to later.
        page(a);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, a.decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Open lists the two bookmarks; choosing Tour B loads its url
        touch(a, com.cyratia.activity.R.id.imageButtonOpen);
        ThemedDialogFragment list = dialog(a);
        ListView items = list.listView;
        // Footer views sit in the same adapter, so they are subtracted to leave only the bookmark
        // rows.
        assertEquals(2, items.getAdapter().getCount() - items.getFooterViewsCount());
        assertEquals("Tour A", items.getAdapter().getItem(0).toString());
        assertEquals("Tour B", items.getAdapter().getItem(1).toString());
        // Clicks position 1, Tour B, with no view and an id of 1.
        items.performItemClick(null, 1, 1);
        waitFor(() -> B.equals(web.getLastLoadedUrl()));
        page(a);
        // Unlike the start page, a bookmark opens at a scale of exactly 100.
        assertEquals(100, a.initialScale);

        // Back, Forward, Refresh (the home button reloads the start page)
        touch(a, com.cyratia.activity.R.id.imageButtonBack);
        // Back and Forward move between the two committed entries without a new load, so getUrl is
        // checked without waiting.
        assertEquals(HOME, a.webView.getUrl());
        touch(a, com.cyratia.activity.R.id.imageButtonForward);
        assertEquals(B, a.webView.getUrl());
        touch(a, com.cyratia.activity.R.id.imageButtonRefresh);
        // The toast count reaching 3 marks the reload's own toast after the two earlier loads.
        waitFor(() -> B.equals(web.getLastLoadedUrl()) && ShadowToast.shownToastCount() == 3);
        touch(a, com.cyratia.activity.R.id.imageButtonBiking);
        waitFor(() -> HOME.equals(web.getLastLoadedUrl()));
        page(a);
        // The home button's load is committed on top of earlier entries, so Back is possible here
        // and the Clear step must make it impossible.
        assertTrue(a.webView.canGoBack());

        // menu Clear: history and cache gone, the page is loaded again
        shadowOf(a).clickMenuItem(com.cyratia.activity.R.id.menuClear);
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(web.didClearCacheIncludeDiskFiles());
        // Five toasts in all: the home button's load and Clear's reload each add one to the
        // earlier three.
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(HOME, web.getLastLoadedUrl());
        page(a);
        // Only the page committed after Clear is in history, so Back is no longer possible.
        assertFalse(a.webView.canGoBack());

        // a cancelled bookmark list hides the system bars again; Close ends the browser
        a.decorView.setSystemUiVisibility(0);
        touch(a, com.cyratia.activity.R.id.imageButtonOpen);
        // Calls the cancel handler directly, with a null dialog argument.
        dialog(a).onCancel(null);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, a.decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        touch(a, com.cyratia.activity.R.id.imageButtonClose);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageErrorsAreShown() throws Exception {
        // browser (mode 1): the error text on the browser
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", A)).setup().get();
        waitFor(() -> A.equals(shadowOf(a.webView).getLastLoadedUrl()));
        // The error code and description go straight to the client, and the toast must show the
        // description after an Error prefix.
        shadowOf(a.webView).getWebViewClient().onReceivedError(a.webView, -2, "net::ERR_CONNECTION_REFUSED", A);
        idle();
        assertEquals("Error: net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
        // help view (mode 0): the same for a missing page; a loaded page drops the spinner
        WebViewActivity1 h = Robolectric.buildActivity(WebViewActivity1.class,
            new Intent().putExtra("url", "file:///android_asset/help/none.html")).setup().get();
        // The help activity is built from a bare intent with only the url extra, and gets the same
        // error handling as the browser.
        shadowOf(h.webView).getWebViewClient().onReceivedError(h.webView, -1, "net::ERR_FILE_NOT_FOUND", "file:///android_asset/help/none.html");
        idle();
        assertEquals("Error: net::ERR_FILE_NOT_FOUND", ShadowToast.getTextOfLatestToast());
        shadowOf(h.webView).getWebViewClient().onPageFinished(h.webView, "file:///android_asset/help/none.html");
        // The spinner is hidden only once the finished page has been reported.
        waitFor(() -> h.progressBar.getVisibility() == View.GONE);
    }

    @Test
    public void helpButtonAndUserPage() throws Exception {
        // long press left: Indoor (13), long press right: Web Page (8)
        launch("button_action_3", 13, "button_action_5", 8, "user", "anna", "server_host", "www.tracker.example", "version_code", 1800);
        a.leftButton.performLongClick();
        idle();
        ThemedDialogFragment indoor = dialog();
        assertEquals("Indoor Recording", indoor.title);
        // The dialog's title button starts the help activity for that dialog instead of acting on
        // the dialog itself.
        indoor.titleButton.performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity1.class.getName(), help.getComponent().getClassName());
        // The started intent is built into a real help activity to see which asset it actually
        // loads.
        WebViewActivity1 h = Robolectric.buildActivity(WebViewActivity1.class, help).setup().get();
        assertEquals("file:///android_asset/help/indoor.html", shadowOf(h.webView).getLastLoadedUrl());
        // The asset must exist and carry the dialog's title, so a missing or renamed help page
        // fails here.
        assertTrue(asset(app, "help/indoor.html").contains("<title>Indoor Recording</title>"));
        // the menu's Help opens help.html
        a.mainMenu.onItemSelected(null, 0, 9);
        assertEquals("file:///android_asset/help/help.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        assertTrue(asset(app, "help/help.html").contains("sTracks Help"));

        a.rightButton.performLongClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The user page goes to an external viewer as an http link made from the server host, the
        // biking path and the user name.
        assertEquals("http://www.tracker.example/biking/anna", page.getDataString());
    }

    // the engine commits the loaded page (history) and reports it finished
    static void page(WebViewActivity a) {
        ShadowWebView web = shadowOf(a.webView);
        // The shadow keeps no history of its own; pushing the entry gives canGoBack, goBack and
        // goForward this page.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(a.webView, web.getLastLoadedUrl());
        // Runs the posted work, so the activity's reaction to onPageFinished is complete before
        // the caller asserts.
        idle();
    }

    static String asset(Application app, String name) throws Exception {
        try (InputStream in = app.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only the start of input, so next returns the whole UTF-8
            // text; an empty asset would make next throw.
            return s.useDelimiter("\\A").next();
        }
    }
}
