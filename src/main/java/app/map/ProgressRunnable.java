package app.map;

import app.dialog.ProgressDialogView;

/**
 * Runs ProgressDialogView calls on the handler thread. Kind 0 adds one step, 1 switches to kb
 * format at 0, and anything else opens the dialog.
 */
public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final ProgressDialogView task;

    public ProgressRunnable(ProgressDialogView task, int action) {
        this.kind = action;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ProgressDialogView progress = task;
                progress.setProgress(progress.progress + 1);
                break;

            case 1:
                progress = task;
                progress.setProgressFormat("%d / %d kb");
                progress.setProgress(0);
                break;

            default:
                task.show();
                break;
        }
    }
}
