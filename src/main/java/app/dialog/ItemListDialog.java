package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The list dialog: setItems fills it with one row per item.
 */
public class ItemListDialog extends DialogBuilder {

	public ItemListDialog() {

		super();
	}

	public ItemListDialog(Activity activity, String title) {

		super(activity, title);
	}

	public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {

		this.cancelListener = listener;
	}
}
