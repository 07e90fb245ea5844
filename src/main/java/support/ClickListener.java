/*
 * Handles the main activity's dialog buttons, with one listener per kind. Each kind is bound to
 * one button of one dialog, and onClick ignores which. Kinds 4 and 9 pass this same listener to a
 * WorkerTask so their work runs off the UI thread.
 */
package support;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;

public final class ClickListener implements DialogInterface.OnClickListener {

	public final sTracksActivity root;
	public final int kind;

	public ClickListener(sTracksLayout root, int kind) {
		// The constructor takes the layout type but stores it cast to the activity, so a root of
		// another class fails here, at construction, rather than on a click.
		this.root = (sTracksActivity)root;
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 1:
				// OK of the short finish dialog: finish without upload.
				root.finishTrack(0, null, null);
				break;

			case 2:
				// Cancel of the upload dialog: the track stays open and stopped.
				root.logMessage("finish dialog: cancel");
				break;

			case 4:
				// OK of the confirm dialog (button action 9): fetch the developer version.
				new WorkerTask(7, this).startWorker();
				break;

			case 7:
				// Yes of the "moved" prompt.
				root.startTimer();
				break;

			case 9:
				// Yes of the home position prompt: open the "Home" waypoint map.
				new WorkerTask(8, this).startWorker();
				break;

			case 10:
				// OK of the power-save warning: open the battery saver settings.
				try {
					root.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
				}
				catch (ActivityNotFoundException e) {
					// Devices without a battery saver settings screen throw
					// ActivityNotFoundException. It is only logged, so the dialog simply closes.
					root.logMessage(e.toString());
				}
				break;

			case 11:
				// OK of the exit prompt while recording (main menu Exit): finish the track, then exit.
				root.exitApp();
				break;

			default:
				break;
		}
	}
}
