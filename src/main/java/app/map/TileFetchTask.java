/*
 * Fetches one map or radar tile into its cache file as a background job, counting running fetches
 * on the owning map view. reset builds the source from the layer pattern and tile coordinates. It
 * downloads into a temporary file, either from the file server or over HTTPS, and renames that
 * file onto the tile path on success. Failures are counted in pendingTiles, logged, and followed
 * by a 3 s pause.
 */
package app.map;

import app.dialog.FieldValue;
import app.net.FileServerClient;
import app.net.HttpDownload;

import java.io.File;

public final class TileFetchTask extends FieldValue {
    public final int zoom;
    public final long x;
    public final long y;
    public final String layer;
    public final BaseMapView owner;
    public final File file;
    public final boolean radarTile;

    public TileFetchTask(BaseMapView owner, File file, boolean radarTile, String layer, int zoom, long x, long y) {
        super(1);
        this.owner = owner;
        this.file = file;
        this.radarTile = radarTile;
        this.layer = layer;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void reset() {
        BaseMapView mapView = owner;
        String source;

        // maxActiveDownloads records the highest number of downloads seen running at once.
        int active = mapView.activeDownloads.incrementAndGet();
        synchronized (mapView) {
            if (active > mapView.maxActiveDownloads) {
                mapView.maxActiveDownloads = active;
            }
        }
        if (mapView.debugOverlay) {
            mapView.updateOverlayText();
        }

        if (radarTile) {
            source = BaseMapView.format(layer, zoom, x, y);
        }
        else {
            // Plain tiles are spread over numbered or lettered server hosts by tile position. For
            // x 5 and y 7 the sum 12 gives 'a', or '0' for GMap sources and '1' for HERE and XYZ
            // sources.
            char serverPrefix = (char) ('a' + ((x + y) % 3));
            if (mapView.tileSourceName.startsWith("GMap")) {
                serverPrefix = (char) ('0' + ((x + y) % 4));
            }
            if (mapView.tileSourceName.startsWith("HERE")) {
                serverPrefix = (char) ('1' + ((x + y) % 4));
            }
            if (mapView.tileSourceName.startsWith("XYZ")) {
                serverPrefix = (char) ('1' + ((x + y) % 4));
            }
            source = BaseMapView.format(layer, serverPrefix, zoom, x, y);
        }

        long viewId = mapView.getId();
        // Each download goes to a ".thr" file of its own and is renamed only on success, so the
        // tile path never holds a partial file.
        File tempFile = new File(file.getPath() + "." + viewId + ".thr");

        // Non-https sources go to the file server when fileServerHost is set. The first two
        // characters of source are dropped from the server path.
        if (!source.startsWith("https") && mapView.fileServerHost != null) {
            FileServerClient client = new FileServerClient();

            client.host = mapView.fileServerHost;
            client.user = mapView.user;
            client.key = mapView.key;

            String remotePath = "/disk1/osm/" + source.substring(2);
            if (client.fetch(tempFile, remotePath)) {
                tempFile.renameTo(file);
                client.disconnect();
            } else {
                // pendingTiles is raised under the view's lock because other fetch tasks share it;
                // the 3 s pause keeps this worker busy before activeDownloads is lowered.
                synchronized (mapView) { mapView.pendingTiles++; }
                tempFile.delete();
                mapView.log(remotePath);
                mapView.log(BaseMapView.format("Error(%d): ", mapView.pendingTiles) + client.errorMessage);
                client.disconnect();
                FieldValue.pause(3000);
            }
        }
        else {
            if(!source.startsWith("https")) {
                source = "https://" + source;
            }
            HttpDownload task = new HttpDownload(source, 5000);
            if (mapView.userAgent != null) {
                task.userAgent = mapView.userAgent;
            }
            if (task.download(tempFile)) {
                tempFile.renameTo(file);
            } else {
                synchronized (mapView) { mapView.pendingTiles++; }
                tempFile.delete();
                mapView.log(source + "\n" + task.errorMessage);
                FieldValue.pause(3000);
            }
        }

        // Lowered after either path, so activeDownloads counts only fetches still inside reset.
        mapView.activeDownloads.decrementAndGet();
        if (mapView.debugOverlay) {
            mapView.updateOverlayText();
        }
    }
}
