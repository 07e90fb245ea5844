/*
 * The main-screen map, a MapTileView in mode 0. The activity handles its presses directly, and its
 * log messages go to the activity log.
 */
package support;

import android.content.Context;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;

/**
 * The map of the main screen (page 3): press host is the activity, log goes to its log file.
 */
public final class MainMapView extends MapTileView {

    public MainMapView(sTracksActivity owner, Context ctx, String sourceName, File cacheDir) {
        // Mode 0 also selects action 14 for double taps on this map.
        super(owner, ctx, sourceName, cacheDir, 0);
    }

    @Override
    public final void log(String message) {
        // BaseMapView logs from its constructor, before owner is set.
        if (owner != null) ((sTracksActivity) owner).logMessage(message);
    }
}
