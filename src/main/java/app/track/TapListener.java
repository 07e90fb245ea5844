/*
 * Only wraps the detector, so the delayed single-tap work can reach its shared state.
 */
package app.track;

/**
 * Target of WorkerTask kind 1: the delayed single tap of its detector.
 */
public final class TapListener {
    public final TapDetector detector;

    public TapListener(TapDetector detector) {
        this.detector = detector;
    }
}
