package app.track;

import app.dialog.DispatchRunnable;

/**
 * Double tap at x,y on a map: kind 14 on the main map, 26 on the waypoint map (zoom in there).
 */
public final class DoubleTapRunnable implements Runnable {
    public final Object handler;
    public final int x;
    public final int y;
    public final int kind;

    public DoubleTapRunnable(Object handler, int x, int y, int kind) {
        this.handler = handler;
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    @Override
    public final void run() {
        new DispatchRunnable(kind, this).run();
    }
}
