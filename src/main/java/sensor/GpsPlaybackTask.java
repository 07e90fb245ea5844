/*
 * Runs as a FieldValue job whose body is reset(): it reads the whole play file first, then feeds
 * one point at a time to the location manager's "gps" test provider with pauses in between. The
 * shared player supplies settings and the stop flag, checked before and after every pause, so a
 * stop during a wait sends nothing more and keeps the play file.
 */
package sensor;

import android.location.Location;
import android.os.SystemClock;

import app.dialog.FieldValue;

import gps.GpsPlayer;

import trackfile.TrackPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Replays the points of a track file as "gps" test locations, from player.startIndex on, with the
 * recorded time gaps divided by player.speed. With an interval, points closer than that to the
 * last one sent are skipped. At the end the play file is removed.
 */
public final class GpsPlaybackTask extends FieldValue {
    public final GpsPlayer player;
    public final File file;

    public GpsPlaybackTask(GpsPlayer player, File file) {
        super(1);
        this.player = player;
        this.file = file;
    }

    @Override
    public final void reset() {
        ArrayList<TrackPoint> points = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                TrackPoint point = new TrackPoint();
                // points without a position (accuracy -1) are left out
                if (line.startsWith("P ") && point.parse(line.split(" ")) && point.accuracy >= 0) {
                    points.add(point);
                }
            }
            reader.close();
        } catch (IOException e) {
            // A read error is logged and playback goes on with the points read so far.
            player.log(e.toString());
        }
        player.log("GPS-Player: " + points.size() + " points, start " + player.startIndex);

        TrackPoint last = null;
        for (int i = player.startIndex; i < points.size() && !player.stopped; i++) {
            TrackPoint point = points.get(i);
            if (last != null) {
                // Two points 10000 apart at speed 2 give a gap of 5000 for pause().
                long gap = (long) ((point.time - last.time) / player.speed);
                // A skipped point does not move last, so the next gap is measured from the last
                // point sent; the final point is never skipped this way.
                if (gap < player.interval && i < points.size() - 1) {
                    continue;
                }
                if (gap > 0) {
                    pause((int) gap);
                }
            }
            if (player.stopped) {
                break;
            }
            Location location = new Location("gps");
            location.setLatitude(point.latitude);
            location.setLongitude(point.longitude);
            location.setAltitude(point.altitude);
            location.setSpeed((float) point.speed);
            location.setAccuracy(player.accuracy);
            // Time stamps come from the current clocks, not the track; elapsed realtime is set too
            // because the test provider accepts only complete locations.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            try {
                player.locationManager.setTestProviderLocation("gps", location);
            } catch (Exception e) {
                // A refused location is logged and playback goes on with the next point.
                player.log(e.toString());
            }
            last = point;
        }

        // A run that ends, even one with no points after startIndex, deletes the file.
        if (!player.stopped) {
            player.log("GPS-Player: end of track.");
            file.delete();
        }
    }
}
