/*
 * Runs one background job on its own thread: kind 0 calls reset() on the FieldValue owner, any
 * other kind loads the WebViewActivity owner's url.
 */
package loader;

import android.util.Log;

import app.dialog.FieldValue;
import com.cyratia.activity.WebViewActivity;

/**
 * The thread behind a background job. Kind 0 runs the job body of its FieldValue owner, kind 1
 * loads the browser's first page.
 */
public final class TrackLoader extends Thread {

    public final int kind;
    public final Object owner;

    public TrackLoader(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                case 0:
                    ((FieldValue) owner).reset();
                    break;
                default:
                    WebViewActivity activity = (WebViewActivity) owner;
                    activity.loadUrl(activity.url);
                    break;
            }
        }
        catch (Throwable e) {
            // Any exception or error of the job is only logged, so it never reaches the thread's
            // uncaught exception handler.
            Log.e("TrackLoader", "job " + owner.getClass().getSimpleName() + " failed", e);
        }
    }
}
