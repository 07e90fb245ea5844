/*
 * Counts down 15 seconds in ticks of one second, showing the remaining seconds in the view. When
 * it reaches zero it finishes the track and exits the app through the owner.
 */
package core;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.cyratia.stracks.sTracksTimer;

// The 15 s countdown of the interaction timeout dialog; at zero the track is finished and the
// app closes.
public final class TimeoutCountdown extends CountDownTimer {

	public final sTracksTimer owner;
	public final TextView view;

	public TimeoutCountdown(sTracksTimer owner, TextView view) {
		super(15000L, 1000L);
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		// Rounds to the nearest second: 14,600 ms left shows 15 and 14,400 ms shows 14.
		view.setText("Finish sTracks in " + ((millisUntilFinished + 500L) / 1000L) + " sec.");
	}

	@Override
	public final void onFinish() {
		view.setText("Finish sTracks in 0 sec.");
		owner.logMessage("Interaction Timeout: finish");
		owner.finishTrack(0, null, null);
		owner.exitApp();
	}
}
