/*
 * Keeps the lines of a recording file and the replay progress shown in a bar and a time counter.
 * The constructor reads the file. reload appends only lines beyond those already held and tallies
 * begin, start and point records among them. update moves the bar to a line index and shows the
 * time elapsed since the begin record.
 */
package core;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.stracks.sTracksTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The records of a recording file (gps/current_track.gps as DataService writes it) and the
 * progress of their replay: the bar counts records, the counter shows the recorded time "hh:mm h".
 */
public final class LoadProgress {

	public final sTracksTrack owner;
	public final File file;
	public final ProgressBar bar;
	public final TextView counter;
	public final ArrayList<String> lines = new ArrayList<String>();
	public String name = "";
	public long beginTime;
	public int points;
	public boolean started;

	public LoadProgress(sTracksTrack owner, File file, ProgressBar bar, TextView counter) {
		this.owner = owner;
		this.file = file;
		this.bar = bar;
		this.counter = counter;
		reload();
	}

	// Reads the file again; records the service appended since the last read are added.
	public final void reload() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			int n = 0;
			while ((line = reader.readLine()) != null) {
				// Lines already held are skipped by count, so only lines beyond them are added;
				// earlier lines are never parsed again.
				if (n++ < lines.size()) continue;
				lines.add(line);
				if (line.startsWith("B ")) {
					// The split is limited to three parts so a name with spaces stays whole: "B
					// 1000 Evening ride" gives begin time 1000 and name "Evening ride".
					String[] f = line.split(" ", 3);
					beginTime = Long.parseLong(f[1]);
					name = f.length > 2 ? f[2] : "";
				}
				else if (line.startsWith("S ")) started = true;
				else if (line.startsWith("P ")) points++;
			}
		}
		catch (IOException | NumberFormatException e) {
			// A read error or a bad time ends this read but keeps the lines and counts gathered so
			// far.
			Log.v("sTracks", "LoadProgress: " + e.toString());
		}
		finally {
			if (reader != null) try { reader.close(); } catch (IOException e) { }
		}
		// The maximum is the line count, which matches the line index that update receives.
		bar.setMax(lines.size());
	}

	public final CharSequence getMessage() {
		return name + "\n" + points + " GPS points";
	}

	public final void update(int index, long time) {
		bar.setProgress(index);
		// Example: begin 0 and time 5,400,000 ms give 90 minutes, shown as "01:30 h".
		long minutes = (time - beginTime) / 60000L;
		// A time before the begin record shows 00:00 h.
		if (minutes < 0) minutes = 0;
		counter.setText(String.format(Locale.US, "%02d:%02d h", minutes / 60, minutes % 60));
	}
}
