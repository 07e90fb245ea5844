/*
 * Shared tap state for one map view. Every field is public, so the listener and dispatch code read
 * and change them directly. Only owner and handler are fixed when the detector is built.
 */
package app.track;

import android.os.Handler;

import support.MapTileView;

/**
 * Tap counting of a map view: taps within 300 ms count as a double tap; a single tap reaches
 * owner.onTap(lastX, lastY) one second later (WorkerTask 1, DispatchRunnable 3).
 */
public final class TapDetector {
    public final MapTileView owner;
    public final Handler handler;
    public int tapCount = 0;
    public boolean waiting = false;
    public float lastX;
    public float lastY;

    public TapDetector(MapTileView owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }
}
