package app.common;

import android.location.Location;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;

/**
 * Result handler of a FileTransferTask download from url into folder. Kind 0: an SRTM3 tile
 * (NAME.hgt.zip) for the press on the main map; the overlay label shows the outcome.
 */
public final class FileHandler {
    public final sTracksActivity activity;
    public final File folder;
    public final Location location;
    public final String url;
    public final int kind;

    public FileHandler(sTracksActivity activity, File folder, Location location, String url, int kind) {
        this.activity = activity;
        this.folder = folder;
        this.location = location;
        this.url = url;
        this.kind = kind;
    }

    public final void handle(File file, Object result) {
        switch (kind) {
            default:
                if (file.exists() && file.length() > 0) {
                    activity.trackOverlay.labelVisible = false;
                } else {
                    activity.trackOverlay.label = file.getName() + ": download failed";
                    activity.trackOverlay.labelVisible = true;
                }
                activity.trackOverlay.refresh();
                break;
        }
    }
}
