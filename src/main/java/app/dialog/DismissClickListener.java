/*
 * Dismisses the AlertDialog stored as the clicked view's tag, which must be set beforehand.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {

	public DismissClickListener() {

	}

	@Override
	public final void onClick(View v) {

		((AlertDialog) v.getTag()).dismiss();
	}
}
