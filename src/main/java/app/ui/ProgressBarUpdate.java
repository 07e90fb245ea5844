/*
 * Carries a bar together with the value to set on it, so a worker can hand the step over and the
 * UI thread can apply it later.
 */
package app.ui;

import android.widget.ProgressBar;

/**
 * One progress step that a worker hands to the UI thread (DispatchRunnable kind 19).
 */
public final class ProgressBarUpdate {

    public final ProgressBar progressBar;
    public final int progress;

    public ProgressBarUpdate(ProgressBar progressBar, int progress) {
        this.progressBar = progressBar;
        this.progress = progress;
    }
}
