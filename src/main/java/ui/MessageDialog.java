/*
 * Builds the fetch confirmation dialog in the constructor and also acts as its button listener.
 * Only Fetch is wired to this object, since Cancel is given no listener, so onClick always starts
 * the fetch.
 */
package ui;

import android.content.DialogInterface;

import app.dialog.DialogBuilder;
import app.dialog.ProgressDialogView;
import app.task.TypedTask;
import com.cyratia.activity.WayPointListActivity;

/**
 * The waypoint list's server dialog: "Fetch" loads the waypoints from the server (TypedTask kind
 * 6), Cancel closes it.
 */
public final class MessageDialog implements DialogInterface.OnClickListener {

    public final WayPointListActivity activity;
    public final DialogBuilder dialog;

    /**
     * owner is the context the dialog is built on. activity supplies the cancel text and the
     * context of the progress display.
     */
    public MessageDialog(WayPointListActivity owner, WayPointListActivity activity, String title) {
        this.activity = activity;
        dialog = new DialogBuilder(owner, title);
        dialog.message = "Fetch the waypoints from the server?";
        // Fetch goes into the negative button slot and Cancel into the positive one.
        dialog.setNegativeButton("Fetch", this);
        dialog.setPositiveButton(activity.cancelText, null);
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        ProgressDialogView progress = new ProgressDialogView(activity);
        progress.setMessage("Fetch Waypoints");
        // The worker receives this listener, the progress view and kind 6.
        new TypedTask(this, progress, 6).startWorker();
    }
}
