package app.dialog;

import android.content.DialogInterface;

/**
 * The buttons of FieldValue's OK/Cancel dialog: kind 0 (OK) runs the owner's job, kind 1 (Cancel)
 * tells the owner.
 */
public final class OptionClickListener implements DialogInterface.OnClickListener {

	public final FieldValue owner;
	public final int kind;

	public OptionClickListener(FieldValue owner, int kind) {

		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (kind == 0)
			owner.reset();
		else
			owner.notifyChanged();
	}
}
