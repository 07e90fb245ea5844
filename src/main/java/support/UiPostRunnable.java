/*
 * Dispatches one posted UI job by its kind code. The constructor stores an untyped target and
 * argument, and run() casts them to the types that kind expects, so each kind must be paired with
 * the matching target class or run() throws ClassCastException. Every kind not handled, not only
 * 14, falls to the default branch, which treats the target as a WebViewActivity and the argument
 * as a URL.
 */
package support;

import android.content.Context;
import android.widget.Toast;

import app.dialog.ProgressDialogView;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WebViewActivity;
import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.sTracksAccount;
import com.cyratia.stracks.sTracksConfig;

/**
 * Runs a worker's result on the UI thread. Kind 1: the refreshed Strava athlete (names[0..1]),
 * 2: the GPS player may not mock locations, 3: the server refused the login, 4: the log upload
 * ended, 5: the track list is read again, 13: a text on the browser, 14: the browser loads a URL.
 */
public final class UiPostRunnable implements Runnable {

    /**
     * Receiver of the job. Its runtime type depends on kind: a WorkerTask holding an sTracksConfig
     * for 1, a Context for 2, an sTracksAccount for 3 and 4, and so on.
     */
    public final Object target;
    public final Object argument;
    public final int kind;

    public UiPostRunnable(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                String[] names = (String[]) argument;
                sTracksConfig config = (sTracksConfig) ((WorkerTask) target).target;
                // Only a non-empty first name leads to a status line. The text shown comes from
                // config.stravaUser, not from names.
                if (!names[0].equals(""))
                    config.showStatus("Strava: " + config.stravaUser, false);
                break;

            case 2:
                Toast.makeText((Context) target, "GPS Player: allow this app as mock location app", Toast.LENGTH_LONG).show();
                break;

            case 3:
                ((sTracksAccount) target).showStatus((String) argument, true);
                break;

            // The upload task is cleared before refresh(), so refresh runs with no upload task
            // set.
            case 4:
                ((sTracksAccount) target).uploadTask = null;
                ((sTracksAccount) target).refresh();
                break;

            case 5:
                ((TrackListActivity) target).fillList();
                break;

            case 13:
                Toast.makeText((WebViewActivity) target, (String) argument, Toast.LENGTH_SHORT).show();
                break;

            default:
                WebViewActivity activity = (WebViewActivity) target;
                // The scale is reset before loading, so the new page opens at initialScale rather
                // than at the zoom of the previous page.
                activity.webView.setInitialScale(activity.initialScale);
                activity.webView.loadUrl((String) argument);
                break;
        }
    }
}
