/*
 * Handles the START button of the indoor dialog: it switches the activity to indoor mode, takes
 * the speed from the checked radio button, then starts the timer.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.cyratia.stracks.sTracksLayout;

public final class StartClickListener implements DialogInterface.OnClickListener {

	public final sTracksLayout activity;
	public final RadioGroup modeGroup;
	public final EditText speedEdit;
	public final int kind;
	public final boolean flag;

	public StartClickListener(sTracksLayout activity, RadioGroup modeGroup, EditText speedEdit, int kind, boolean flag) {
		this.activity = activity;
		this.modeGroup = modeGroup;
		this.speedEdit = speedEdit;
		this.kind = kind;
		this.flag = flag;
	}

	// START of the indoor dialog (kind 4): radio id 2 records at the fixed speed typed in (km/h),
	// id 1 leaves the speed to the speed sensor (0 here).
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.indoorMode = 1;
		// parseFloatOr gets the current indoorSpeed as its fallback argument; indoorMode and
		// indoorSpeed are both set before startTimer() runs.
		if (modeGroup.getCheckedRadioButtonId() == 2)
			activity.indoorSpeed = activity.parseFloatOr(speedEdit.getText(), activity.indoorSpeed);
		else
			activity.indoorSpeed = 0.0f;
		activity.startTimer();
	}
}
