/*
 * Carries a scan-screen message to be run later. Only kind 2 does anything: it casts the owner to
 * BleScanActivity. Every other kind returns at once. For kind 2 the message must not be null,
 * since it is compared with equals.
 */
package tasks;

import android.view.View;

import app.ble.BleScanActivity;

/**
 * A message shown later on the scan screen. Kind 2 ends the progress display and shows the
 * message; an empty message hides the message line.
 */
public final class DelayedMessage implements Runnable {
    public final Object owner;
    public final String message;
    /**
     * Colour value handed unchanged to showMessage.
     */
    public final int color;
    public final int kind;

    public DelayedMessage(Object owner, String message, int color, int kind) {
        this.owner = owner;
        this.message = message;
        this.color = color;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                BleScanActivity scan = (BleScanActivity) owner;
                // The progress display is hidden in both branches, before the code decides whether
                // a message is shown.
                scan.setProgressVisible(false);
                if (message.equals("")) {
                    scan.messageView.setVisibility(View.GONE);
                } else {
                    scan.showMessage(message, color, "", 0, 0);
                }
                break;
            default:
                break;
        }
    }
}
