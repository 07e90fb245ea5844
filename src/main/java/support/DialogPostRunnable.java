/*
 * Wraps a prebuilt dialog so a worker thread can post it to the UI thread. run() always shows it
 * with showDialog(false); kind is stored but does not change what run() does.
 */
package support;

import app.dialog.DialogBuilder;

/**
 * Shows a dialog built on a worker thread once it runs on the UI thread. Kind 0 is the password
 * e-mail notice, kind 1 the power-save warning.
 */
public final class DialogPostRunnable implements Runnable {

    public final DialogBuilder dialog;
    public final int kind;

    public DialogPostRunnable(DialogBuilder dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void run() {
        dialog.showDialog(false);
    }
}
