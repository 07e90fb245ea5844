/*
 * Holds shared default thresholds in one static float array, which callers read by index.
 */
package config;

public final class Constants {

	// Default thresholds in metres: accuracy filter, minimum point distance, minimum altitude change
	// counted as ascent (TrackProcessor.computeAscent and ElevationStats use index 2).
	public static final float[] thresholds = {50.0f, 5.0f, 3.0f};
}
