package app.map;

/**
 * Second leg of a long animateTo: the first leg jumped to 2000 px short of the target.
 */
public final class DelayedRecenterTask implements Runnable {
    public final BaseMapView map;
    public final double lat;
    public final double lon;
    public final int zoom;
    public final float rotation;

    public DelayedRecenterTask(BaseMapView map, double lat, double lon, int zoom, float rotation) {
        this.map = map;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        map.animateTo(lat, lon, zoom, rotation);
    }
}
