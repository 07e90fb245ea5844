/*
 * Routes a click on a ThemedDialogFragment button to the listener registered for it, chosen by
 * buttonType: 0 positive, 1 neutral, 2 negative and 4 the title button; any other type does
 * nothing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {

	public final ThemedDialogFragment dialogController;
	public final int buttonType;
	
	public DialogClickListener(ThemedDialogFragment dialogController, int buttonType) {

		this.buttonType = buttonType;
		this.dialogController = dialogController;
	}

	@Override
	public final void onClick(View v) {

		// Each listener receives the platform constant of its button as its which argument.
		switch (buttonType) {

		case 0 :

			// The listener runs before any dismissal, so it still sees the open dialog. Dismissal
			// follows only when the fragment is showing and dismissOnClick is set.
			if (dialogController.positiveListener != null)
				dialogController.positiveListener.onClick(dialogController.getDialog(), DialogInterface.BUTTON_POSITIVE);

			if (dialogController.isShowing() && dialogController.dismissOnClick)
				dialogController.dismiss();

			break;

		case 2 :

			if (dialogController.negativeListener != null)
				dialogController.negativeListener.onClick(dialogController.getDialog(), DialogInterface.BUTTON_NEGATIVE);

			if (dialogController.isShowing() && dialogController.dismissOnClick)
				dialogController.dismiss();

			break;

		case 1 :

			if (dialogController.neutralListener != null)
				dialogController.neutralListener.onClick(dialogController.getDialog(), DialogInterface.BUTTON_NEUTRAL);

			if (dialogController.isShowing() && dialogController.dismissOnClick)
				dialogController.dismiss();

			break;

		case 4 :

			// The title button never dismisses the dialog, and its listener gets the clicked view
			// instead of the dialog.
			if (dialogController.titleButtonListener != null)
				dialogController.titleButtonListener.onClick(v);

			break;

		default :

			break;
		}
	}
}
