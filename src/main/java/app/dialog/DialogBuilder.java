/*
 * Subclass of ThemedDialogFragment that passes each constructor's arguments unchanged to the
 * matching superclass constructor and adds no state or behavior of its own.
 */
package app.dialog;

import android.app.Activity;

public class DialogBuilder extends ThemedDialogFragment {

	public DialogBuilder() {

		super();
	}

	public DialogBuilder(Activity activity) {

		super(activity);
	}

	public DialogBuilder(Activity activity, String title) {

		super(activity, title);
	}

	public DialogBuilder(Activity activity, int resourceId) {

		super(activity, resourceId);
	}

	public DialogBuilder(Activity activity, String title, int controlStyle) {

		super(activity, title, controlStyle);
	}
}
