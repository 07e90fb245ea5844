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
    public final boolean overwrite;

    public TileFetchTask(BaseMapView owner, File file, boolean overwrite, String layer, int zoom, long x, long y) {
        super(1);
        this.owner = owner;
        this.file = file;
        this.overwrite = overwrite;
        this.layer = layer;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void reset() {
        BaseMapView mapView = owner;
        String source;
        File tempFile;

        // tileSetIndex records the highest number of downloads seen running at once.
        int active = mapView.activeDownloads.incrementAndGet();
        synchronized (mapView) {
            if (active > mapView.tileSetIndex) {
                mapView.tileSetIndex = active;
            }
        }
        if (mapView.debugOverlay) {
            mapView.updateOverlayText();
        }

        tempFile = new File(file.getPath() + "." + mapView.getId() + ".thr");

        if (overwrite) {
            source = BaseMapView.format(layer, zoom, x, y);
        }
        else {
            // Spreads requests over server prefixes by (x + y). For example, x = 5 and y = 3 gives
            // 8 % 3 = 2, which is 'c'. The name checks below switch to digits '0'..'3' or
            // '1'..'4'.
            char pos = (char) (97 + ((x + y) % 3));
            if (mapView.tileSourceName.startsWith("GMap")) {
                pos = (char) (48 + ((x + y) % 4));
            }
            if (mapView.tileSourceName.startsWith("HERE")) {
                pos = (char) (49 + ((x + y) % 4));
            }
            if (mapView.tileSourceName.startsWith("XYZ")) {
                pos = (char) (49 + ((x + y) % 4));
            }
            source = BaseMapView.format(layer, pos, zoom, x, y);
        }

        long threadId = mapView.getId();
        // Each download goes to a per-thread ".thr" file and is renamed only on success, so the
        // tile path never holds a partial file.
        File file2 = new File(file.getPath() + "." + threadId + ".thr");

        // Non-https sources go to the file server when sourceKey is set. The first two characters
        // of source are dropped from the server path.
        if (!source.startsWith("https") && mapView.sourceKey != null) {
            FileServerClient sTracksTask = new FileServerClient();

            sTracksTask.host = mapView.sourceKey;
            sTracksTask.user = mapView.user;
            sTracksTask.key = mapView.key;

            String download = "/disk1/osm/" + source.substring(2);
            if (sTracksTask.fetch(file2, download)) {
                file2.renameTo(file);
                sTracksTask.disconnect();
            } else {
                synchronized (mapView) { mapView.pendingTiles++; }
                file2.delete();
                mapView.log(download);
                mapView.log(BaseMapView.format("Error(%d): ", mapView.pendingTiles) + sTracksTask.errorMessage);
                sTracksTask.disconnect();
                // After a failure this job counts the error and waits 3 s before returning.
                FieldValue.pause(3000);
            }
        }
        else {
            if(!source.startsWith("https")) {
                // Without a file server, a non-https source is fetched as https.
                source = "https://" + source;
            }
            HttpDownload task = new HttpDownload(source, 5000);
            if (mapView.cacheKey != null) {
                task.cacheKey = mapView.cacheKey;
            }
            if (task.download(file2)) {
                file2.renameTo(file);
            } else {
                synchronized (mapView) { mapView.pendingTiles++; }
                file2.delete();
                mapView.log(source + "\n" + task.errorMessage);
                FieldValue.pause(3000);
            }
        }

        mapView.activeDownloads.decrementAndGet();
        if (mapView.debugOverlay) {
            mapView.updateOverlayText();
        }
    }
}
