/*
 * Implements the activity's message and display hooks declared in sTracksRoot. Most message
 * methods log their text first, then hand it to a MessagePost runnable with a kind number (0
 * toast, 1 or 2 status, 3 for a notification dialog, 4 error dialog). That runnable runs either on
 * the UI thread or later through the main-looper handler. The remaining hooks build the lap line,
 * switch map following and manage the keep-screen-on flag.
 */
package com.cyratia.stracks;

import android.view.WindowManager;

import app.dialog.DialogBuilder;

// Messages, notifications and the small recording hooks of the activity.
public abstract class sTracksDialog extends sTracksTrack {

    // Set by CancelListener kind 2 when the interaction-timeout dialog is cancelled.
    public long dialogCancelTime = 0;

    @Override
    public final void showToast(String text) {
        // Unlike the other message methods, a toast is not written to the log.
        runOnUiThread(new MessagePost(this, null, text, 0));
    }

    // A status message; alert shows it in alert colours, longer, with a vibration.
    public final void showStatus(String text, boolean alert) {
        logMessage("status: " + text);
        runOnUiThread(new MessagePost(this, null, text, alert ? 2 : 1));
    }

    // A dialog that closes itself after |time| ms.
    @Override
    public final void showNotification(String title, String text, long time) {
        logMessage("notification: " + title + " / " + text);
        DialogBuilder dialog = new DialogBuilder(this, title);
        dialog.message = text;
        dialog.showDialog(false);
        // The dialog is shown at once; the kind 3 post carrying that dialog follows on the
        // main-looper handler after the delay. Math.abs turns a negative time such as -5000 into
        // the same 5000 ms wait.
        handler.postDelayed(new MessagePost(this, dialog, null, 3), Math.abs(time));
    }

    public final void showErrorDialog(String title, String text) {
        logMessage(title + ": " + text);
        runOnUiThread(new MessagePost(this, title, text, 4));
    }

    @Override
    public final void updateLapInfo() {
        // lapTime is the moving time since the lap's start mark; for example, movingTime 3600000
        // minus lapMovingTime 3000000 gives 600000.
        lapTime = movingTime - lapMovingTime;
        // Distances are divided by 1000 for km; trackDistance 12500 with lapDistance 10000 gives
        // "2.50 km", with a decimal point because format uses Locale.US.
        String text = format("Lap %d   %s   %.2f km", lapCount, formatHourMinuteSecond(lapTime), (trackDistance - lapDistance) / 1000.0);
        logMessage(text);
        // While loadingTrack is set the lap line only reaches the log, so a track being loaded
        // produces no status messages.
        if (!loadingTrack) showStatus(text, false);
    }

    // 1 when a new track begins: the map follows the position (the caller zooms in); 0 when the
    // track is finished: the overlay is drawn once more with the whole track.
    @Override
    public final void setTrackMode(int mode) {
        logMessage("track_mode = " + mode);
        if (mode == 1) mapView.following = true;
        trackOverlay.refresh();
    }

    // Lets the screen go off; called on every tick after the timeout, so only the first call acts.
    @Override
    public final void onDisplayTimeout(String reason) {
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) return;
        logMessage(reason);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Every touch or key restarts the display and interaction timeouts of onTick.
    @Override
    public final void onUserInteraction() {
        lastInteractionTime = System.currentTimeMillis();
        // Outside an active track the flag is not set again, so the screen may go off, and
        // onDisplayTimeout's flag test keeps returning early.
        if (trackActive) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // After a tile download the map is drawn again from the new tiles.
    public final void refreshMap() {
        mapView.postInvalidate();
    }
}
