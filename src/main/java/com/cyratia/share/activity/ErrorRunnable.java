/*
 * Posted to the UI thread to show message as a long Toast over activity. Kind is kept, but run()
 * treats every kind alike.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows an error text on the UI thread: kind 1 a help page that failed to load, 2 a failed
 * server transfer.
 */
public final class ErrorRunnable implements Runnable {

    public final Activity activity;
    public final String message;
    public final int kind;

    public ErrorRunnable(Activity activity, String message, int kind) {
        this.activity = activity;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
