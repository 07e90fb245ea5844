/*
 * Keeps one writer open from construction until close(). Every method checks for a null writer, so
 * a failed open makes all later writes do nothing, the same as a null file.
 */
package trackfile;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a .trk file: "T name", "H info", one "P ..." line per point (TrackPoint.toString), "M L"
 * for a lap and, added by TrackReader.addInfoLine at the end, one "S key=value ..." summary line.
 * With a null file nothing is written.
 */
public final class TrackWriter {

	public final File file;
	/**
	 * Counts only points passed to write(), and only while the writer is open.
	 */
	public int pointCount;
	public Writer writer;

	public TrackWriter(File file) {
		this.file = file;
		if (file == null) return;
		try {
			// Opens without append, so an existing file is replaced.
			writer = new FileWriter(file);
		}
		catch (IOException e) {
			Log.v("sTracks", "TrackWriter: " + e.toString());
		}
	}

	public final void writeHeader(String name, String info, String extra1, String extra2, String extra3) {
		writeLine("T " + name);
		if (info != null) writeLine("H " + info);
		if (extra1 != null) writeLine("H " + extra1);
		if (extra2 != null) writeLine("H " + extra2);
		if (extra3 != null) writeLine("H " + extra3);
	}

	public final void write(TrackPoint point) {
		if (writer == null) return;
		pointCount++;
		writeLine(point.toString());
	}

	public final void writeMarker(String marker) {
		writeLine("M " + marker);
	}

	public final void close() {
		if (writer == null) return;
		try {
			writer.close();
		}
		catch (IOException e) {
			Log.v("sTracks", "TrackWriter: " + e.toString());
		}
		// Clearing the writer makes later writes and a second close() do nothing.
		writer = null;
	}

	// Every line is flushed, so an interrupted recording keeps its points.
	public final void writeLine(String line) {
		if (writer == null) return;
		try {
			writer.write(line);
			writer.write('\n');
			writer.flush();
		}
		catch (IOException e) {
			Log.v("sTracks", "TrackWriter: " + e.toString());
		}
	}
}
