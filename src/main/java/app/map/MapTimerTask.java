/*
 * Does delayed work for touch handling and list refresh when the timer fires, chosen by kind. Kind
 * 0 fires a long press on the sTracks layout only if no map gesture is running and the touch count
 * still equals the one saved at press time. Kind 1 acts on a press at the saved coordinates: it
 * requests the SRTM3 height tile under it, re-centres on the own position, or clears a waypoint
 * map's rotation. Other kinds rebuild the first track list entry and post a dispatch to the
 * activity's handler.
 */
package app.map;

import app.common.FileHandler;
import app.common.PressHandler;
import app.common.WayPointMapHost;
import app.dialog.DispatchRunnable;

import android.location.Location;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.share.activity.FileTransferTask;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;
import com.cyratia.stracks.sTracksRoot;

import java.io.File;
import java.util.TimerTask;

public final class MapTimerTask extends TimerTask {
    public final int kind;
    public final Object owner;

    public MapTimerTask(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        PressHandler pressHandler;

        switch (kind) {
            case 0:
                pressHandler = (PressHandler) owner;
                int gestureState = 0;

                // Only mode 0 has a map view to ask; every other mode keeps gestureState at 0, so
                // the check below rests on the touch count alone, and only mode 0 acts on it.
                switch (pressHandler.mode) {
                    case 0:
                        gestureState = ((sTracksLayout)pressHandler.host).mapView.gestureState;
                        break;
                    case 1:
                        gestureState = 0;
                        break;
                }
                if (gestureState == 0) {
                    if (pressHandler.touchCount() == pressHandler.touchCountAtPress) {
                        switch (pressHandler.mode) {
                            case 0:
                                ((sTracksLayout)pressHandler.host).onLongPress();
                                break;
                            case 1:
                                break;
                        }
                    }
                }
                break;

            case 1:
                pressHandler = (PressHandler) owner;

                int px = (int) pressHandler.x;
                int py = (int) pressHandler.y;

                switch (pressHandler.mode) {
                    case 0:

                        final sTracksLayout root = (sTracksLayout)pressHandler.host;

                        if (root.tileMode) {
                            Location loc = root.mapView.screenToLocation(px, py);
                            double latitude = loc.getLatitude();
                            double longitude = loc.getLongitude();

                            // Truncation plus a decrement for negative values gives the south-west
                            // corner of the 1-degree cell. Latitude -33.9 and longitude 151.2 give
                            // ilat -34 and ilon 151, so the name below becomes S34E151.
                            int ilat = (int) latitude;
                            if (latitude < 0) {
                                ilat--;
                            }
                            int ilon = (int) longitude;
                            if (longitude < 0) {
                                ilon--;
                            }
                            String fileName = "";
                            if (ilat >= 0) {
                                if (ilon >= 0) {
                                    fileName = root.format("N%02dE%03d", ilat, ilon);
                                } else {
                                    fileName = root.format("N%02dW%03d", ilat, -ilon);
                                }
                            } else {
                                if (ilon >= 0) {
                                    fileName = root.format("S%02dE%03d", -ilat, ilon);
                                } else {
                                    fileName = root.format("S%02dW%03d", -ilat, -ilon);
                                }
                            }

                            // The overlay label shows the tile name. A FileHandler built with the
                            // SRTM3 folder, current location and server URL is then handed, with
                            // this zip file, to a FileTransferTask of type 4 that is started as a
                            // worker.
                            File hgtFile = new File(root.srtm3Folder, fileName + ".hgt.zip");

                            root.trackOverlay.label = fileName;
                            root.trackOverlay.labelVisible = true;

                            root.mapView.postInvalidate();
                            String hgtUrl = root.xserverHost + "/local/data/SRTM3/all";
                            File hgtFolder = root.srtm3Folder;
                            FileHandler task = new FileHandler((sTracksActivity)root, hgtFolder, root.currentLocation, hgtUrl, 0);
                            FileTransferTask transfer = new FileTransferTask((sTracksActivity)root, hgtFile, task, 4);
                            transfer.startWorker();
                        } else {
                            // Outside the SRTM tile mode the press centres the map on the own
                            // position (dispatch 13), and the map follows new fixes again.
                            root.mapView.following = true;
                            root.handler.post(new DispatchRunnable(13, pressHandler));
                        }
                        break;

                    default:
                        final WayPointMapHost mapHost = (WayPointMapHost) pressHandler.host;

                        // Outside mode 0 the host is a waypoint map, and the press resets its map
                        // rotation to 0.
                        WayPointMapActivity mapActivity = (WayPointMapActivity) mapHost.activity;
                        mapActivity.mapView.setRotation(0.f);
                        break;
                }
                break;

            default:
                final TrackListActivity activity = (TrackListActivity) owner;

                // Entry 0 is rebuilt from the first track file only when the track view is shown
                // and the list has an entry; dispatch 21 is then posted to the activity's handler.
                if (activity.viewMode == activity.trackViewMode && activity.trackFiles.size() > 0) {
                    String entry = activity.describeTrack((File) activity.trackFiles.get(0), false);
                    activity.trackEntries.set(0, entry);
                    activity.handler.post(new DispatchRunnable(21, this));
                }
                break;
        }
    }
}
