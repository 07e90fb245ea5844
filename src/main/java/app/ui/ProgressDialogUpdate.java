/*
 * Carries a dialog together with the running transfer. No percentage is stored here, so it is
 * taken from task when the update runs and shows the value of that moment.
 */
package app.ui;

import app.dialog.ProgressDialogView;
import jobs.WayPointFormatter;

/**
 * Shows a transfer's percentage in its progress dialog on the UI thread (DispatchRunnable kind 20).
 */
public final class ProgressDialogUpdate {

    public final ProgressDialogView progressDialog;
    public final WayPointFormatter task;

    public ProgressDialogUpdate(ProgressDialogView progressDialog, WayPointFormatter task) {
        this.progressDialog = progressDialog;
        this.task = task;
    }
}
