/*
 * Routes a checkbox change by the kind given at construction. Kind 2 runs DispatchRunnable kind 10
 * at once with this listener as its owner. Kind 4 stores the box state in the activity and saves
 * the config. Any other kind does nothing.
 */
package core;

import android.widget.CompoundButton;

import app.dialog.DispatchRunnable;

import com.cyratia.stracks.sTracksBasic;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

	public final int kind;
	public final Object owner;

	public CheckChangeListener(int kind, Object owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (kind) {
			case 2:
				// A tile zoom level box of the download dialog: recount the selected tiles.
				new DispatchRunnable(10, this).run();
				break;

			case 4:
				// "Don't ask again" of the home position prompt.
				sTracksBasic activity = (sTracksBasic)owner;
				// A checked box means stop reminding, so the reminder flag is the inverse of
				// isChecked.
				activity.homeLocRemind = !isChecked;
				activity.writeConfig(false);
				break;

			default:
				break;
		}
	}
}
