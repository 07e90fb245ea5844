package app.map;

/**
 * Runs a map view's pendingRunnable; kind 0 is posted after an idle draw, 1 after an animation.
 */
public final class DelayedRunnable implements Runnable {
    public final Runnable runnable;
    public final int kind;

    public DelayedRunnable(Runnable runnable, int kind) {
        this.runnable = runnable;
        this.kind = kind;
    }

    @Override
    public final void run() {
        runnable.run();
    }
}
