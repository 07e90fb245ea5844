/*
 * Waits on its own thread, then posts a DispatchRunnable to the view, so that the view reset runs
 * on the thread that owns the view instead of this background thread.
 */
package ui;

import android.view.View;

import app.dialog.DispatchRunnable;
import app.dialog.TouchHandler;

/**
 * Takes a pressed toolbar view back to its normal colours after a short delay: kind 0 a text
 * button (DispatchRunnable 25), kind 1 an image button (DispatchRunnable 27).
 */
public final class ResetThread extends Thread {

    public final TouchHandler owner;
    public final View view;
    public final int kind;

    public ResetThread(TouchHandler owner, View view, int kind) {
        this.owner = owner;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // Pauses for 300 ms. An interrupt cuts the pause short, but the reset is still posted.
            Thread.sleep(300);
        }
        catch (InterruptedException e) {
        }
        // Kind 0 maps to dispatch code 25 and any other kind to 27. The thread passes itself to
        // the runnable.
        view.post(new DispatchRunnable(kind == 0 ? 25 : 27, this));
    }
}
