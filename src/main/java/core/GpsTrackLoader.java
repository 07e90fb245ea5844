/*
 * Builds a course from a track file. TrackReader's read drives point for each point and marker for
 * each marker. point feeds altitudes to the chart, and points with a position to the overlay and
 * to a sample list. After reading, the samples go through TrackProcessor to get the total ascent,
 * and the loader publishes itself as the owner's courseTrack before the overlay is redrawn.
 */
package core;

import android.location.Location;

import com.cyratia.stracks.sTracksTrack;

import com.cyratia.share1.ant.TrackProcessor;

import java.io.File;
import java.util.ArrayList;

import tracker.LocationSample;
import trackfile.TrackPoint;
import trackfile.TrackReader;

// Reads a course (.trk) into altitude series 3 and the map overlay's course points and lap
// markers; kind 0 is the course of loadCourse. The ascent is counted over the positions as
// TrackProcessor.computeAscent does.
public final class GpsTrackLoader extends TrackReader {

	public final sTracksTrack owner;
	public final int kind;
	public Location lastLocation;
	public final ArrayList<LocationSample> samples = new ArrayList<LocationSample>();

	public GpsTrackLoader(sTracksTrack owner, File file, int kind) {
		super(file);
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void read() {
		super.read();
		if (samples.size() > 0) {
			TrackProcessor processor = new TrackProcessor();
			processor.buffer = samples.toArray(new LocationSample[0]);
			processor.computeAscent();
			// After computeAscent each sample carries the running total, so the last one holds the
			// course ascent; with no positioned samples ascent is left as it is here.
			ascent = samples.get(samples.size() - 1).ascent;
		}
		owner.courseTrack = this;
		owner.trackOverlay.refresh();
	}

	@Override
	public final void point(TrackPoint point) {
		// Points of any other type add neither chart nor map data.
		if (point.type != 0) return;
		// The chart gets the point distance divided by 1000; points without an altitude still get
		// a map position below.
		if (point.altitude != -9999.0) owner.altitudeChart.addPoint(3, point.distance / 1e3, point.altitude, 0);
		// A point without a position has accuracy -1.
		if (point.accuracy < 0.0) return;
		Location location = new Location("gps");
		location.setLongitude(point.longitude);
		location.setLatitude(point.latitude);
		location.setAltitude(point.altitude);
		location.setAccuracy((float) point.accuracy);
		LocationSample sample = new LocationSample();
		sample.location = location;
		sample.distance = point.distance;
		samples.add(sample);
		owner.trackOverlay.addPoint(owner.trackOverlay.coursePoints, location, false, false);
		// Remembered so a lap marker is drawn at the position of the most recent positioned point.
		lastLocation = location;
	}

	@Override
	public final void marker(String marker) {
		// A lap marker that comes before any positioned point is dropped.
		if (marker.equals("L") && lastLocation != null)
			owner.trackOverlay.addPoint(owner.trackOverlay.courseMarkers, lastLocation, true, false);
	}
}
