package app.map;

import android.graphics.Bitmap;

/**
 * Ring of decoded tiles. BaseMapView.loadTile does the lookup and insertion; index is the newest
 * slot, and the cache owns (recycles) its bitmaps.
 */
public final class TileCache {
    public final BaseMapView owner;
    public final Bitmap[] bitmaps;
    public final long[] keys;
    public int index = 0;
    public int count = 0;
    public int requests = 0;
    public int hits = 0;

    public TileCache(BaseMapView owner, int capacity) {
        this.owner = owner;
        bitmaps = new Bitmap[capacity];
        keys = new long[capacity];
    }

    public final void clear() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) bitmaps[i].recycle();
            bitmaps[i] = null;
        }
        count = 0;
        index = 0;
    }
}
