/*
 * Serves as a do-nothing click and dismiss handler. Kind is stored but not read here, so one
 * instance fits any dialog that needs an empty callback.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	public final int kind;

	public DismissListener(int kind) {
		this.kind = kind;
	}

	// Kind 6: the "No" button of the home position prompt. The dialog closes by itself after the
	// click, and nothing else changes.
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

	// Kind 0: the e-mail result dialog of the account screen; nothing follows its closing.
	@Override
	public final void onDismiss(DialogInterface dialog) {
	}
}
