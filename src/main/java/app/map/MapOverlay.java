package app.map;

import android.graphics.Canvas;

/**
 * What BaseMapView draws over the tiles, in buffer coordinates (see BaseMapView.latLonToPoint).
 */
public abstract class MapOverlay {
    public abstract boolean isDirty();
    public abstract void draw(Canvas canvas);
    public abstract void onBufferResized();
}
