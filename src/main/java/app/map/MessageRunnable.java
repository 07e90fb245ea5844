/*
 * Carries one text update to be run later, with the constructor used fixing kind. Kind 0 writes a
 * radar time range into a progress dialog. Kind 1 labels a checkbox for a tile-download row, hooks
 * a change listener and adds it to the row's container. Kind 2 shows a dialog saying a waypoint id
 * is not on the server.
 */
package app.map;

import core.CheckChangeListener;
import support.TileDownloadState;
import app.dialog.DialogBuilder;
import app.dialog.ProgressDialogView;
import app.dialog.ThemedDialogFragment;

import android.widget.CheckBox;

import com.cyratia.activity.WayPointListActivity;

public final class MessageRunnable implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * text and data change meaning with kind: start and end time, label and row, or title and
     * waypoint id.
     */
    public final String text;
    public final Object data;

    public MessageRunnable(WayPointListActivity activity, String id) {
        this.kind = 2;
        this.target = activity;
        this.text = "No such Waypoint on server";
        this.data = id;
    }

    public MessageRunnable(ProgressDialogView progress, String startTime, String endTime) {
        this.kind = 0;
        this.target = progress;
        this.text = startTime;
        this.data = endTime;
    }

    public MessageRunnable(TileDownloadState row, CheckBox checkBox, String label) {
        this.kind = 1;
        this.data = row;
        this.target = checkBox;
        this.text = label;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String msg = "Radar  " + text + " -- " + data;
                ((ProgressDialogView)target).setMessage(msg);
                break;

            case 1:
                TileDownloadState row = (TileDownloadState) data;
                String text = " " + this.text;
                CheckBox checkBox = (CheckBox) target;
                checkBox.setText(text);
                checkBox.setTypeface(row.typeface);
                checkBox.setTextSize(17);
                CheckChangeListener listener = new CheckChangeListener(2, this);
                checkBox.setOnCheckedChangeListener(listener);
                // The checkbox joins the layout only here, after its text, face, size and listener
                // are set.
                row.container.addView(checkBox);
                break;

            default:
                String fileName = (String) data;
                WayPointListActivity activity = (WayPointListActivity) target;
                ThemedDialogFragment dialog = new DialogBuilder(activity.context);
                dialog.title = this.text;
                dialog.message = fileName;
                dialog.setNegativeButton("continue", null);
                dialog.showDialog(false);
                break;
        }
    }
}
