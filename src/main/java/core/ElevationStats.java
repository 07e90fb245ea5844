/*
 * Accumulates per-series totals from successive readings: update is called once per sample with a
 * series index 0 to 2, a cumulative distance and an accuracy. reset clears the totals and the
 * anchors of all three series, so calls to update after it start a fresh measurement.
 */
package core;

import config.Constants;

/**
 * Ascent, descent and incline of the three altitude series (0 gps, 1 srtm3, 2 barometer), measured
 * like TrackProcessor.computeAscent: against an anchor point that moves once the track has gone
 * further than the accuracy (at least 5 m) and the altitude has changed by at least eps. Changes
 * with a slope of 0.5 or more are dropped. -9999 means no value and is ignored.
 */
public final class ElevationStats {

	public double eps = Constants.thresholds[2];
	public final double[] ascent = new double[3];
	public final double[] descent = new double[3];
	// Incline (rise over run) since the anchor; the fields show it in percent.
	public final double[] incline = new double[3];
	public final double[] anchorAltitude = new double[3];
	public final double[] anchorDistance = new double[3];
	public final boolean[] anchored = new boolean[3];

	/**
	 * Anchor values are not zeroed; clearing anchored makes the next valid reading of each series
	 * its new anchor, so stale anchors are never used.
	 */
	public final void reset() {
		for (int i = 0; i < 3; i++) {
			ascent[i] = 0.0;
			descent[i] = 0.0;
			incline[i] = 0.0;
			anchored[i] = false;
		}
	}

	public final void update(int series, double altitude, double distance, double accuracy) {
		if (altitude == -9999.0) return;
		if (!anchored[series]) {
			anchored[series] = true;
			anchorAltitude[series] = altitude;
			anchorDistance[series] = distance;
			return;
		}
		double dDist = distance - anchorDistance[series];
		// Example: accuracy 2 counts as 5, so the anchor can move only once the distance exceeds
		// the anchor's distance by more than 5.
		if (accuracy < 5.0) accuracy = 5.0;
		if (dDist <= accuracy) return;
		double dAlt = altitude - anchorAltitude[series];
		double slope = dAlt / dDist;
		incline[series] = slope;
		// Example: anchor altitude 100 at distance 0, reading 104 at distance 20 gives dDist 20,
		// dAlt 4 (at least eps 3), slope 0.2, so ascent grows by 4 and the anchor moves. A reading
		// of 102 leaves the anchor and totals as they are but still sets incline to 0.1.
		if (Math.abs(dAlt) >= eps) {
			if (Math.abs(slope) < 0.5) {
				if (dAlt > 0) ascent[series] += dAlt;
				else descent[series] -= dAlt;
			}
			// The anchor moves even when a steep change was dropped, so that jump is never counted
			// later.
			anchorAltitude[series] = altitude;
			anchorDistance[series] = distance;
		}
	}
}
