/*
 * Carries one message job to be run on the UI thread. kind selects a toast, a red alert toast with
 * vibration, closing a dialog, or an error dialog, and target is read as a dialog or a title to
 * match.
 */
package com.cyratia.stracks;

import android.widget.Toast;

import app.dialog.DialogBuilder;
import app.dialog.ToastBuilder;

/**
 * A message job run on the UI thread: 0 toast, 1 status toast, 2 alert toast with vibration,
 * 3 dismiss the dialog in target, 4 error dialog (target is the title).
 */
public final class MessagePost implements Runnable {

    public final sTracksDialog owner;
    public final Object target;
    public final String text;
    public final int kind;

    public MessagePost(sTracksDialog owner, Object target, String text, int kind) {
        this.owner = owner;
        this.target = target;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            case 1:
            case 2:
                ToastBuilder builder = new ToastBuilder(owner, text);
                // The alert toast gets a red gradient and vibrates before it shows.
                if (kind == 2) {
                    builder.gradientStart = 0xFFFFCCCC;
                    builder.gradientEnd = 0xFFFF8888;
                    owner.vibrate();
                }
                Toast toast = builder.createToast();
                // Only plain toasts are short; status and alert toasts stay long.
                toast.setDuration(kind == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                toast.show();
                break;

            case 3:
                DialogBuilder dialog = (DialogBuilder) target;
                // Dismisses only a dialog that is still showing, so one already closed is left
                // alone.
                if (dialog.isShowing()) dialog.dismiss();
                break;

            // Any kind other than 0 to 3 also shows an error dialog, so target must then be a
            // String title.
            default:
                DialogBuilder error = new DialogBuilder(owner, (String) target);
                error.message = text;
                error.setPositiveButton(owner.okLabel, null);
                error.showDialog(false);
                break;
        }
    }
}
