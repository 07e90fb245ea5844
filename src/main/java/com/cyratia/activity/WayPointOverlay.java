/*
 * Draws the edited waypoint. Each draw converts location to screen pixels through the map view and
 * paints a red dot with the name, adding the altitude once it is known. name, location and
 * altitude are set from outside, so changes show on the next redraw.
 */
package com.cyratia.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import java.util.Locale;

import app.map.BaseMapView;
import app.map.MapOverlay;

/**
 * The waypoint on the waypoint map: a marker with its name and altitude (-9999 = not known).
 */
public final class WayPointOverlay extends MapOverlay {

    public final BaseMapView mapView;
    public final Paint paint = new Paint();
    public final Point point = new Point();
    public String name = "";
    public Location location;
    public double altitude = -9999.0;

    public WayPointOverlay(BaseMapView mapView) {
        this.mapView = mapView;
        paint.setAntiAlias(true);
        paint.setTextSize(36);
    }

    @Override
    public final boolean isDirty() {
        // Reports no pending changes; the activity asks for redraws itself through postInvalidate.
        return false;
    }

    @Override
    public final void onBufferResized() {
    }

    @Override
    public final void draw(Canvas canvas) {
        // Nothing is drawn until a location is set.
        if (location == null) return;
        // point is reused for every draw rather than allocated each time.
        mapView.latLonToPoint(location.getLatitude(), location.getLongitude(), point);
        paint.setColor(Color.RED);
        canvas.drawCircle(point.x, point.y, 14, paint);
        paint.setColor(Color.BLACK);
        // -9999 means unknown, so only the name shows; otherwise the text reads e.g. "Home  452
        // m".
        String text = altitude == -9999.0 ? name : String.format(Locale.US, "%s  %.0f m", name, altitude);
        canvas.drawText(text, point.x + 20, point.y - 20, paint);
    }
}
