/*
 * An immutable parameter bundle for the waypoint export worker: the list activity, the progress
 * view and the bundle file. It holds references only and does no work itself.
 */
package jobs;

import java.io.File;

import app.dialog.DialogBuilder;
import app.dialog.ProgressDialogView;

import com.cyratia.activity.WayPointListActivity;

/**
 * WorkerTask kind 16: sends the waypoint files of activity through file (the bundle written by
 * WayPointFormatter); dialog is closed when done (DispatchRunnable 23).
 */
public final class WayPointExportJob {

    public final WayPointListActivity activity;
    public final ProgressDialogView progress;
    public final File file;
    public final DialogBuilder dialog;

    public WayPointExportJob(WayPointListActivity activity, ProgressDialogView progress, File file) {
        this.activity = activity;
        this.progress = progress;
        this.file = file;
        // The progress view also serves as the dialog to close, so progress and dialog always
        // refer to the same object.
        this.dialog = progress;
    }
}
