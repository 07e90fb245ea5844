/*
 * Dispatches clicks of several unrelated dialogs by kind. The objects in first and second are cast
 * only inside the matching case, so a listener built with the wrong pair for its kind fails with
 * ClassCastException on click. Kinds 1, 3 and 4 hand this listener's data to a WorkerTask, and the
 * other kinds act directly on UI objects or files.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.location.Location;
import android.os.CountDownTimer;

import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WebViewActivity;
import com.cyratia.stracks.sTracksDialog;
import com.cyratia.stracks.sTracksLayout;

import java.io.File;

public final class BookmarkClickListener implements DialogInterface.OnClickListener {

	public final Object first;
	public final Object second;
	public final int kind;

	public BookmarkClickListener(Object first, Object second, int kind) {
		this.first = first;
		this.second = second;
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 1:
				// OK of the e-mail result dialog (account, server task): have the server create
				// and send the new password.
				new WorkerTask(3, new BookmarkClickListener(second, first, 3)).startWorker();
				break;

			case 3:
				// (server task, account): create a new password.
				new WorkerTask(3, this).startWorker();
				break;

			case 4:
				// (e-mail EditText, account): send the password to that address.
				new WorkerTask(4, this).startWorker();
				break;

			case 8:
				// Cancel of the short finish dialog: the held location comes back.
				((sTracksLayout)first).pendingLocation = (Location)second;
				break;

			case 9:
				// Cancel of the interaction timeout: the countdown stops (as CancelListener kind 2).
				((CountDownTimer)second).cancel();
				((sTracksDialog)first).dialogCancelTime = System.currentTimeMillis();
				break;

			case 13:
				// OK of the delete dialog of the waypoint list.
				((File)second).delete();
				((WayPointListActivity)first).reloadList();
				break;

			case 14:
				// A bookmark of the browser: the list shows the names, the urls have the same
				// index.
				WebViewActivity activity = (WebViewActivity)first;
				// Here which is the tapped row, so bookmarkUrls must be at least as long as the
				// list of names shown.
				activity.loadUrl(activity.bookmarkUrls[which]);
				break;

			default:
				break;
		}
	}
}
