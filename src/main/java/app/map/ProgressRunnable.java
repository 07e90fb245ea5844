/*
 * Applies one change to a progress dialog when run, picked by kind: 0 advances the bar by one, 1
 * switches to a kilobyte format and resets it to 0, and any other kind shows the dialog.
 */
package app.map;

import app.dialog.ProgressDialogView;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final ProgressDialogView dialog;

    public ProgressRunnable(ProgressDialogView dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                dialog.setProgress(dialog.progress + 1);
                break;

            case 1:
                dialog.setProgressFormat("%d / %d kb");
                dialog.setProgress(0);
                break;

            default:
                dialog.show();
                break;
        }
    }
}
