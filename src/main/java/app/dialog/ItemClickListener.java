package app.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.content.DialogInterface;

/**
 * A tap on a list row of a dialog: hands the row to the listener and closes the dialog. The empty
 * footer row is ignored.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {

	public final ThemedDialogFragment dialog;
	public final DialogInterface.OnClickListener listener;

	public ItemClickListener(ThemedDialogFragment dialog, DialogInterface.OnClickListener listener) {

		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (position >= parent.getAdapter().getCount() - ((android.widget.ListView) parent).getFooterViewsCount())
			return;
		if (listener != null)
			listener.onClick(dialog.getDialog(), position);
		dialog.dismiss();
	}
}
