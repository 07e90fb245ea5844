/*
 * Streams a track file line by line and routes each line by its two-character prefix. Each point
 * updates the count, times and totals before point() sees it. A later S line overwrites distance
 * and ascent and may set movingTime. getDuration uses movingTime when it is set. A read error is
 * logged and ends the loop early, keeping whatever was gathered so far.
 */
package trackfile;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads a .trk file (see TrackWriter). read() hands every point to point() and every marker to
 * marker(), which subclasses override, and keeps the totals: distance and ascent (m), the name and
 * the first and last point times; a summary line, when present, supplies distance, ascent and the
 * moving time.
 */
public class TrackReader {

	public final File file;
	public String name = "";
	public int pointCount;
	public double distance;
	public double ascent;
	public long beginTime;
	public long endTime;
	/**
	 * -1 means no summary supplied a moving time. readInfoLine stores the value in milliseconds.
	 */
	public long movingTime = -1;

	public TrackReader(File file) {
		this.file = file;
	}

	public void point(TrackPoint point) {
	}

	public void marker(String marker) {
	}

	public void read() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("P ")) {
					TrackPoint point = new TrackPoint();
					// A malformed point is skipped: it is not counted, does not change the times
					// and is not passed to point().
					if (!point.parse(line.split(" "))) continue;
					if (pointCount == 0) beginTime = point.time;
					endTime = point.time;
					// Each point overwrites the totals, so after the loop they hold the last
					// point's cumulative values, unless an S line follows.
					distance = point.distance;
					ascent = point.ascent;
					pointCount++;
					point(point);
				}
				else if (line.startsWith("M ")) {
					marker(line.substring(2));
				}
				else if (line.startsWith("T ")) {
					// A later T line replaces an earlier name.
					name = line.substring(2);
				}
				else if (line.startsWith("S ")) {
					readInfoLine(line);
				}
			}
		}
		catch (IOException e) {
			Log.v("sTracks", "TrackReader: " + e.toString());
		}
		finally {
			if (reader != null) try { reader.close(); } catch (IOException e) { }
		}
	}

	public final void readInfoLine(String line) {
		// Everything from " msg=" on is cut off, because the free message text may contain blanks
		// and '='. Example: "S moving=600 distance=1234.5 msg=a b" reads only moving and distance.
		int end = line.indexOf(" msg=");
		if (end < 0) end = line.length();
		try {
			// Items without '=' are skipped, and unknown keys such as begin or max_speed are
			// ignored. A bad number ends the loop, but values set by earlier items are kept.
			for (String item : line.substring(2, end).split(" ")) {
				int i = item.indexOf('=');
				if (i < 0) continue;
				String key = item.substring(0, i);
				String value = item.substring(i + 1);
				if (key.equals("distance")) distance = Double.parseDouble(value);
				else if (key.equals("ascent")) ascent = Double.parseDouble(value);
				else if (key.equals("moving")) movingTime = Long.parseLong(value) * 1000L;
			}
		}
		catch (NumberFormatException e) {
			Log.v("sTracks", "TrackReader: " + e.toString());
		}
	}

	// The recorded moving time when the track has a summary line, else first to last point (ms).
	public final long getDuration() {
		if (movingTime >= 0) return movingTime;
		// Example: points at 1000 and 61000 ms give 60000. With no points both times are 0, so the
		// result is 0.
		return endTime - beginTime;
	}

	// Appends the summary line of a finished track. Times are in seconds.
	public final void addInfoLine(String target_dir, String calibration_dir, int begin, int end, int moving, int breaks, int points, int laps, double distance, double ascent, double maxSpeed, int avgHeartRate, int maxHeartRate, int avgCadence, int maxCadence, int avgPower, int maxPower, int minTemperature, int maxTemperature, String message) {
		StringBuilder line = new StringBuilder("S");
		line.append(String.format(Locale.US, " begin=%d end=%d moving=%d break=%d points=%d laps=%d distance=%.1f ascent=%.1f max_speed=%.2f",
			begin, end, moving, breaks, points, laps, distance, ascent, maxSpeed));
		line.append(String.format(Locale.US, " avg_hr=%d max_hr=%d avg_cad=%d max_cad=%d avg_power=%d max_power=%d min_temp=%d max_temp=%d",
			avgHeartRate, maxHeartRate, avgCadence, maxCadence, avgPower, maxPower, minTemperature, maxTemperature));
		// Blanks become underscores because readInfoLine splits items at blanks.
		if (target_dir != null) line.append(" target=").append(target_dir.replace(' ', '_'));
		if (calibration_dir != null) line.append(" calibration=").append(calibration_dir.replace(' ', '_'));
		// msg is written last because readInfoLine drops everything from " msg=" on, so the
		// message may contain blanks.
		line.append(" msg=").append(message);
		try {
			// true opens the file in append mode, so the summary follows the lines already
			// written.
			FileWriter writer = new FileWriter(file, true);
			writer.write(line.append('\n').toString());
			writer.close();
		}
		catch (IOException e) {
			Log.v("sTracks", "addInfoLine: " + e.toString());
		}
	}
}
