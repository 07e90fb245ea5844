/*
 * Stores one track sample and converts it to and from a single blank-separated "P" line. toString
 * writes the fields in the fixed order used by set(), and parse reads them back from the same
 * positions, so the two must change together.
 */
package trackfile;

import java.util.Locale;

public final class TrackPoint {

	// Type 0 = track point, 1 = break point. Without a location lon/lat/alt are 0 and accuracy -1.
	public int type;
	public long time;
	public double longitude;
	public double latitude;
	public double altitude;
	public double accuracy;
	public double speed;
	public double distance;
	public double ascent;
	public int heartRate;
	public int cadence;
	public int power;
	public int temperature;

	public final void set(int type, long time, double longitude, double latitude, double altitude, double accuracy, double speed, double distance, double ascent, int heartRate, int cadence, int power, int temperature) {
		this.type = type;
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.distance = distance;
		this.ascent = ascent;
		this.heartRate = heartRate;
		this.cadence = cadence;
		this.power = power;
		this.temperature = temperature;
	}

	// One "P" line of a .trk file.
	@Override
	public final String toString() {
		// Locale.US keeps the decimal separator a dot, which Double.parseDouble in parse needs.
		// Fixed decimals round the values, for example latitude to 7 places and altitude to 0.1,
		// so a written and reread point can differ slightly.
		return String.format(Locale.US, "P %d %d %.7f %.7f %.1f %.1f %.2f %.1f %.1f %d %d %d %d",
			type, time, longitude, latitude, altitude, accuracy, speed, distance, ascent, heartRate, cadence, power, temperature);
	}

	// Reads the fields of a "P" line split at blanks; false when the line is malformed.
	public final boolean parse(String[] f) {
		// Index 0 holds the "P" tag, so 14 fields means the tag plus 13 values. Any fields beyond
		// those are ignored.
		if (f.length < 14) return false;
		try {
			set(Integer.parseInt(f[1]), Long.parseLong(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
				Double.parseDouble(f[6]), Double.parseDouble(f[7]), Double.parseDouble(f[8]), Double.parseDouble(f[9]),
				Integer.parseInt(f[10]), Integer.parseInt(f[11]), Integer.parseInt(f[12]), Integer.parseInt(f[13]));
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}
}
