/*
 * On cancel, it posts a DispatchRunnable that carries this listener to the WebViewActivity's decor
 * view, so the follow-up runs on the UI thread after the cancel returns; activity must be a
 * WebViewActivity for the cast.
 */
package util;

import android.content.DialogInterface;

import app.dialog.DispatchRunnable;
import com.cyratia.activity.WebViewActivity;

/**
 * Kind 3: the browser's bookmark list was cancelled, so the system bars are hidden again
 * (DispatchRunnable 28).
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final int kind;
    public final Object activity;

    public DialogCancelListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((WebViewActivity) activity).decorView.post(new DispatchRunnable(28, this));
    }
}
