/*
 * A work item, posted to run on the UI thread, that does one step chosen by kind on an owner of
 * the type that kind needs. Kinds 0 and 1 set and clear keep-screen-on, kind 2 turns the overlay
 * on for a course, and kind 3 centres the map on the course start. Kind 4 runs one batch of a
 * LoadTask replay.
 */
package core;

import android.location.Location;
import android.view.WindowManager;

import com.cyratia.stracks.sTracksTrack;

public final class UiRunnable implements Runnable {

	/**
	 * Kinds 0 to 3 cast the owner to sTracksTrack and kind 4 to LoadTask; a mismatch throws
	 * ClassCastException.
	 */
	public final Object owner;
	public final int kind;

	public UiRunnable(Object owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				// Timer started: the screen stays on while recording (the display timeout of
				// onTick takes over from here).
				((sTracksTrack)owner).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;

			case 1:
				// Track finished.
				((sTracksTrack)owner).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;

			case 2:
				// A course is being loaded with a recording: the map shows the course alone until
				// WorkerTask kind 12 switches the track back on.
				sTracksTrack activity = (sTracksTrack)owner;
				activity.trackOverlay.active = true;
				activity.trackOverlay.refresh();
				break;

			case 3:
				// The course is read: the map moves to its start.
				sTracksTrack trackActivity = (sTracksTrack)owner;
				// An empty course leaves the map centre as it is, but the overlay and chart are
				// still redrawn.
				if (trackActivity.trackOverlay.coursePoints.size() > 0) {
					Location start = trackActivity.trackOverlay.coursePoints.get(0);
					trackActivity.mapView.setCenter(start.getLatitude(), start.getLongitude());
				}
				trackActivity.trackOverlay.refresh();
				// postInvalidate only schedules a redraw of the chart.
				trackActivity.altitudeChart.postInvalidate();
				break;

			case 4:
				// One batch of a track replay, run on the UI thread.
				((LoadTask)owner).replay();
				break;

			default:
				break;
		}
	}
}
