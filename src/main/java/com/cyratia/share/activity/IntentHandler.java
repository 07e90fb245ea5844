/*
 * Handles a data URI the app was started with: reset() logs it, and when the URI carries a code
 * query parameter, it passes code, scope and state to strava.login() and then queues run() on the
 * UI thread. run() either shows the Strava error or saves the config and shows the connected user.
 */
package com.cyratia.share.activity;

import android.net.Uri;

import app.dialog.FieldValue;

import com.cyratia.stracks.sTracksInit;

/**
 * Kind 3: the data URI the app was started with. The Strava authorization redirect carries a
 * code, which is traded for the tokens (reset, on a worker); run() then reports on the UI thread.
 */
public final class IntentHandler extends FieldValue implements Runnable {

    public final sTracksInit activity;
    public final Uri data;
    public final String action;
    public final int kind;

    public IntentHandler(sTracksInit activity, Uri data, String action, int kind) {
        super(1);
        this.activity = activity;
        this.data = data;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void reset() {
        activity.logMessage("intent: " + action + " " + data);
        // getQueryParameter throws on opaque URIs such as mailto:, so those are treated as having
        // no code.
        String code = data.isHierarchical() ? data.getQueryParameter("code") : null;
        // Without a code nothing is reported, and run() is never queued.
        if (code == null) return;
        activity.strava.login(code, data.getQueryParameter("scope"), data.getQueryParameter("state"));
        activity.runOnUiThread(this);
    }

    @Override
    public final void run() {
        if (activity.strava.error != null) {
            activity.showErrorDialog("Strava Error", activity.strava.errorMessage);
            return;
        }
        activity.writeConfig(false);
        activity.showStatus("Strava: " + activity.stravaUser, false);
    }
}
