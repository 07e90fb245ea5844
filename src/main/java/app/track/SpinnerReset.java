package app.track;

/**
 * Holds the Spinner whose selection DispatchRunnable kind 9 applies again.
 */
public final class SpinnerReset {

    public final Object view;

    public SpinnerReset(Object view) {
        this.view = view;
    }
}
