/*
 * Runs a transfer job on a worker, with reset() as the entry point. progressDialog is cast per
 * kind: it is a FileHandler for kind 4 and a ProgressDialogView for every other kind, and all
 * kinds other than 4 take the waypoint path. Results go back to the UI only as posts on the list's
 * handler.
 */
package com.cyratia.share.activity;

import android.app.Activity;

import java.io.File;

import app.common.FileHandler;
import app.dialog.DispatchRunnable;
import app.dialog.FieldValue;
import app.dialog.ProgressDialogView;
import app.map.ProgressRunnable;
import app.net.HttpDownload;

import com.cyratia.activity.WayPointListActivity;

import jobs.WayPointFormatter;

/**
 * A file transfer on a worker. Kind 4 downloads an SRTM3 tile from handler.url and hands it to
 * the FileHandler; kind 5 fetches the server's waypoints through file (a temporary bundle) with
 * the progress dialog, then the list reloads (DispatchRunnable 24) or, on failure, the dialog
 * just closes (DispatchRunnable 7).
 */
public final class FileTransferTask extends FieldValue {

    public final Activity owner;
    public final File file;
    public final Object progressDialog;
    public final int kind;

    public FileTransferTask(Activity owner, File file, Object progressDialog, int kind) {
        super(1);
        this.owner = owner;
        this.file = file;
        this.progressDialog = progressDialog;
        this.kind = kind;
    }

    @Override
    public final void reset() {
        switch (kind) {
            case 4:
                FileHandler handler = (FileHandler) progressDialog;
                // The download goes to a .thr sibling (x.hgt.zip becomes x.hgt.zip.thr) and is
                // renamed only on success, so file never holds a partial tile.
                File temp = new File(file.getPath() + ".thr");
                file.getParentFile().mkdirs();
                HttpDownload download = new HttpDownload(handler.url + "/" + file.getName(), 20000);
                if (download.download(temp) && temp.renameTo(file)) {
                    handler.handle(file, null);
                } else {
                    temp.delete();
                    android.util.Log.w("sTracks", "srtm3 download " + file.getName() + ": " + download.errorMessage);
                }
                return;

            default:
                WayPointListActivity list = (WayPointListActivity) owner;
                ProgressDialogView progress = (ProgressDialogView) progressDialog;
                // Both progress updates are posted before the fetch starts, which keeps the view
                // changes on the UI thread.
                list.handler.post(new ProgressRunnable(progress, 2));
                list.handler.post(new ProgressRunnable(progress, 1));
                WayPointFormatter formatter = new WayPointFormatter(list, progress, 1);
                list.task.setRequest(formatter);
                // The request run must return 0 and the formatter must read file. If either fails,
                // the error path runs and logs the task's message.
                if (list.task.run() == 0 && formatter.fetch(file)) {
                    list.handler.post(new DispatchRunnable(24, this));
                } else {
                    WayPointListActivity.logError("fetch waypoints: " + list.task.message);
                    list.handler.post(new DispatchRunnable(7, this));
                }
                // The session is cleared on both paths, after the result has been posted.
                list.task.session = null;
                return;
        }
    }
}
