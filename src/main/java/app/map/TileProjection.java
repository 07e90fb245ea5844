package app.map;

/**
 * Spherical Web Mercator in pixel space. tileSize is the display tile size (a multiple of 128), so
 * worldSize = tileSize << zoom.
 */
public final class TileProjection {
    public int tileSize = 256;
    public int zoom = 0;
    public long worldSize = 256;
    public long maxTileIndex = 0;

    public final void setZoom(int z) {
        zoom = z;
        worldSize = (long) tileSize << z;
        maxTileIndex = (1L << z) - 1L;
    }

    public final double lonToX(double lon) {
        return (lon + 180.0) / 360.0 * worldSize;
    }

    public final double latToY(double lat) {
        double phi = Math.toRadians(lat);
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0 * worldSize;
    }

    public final double xToLon(double x) {
        return x / worldSize * 360.0 - 180.0;
    }

    public final double yToLat(double y) {
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public final long lonToTileX(double lon) {
        return (long) Math.floor(lonToX(lon) / tileSize);
    }

    public final long latToTileY(double lat) {
        return (long) Math.floor(latToY(lat) / tileSize);
    }

    public final long tileCount() {
        return 1L << zoom;
    }
}
