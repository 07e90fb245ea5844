/*
 * Runs background work on a map view, chosen by taskType. Type 0 plays out a fling by moving the
 * view's pan offset with a decaying velocity and then settles the map. Any other type calls
 * deleteStaleTiles on the cache folder and deletes old radar frame folders. reset is the work body
 * and reads and writes the owner's fields directly, so the fling and cleanup state live on
 * BaseMapView.
 */
package app.map;

import app.dialog.FieldValue;

import java.io.File;

public final class MapCleanupTask extends FieldValue {
    public final int taskType;
    public final BaseMapView owner;

    public MapCleanupTask(BaseMapView owner, int taskType) {
        super(1);
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public final void reset() {
        switch (taskType) {
            case 0:
                final BaseMapView mapView = owner;

                int count = 0;
                // Each step moves by the velocity, shrinks it by 2 % and sleeps 5 ms. A start
                // speed of 100 falls to 1 after about 228 steps, and count caps the loop at 250
                // steps whatever the speed.
                while (mapView.flinging && Math.hypot(mapView.flingVelocityX, mapView.flingVelocityY) > 1) {
                    mapView.panX += mapView.flingVelocityX;
                    mapView.panY += mapView.flingVelocityY;
                    mapView.flingVelocityX *= 0.98f;
                    mapView.flingVelocityY *= 0.98f;

                    mapView.postInvalidate();
                    FieldValue.pause(5);

                    count++;
                    if (count >= 250) {
                        break;
                    }
                }
                // However the loop ends, the offset gathered in panX and panY goes to panBy
                // negated, and every fling field is zeroed before one last redraw.
                mapView.panBy(-mapView.panX, -mapView.panY);
                mapView.panX = 0;
                mapView.panY = 0;
                mapView.flingVelocityX = 0;
                mapView.flingVelocityY = 0;
                mapView.flinging = false;
                mapView.postInvalidate();
                break;

            default:
                // cleanup:
                // delete map cache files
                // delete outdated radar folders
                BaseMapView mapView2 = owner;

                File folder = mapView2.cacheFolder;
                mapView2.log("map cleanup: " + folder.getPath());

                // Both counters are zeroed so the summary lines below report only this run.
                mapView2.deletedCount = 0;
                mapView2.cleanupCount = 0;

                mapView2.deleteStaleTiles(folder);

                long now = System.currentTimeMillis() / 1000;

                File radarFolder = new File(folder, "Radar");

                File[] subs = radarFolder.listFiles();

                if (subs != null) {

                    for (File sub : subs) {
                        if (sub.isDirectory()) {
                            String fName = sub.getName();
                            // Radar folders are named by their frame time in epoch seconds; a
                            // directory name that is not an integer makes parseInt throw and ends
                            // the pass.
                            int stamp = Integer.parseInt(fName);
                            // Keeps folders from the last radarFrames * 600 s. With 4 radar frames,
                            // anything older than 40 minutes is deleted.
                            if (stamp < now - mapView2.radarFrames * 10 * 60) {
                                mapView2.log("delete folder: " + fName);
                                BaseMapView.deleteRecursive(sub);
                                mapView2.cleanupCount++;
                            }
                        }
                    }
                }
                if (mapView2.deletedCount > 0) {
                    mapView2.log("Map Cleanup: " + mapView2.deletedCount + " files");
                }
                if (mapView2.cleanupCount > 0) {
                    mapView2.log("Radar Cleanup: " + mapView2.cleanupCount + " folders");
                }
                break;
        }
    }
}
