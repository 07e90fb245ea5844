/*
 * Plain holder for the two GPS request limits, with no behaviour of its own.
 */
package support;

public final class LocationState {

	// GPS request limits read from the settings: metres and milliseconds.
	public float minDistance;
	public long minTime;
}
