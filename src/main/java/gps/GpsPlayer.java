/*
 * Shared mutable state of a GPS replay with one action of its own. stop marks the replay stopped,
 * drops all pending handler work, removes the test provider and deletes the play file. handler,
 * locationManager and playFile must be set before stop is called.
 */
package gps;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.cyratia.share.activity.WorkerTask;

import java.io.File;

/**
 * State of the GPS player: the copied track (playFile, which also marks a running replay), the
 * replay settings and the test provider's location manager.
 */
public final class GpsPlayer {
    public float accuracy;
    public int startIndex;
    public boolean stopped;
    public WorkerTask task;
    public Context context;
    public Handler handler;
    public File playFile;
    public float speed;
    // 2000 ms: at most one fix every 2 s (points in between are skipped); 0: every point
    public long interval;
    public LocationManager locationManager;

    public GpsPlayer() {
    }

    public final void log(String m) {
        Log.v("GpsPlayer", m);
    }

    public final void stop() {
        log("GPS-Player: stop.");
        stopped = true;
        // A null token removes every pending callback and message of this handler, so no queued
        // fix is handled after stop.
        handler.removeCallbacksAndMessages(null);
        try {
            locationManager.removeTestProvider("gps");
        } catch (Exception e) {
            log(e.toString());
        }
        playFile.delete();
    }
}
