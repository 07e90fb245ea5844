/*
 * Plain holder that pairs an Android Location with the track totals reached at that fix.
 */
package tracker;

import android.location.Location;

public final class LocationSample {

	public Location location;
	// Distance from the track start and cumulative ascent, both in metres.
	public double distance;
	public double ascent;
}
