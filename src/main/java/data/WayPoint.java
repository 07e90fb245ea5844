/*
 * Holds one waypoint's name and location and converts it to and from a text file of key=value
 * lines. read fills the fields from a file and returns false on an I/O or number error. write
 * stores all four keys and returns false on an I/O error.
 */
package data;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * A waypoint and its .wpt file: "name=...", "latitude=...", "longitude=...", "altitude=..." lines.
 * Without a name line the file name (less ".wpt") is the name.
 */
public final class WayPoint {

	public String name = "";
	public Location location = new Location("gps");

	public final boolean read(File file) {
		// The file name without its trailing ".wpt" is the default name, replaced by a name line
		// if the file has one.
		name = file.getName().replaceAll("\\.wpt$", "");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				int i = line.indexOf('=');
				// Lines without '=' are ignored, and so are keys other than the four known ones.
				if (i < 0) continue;
				String key = line.substring(0, i).trim();
				// Only the first '=' splits the line, so a value may itself contain '='.
				String value = line.substring(i + 1).trim();
				if (key.equals("name")) name = value;
				else if (key.equals("latitude")) location.setLatitude(Double.parseDouble(value));
				else if (key.equals("longitude")) location.setLongitude(Double.parseDouble(value));
				else if (key.equals("altitude")) location.setAltitude(Double.parseDouble(value));
			}
			// Keys missing from the file leave the location's earlier values, so reading into a
			// reused WayPoint can mix old and new values.
			return true;
		}
		catch (IOException | NumberFormatException e) {
			// A bad number stops the read with false, but fields set before that line stay
			// changed.
			Log.v("sTracks", "WayPoint.read " + file.getName() + ": " + e.toString());
			return false;
		}
		finally {
			if (reader != null) try { reader.close(); } catch (IOException e) { }
		}
	}

	public final boolean write(File file) {
		try {
			FileWriter writer = new FileWriter(file);
			writer.write("name=" + name + "\n");
			// Locale.US keeps '.' as the decimal separator whatever the device locale, as
			// Double.parseDouble in read requires; coordinates get seven decimals and altitude
			// one.
			writer.write(String.format(Locale.US, "latitude=%.7f\nlongitude=%.7f\naltitude=%.1f\n",
				location.getLatitude(), location.getLongitude(), location.getAltitude()));
			writer.close();
			return true;
		}
		catch (IOException e) {
			Log.v("sTracks", "WayPoint.write " + file.getName() + ": " + e.toString());
			return false;
		}
	}
}
