/*
 * Replays a recording on a background thread that hands each batch to the UI thread and waits for
 * it. run posts UiRunnable kind 4, and replay then steps through up to 200 lines on the UI thread
 * and releases one permit. The loop repeats until end sets finished, after which DispatchRunnable
 * 16 is posted. All owner calls therefore happen on the UI thread, one batch at a time.
 */
package core;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.DialogBuilder;
import app.dialog.DispatchRunnable;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.stracks.sTracksTimer;
import com.cyratia.stracks.sTracksTrack;

import java.io.File;
import java.util.concurrent.Semaphore;

import support.LocationReceiver;

/**
 * Replays a recording file (see DataService) through beginTrack, startTimer, onTick, markLap and
 * stopTrack while loadingTrack is set, in batches on the UI thread. The course, if its file exists,
 * is loaded first. At the end a resumed track goes on recording live, any other is finished;
 * DispatchRunnable kind 16 then resets the map and closes the dialog. With activity set it reads the
 * track list's rows instead, and DispatchRunnable kind 22 shows them and closes the dialog.
 */
public final class LoadTask extends Thread {

	public final sTracksTrack owner;
	// The track list activity of DispatchRunnable kind 22; not used by the replay.
	public Object activity;
	public final Object dialog;
	public final boolean resume;
	public final File courseFile;
	public final LoadProgress progress;
	public final ProgressBar bar;
	public final TextView counter;
	/**
	 * Next line of progress.lines to replay; it is only changed inside replay, on the UI thread.
	 */
	public int index;
	/**
	 * Written by end on the UI thread before the permit is released and read by run after
	 * acquiring it, so the semaphore hand-off makes the write visible.
	 */
	public boolean finished;
	/**
	 * Starts with no permits: run blocks until the batch it posted releases exactly one.
	 */
	public final Semaphore batchDone = new Semaphore(0);

	public LoadTask(sTracksTrack owner, boolean resume, File courseFile, LoadProgress progress, ProgressBar bar, TextView counter, DialogBuilder dialog) {
		this.owner = owner;
		this.resume = resume;
		this.courseFile = courseFile;
		this.progress = progress;
		this.bar = bar;
		this.counter = counter;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// With activity set, the thread only reads the track list and posts kind 22; no replay
		// happens.
		if (activity != null) {
			TrackListActivity list = (TrackListActivity) activity;
			list.readList(list.loadedFiles, list.loadedEntries);
			list.handler.post(new DispatchRunnable(22, this));
			return;
		}
		while (!finished) {
			owner.handler.post(new UiRunnable(this, 4));
			// Waits without reacting to interrupts, so a new batch is never posted while the
			// previous one is still pending.
			batchDone.acquireUninterruptibly();
		}
		owner.handler.post(new DispatchRunnable(16, this));
	}

	// Runs on the UI thread (UiRunnable kind 4): up to 200 records, then the progress.
	public final void replay() {
		try {
			// The course is loaded only before the first batch, ahead of any track record.
			if (index == 0 && courseFile != null && courseFile.exists()) owner.loadCourse(courseFile, true);
			// Example: with 450 lines the batches cover 0 to 199, 200 to 399, then 400 to 449,
			// after which the file is read again.
			int end = Math.min(index + 200, progress.lines.size());
			for (; index < end; index++) {
				try {
					step(progress.lines.get(index));
				}
				catch (RuntimeException e) {
					// A record cut short by the interruption is skipped.
					owner.logMessage("track_load: record " + index + ": " + e.toString());
				}
			}
			// end runs only when a fresh read adds no lines, so a file that keeps growing keeps
			// the replay going.
			if (index >= progress.lines.size()) {
				// Records the service added during the replay are taken as well.
				progress.reload();
				if (index >= progress.lines.size()) end();
			}
			progress.update(index, owner.currentTime);
		}
		finally {
			// Released in finally so run is never left waiting, even when a batch throws.
			batchDone.release();
		}
	}

	public final void step(String line) {
		String[] f = line.split(" ");
		// Lines without a time field are ignored. A time that is not a number throws, and replay
		// logs the line and skips it.
		if (f.length < 2) return;
		long time = Long.parseLong(f[1]);
		switch (f[0]) {
			case "B":
				// Split into at most three parts so a track name with spaces stays whole.
				String[] begin = line.split(" ", 3);
				// The second argument is true when resuming or when the file holds a start record.
				owner.beginTrack(begin.length > 2 ? begin[2] : "", resume || progress.started);
				owner.trackBeginTime = time;
				break;
			case "S":
				if (f.length > 2) {
					owner.indoorMode = 1;
					// The optional third field switches to indoor mode 1 and is stored multiplied
					// by 3.6.
					owner.indoorSpeed = 3.6f * Float.parseFloat(f[2]);
				}
				owner.startTimer();
				break;
			case "E":
				owner.stopTrack();
				break;
			case "L":
				owner.markLap(0);
				break;
			case "P":
				// A P record needs six values after the time; a shorter line throws, and replay
				// logs it and skips it.
				LocationReceiver.apply((sTracksTimer)owner, time, true, Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
					Float.parseFloat(f[5]), Float.parseFloat(f[6]), Double.parseDouble(f[7]));
				break;
			case "T":
				// A T record carries no position; zeros fill the position arguments and the false
				// flag marks it.
				LocationReceiver.apply((sTracksTimer)owner, time, false, 0.0, 0.0, 0.0, 0.0f, Float.parseFloat(f[2]), Double.parseDouble(f[3]));
				break;
			default:
				break;
		}
	}

	public final void end() {
		finished = true;
		owner.logMessage("track_load: " + index + " records, points = " + owner.trackPointCount);
		// Only a replay that is not resumed finishes the track; a resumed one stays active and
		// goes on recording.
		if (!resume) owner.finishTrack(0, null, null);
		owner.loadingTrack = false;
		// A file without a begin record holds no track.
		if (resume && !owner.trackActive) owner.resumeFile.delete();
		owner.updateButtons();
		owner.updateDisplay();
	}
}
