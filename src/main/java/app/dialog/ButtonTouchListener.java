/*
 * Restyles a dialog button as it is pressed and released, taking its drawables from the
 * ThemedDialogFragment passed as caller. A press gives the button the fragment's fill drawable,
 * and type 0 also switches the text to white. A release restores the stroke drawable; in the
 * default branch this happens only while the fragment is not active. Returning false leaves the
 * event unconsumed.
 */
package app.dialog;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class ButtonTouchListener implements View.OnTouchListener {

	/**
	 * Set to false by the only constructor, so a release never takes the dimmed branch.
	 */
	public final boolean dimmed;
	public final Object caller;
	public final int callerType;

	public ButtonTouchListener(int callerType, Object caller) {

		this.dimmed = false;
		this.caller = caller;
		this.callerType = callerType;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {

		// Caller type 0 expects a ThemedDialogFragment. Any other type expects a ThemedDialogFragment
		// and reports user interaction on every event.
		switch (callerType) {
		
		case 0 :

			Button button = (Button) v;
			ThemedDialogFragment dialogController = (ThemedDialogFragment) caller;

		    if (event.getAction() == MotionEvent.ACTION_DOWN) {

		        button.setBackground(dialogController.fillDrawable);

				button.setTextColor(Color.WHITE);
		    }

		    if (event.getAction() == MotionEvent.ACTION_UP) {

				if (dimmed) {
					
					button.setTextColor(0xFF606060);
					button.setBackground(null);
				}
				else {

					button.setTextColor(Color.BLACK);
					button.setBackground(dialogController.strokeDrawable);
				}
		    }

			break;

		default :

			ThemedDialogFragment dialogFragment =
				(ThemedDialogFragment) caller;

			dialogFragment.activity.onUserInteraction();

			button = (Button) v;

		    // Unlike type 0, this branch leaves the text color unchanged.
		    if (event.getAction() == MotionEvent.ACTION_DOWN)
		        button.setBackground(dialogFragment.fillDrawable);

		    if (event.getAction() == MotionEvent.ACTION_UP) {
			
				if (dimmed) {
					
					button.setTextColor(0xFF606060);
					button.setBackground(null);
				}
				else if (!dialogFragment.active)
					button.setBackground(dialogFragment.strokeDrawable);
		    }

			break;
		}

	    // False lets the button's own touch handling run after the restyle, so its click still
	    // fires.
	    return false;
	}
}
