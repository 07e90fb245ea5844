package support;

import app.map.MapOverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.cyratia.stracks.sTracksActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the main map: course, recorded track, lap/break markers, waypoints, home, the own
 * position and, in SRTM tile mode (editing), the 1° tile grid with the tiles already in srtmDir.
 */
public final class TrackOverlay extends MapOverlay {
    public final sTracksActivity activity;
    public final Context context;
    public MainMapView mapView;
    public File srtmDir;
    public int overlayMode = 0;
    public int tileCacheSize = 0;
    public float trackWidth = 3;
    public float courseWidth = 3;
    public float routeWidth = 3;
    public float pointWidth = 3;
    public int trackColor = Color.RED;
    public int courseColor = Color.BLUE;
    public boolean showDirection = true;
    public boolean drawTrack = true;
    public boolean drawCourse = true;
    public boolean showWaypoints = true;
    public boolean showSrtm3Points = false;
    public boolean showCalibrationPoints = false;
    public boolean pagerLocked = false;
    public boolean editing = false;
    // Orientation mode 2: the map turns with the compass (SensorListener), not by the overlay.
    public boolean autoRotate = false;
    public boolean courseLoaded = false;
    // Set while a loader thread fills the track lists; they are not drawn until it is cleared.
    public boolean active = false;
    public boolean changed = true;
    public String label = "";
    public boolean labelVisible = false;
    public Location home;
    public Location position;
    public Location startPoint;
    public Location endPoint;
    public Bitmap positionBitmap;
    public Bitmap markerBitmap;
    public final ArrayList<Location> trackPoints = new ArrayList<Location>();
    public final ArrayList<Location> coursePoints = new ArrayList<Location>();
    public final ArrayList<Location> courseMarkers = new ArrayList<Location>();
    public final ArrayList<Location> lapMarkers = new ArrayList<Location>();
    public final ArrayList<Location> breakMarkers = new ArrayList<Location>();
    public final ArrayList<Location> markers = new ArrayList<Location>();
    public final ArrayList<Location> points = new ArrayList<Location>();
    public final ArrayList<String> names = new ArrayList<String>();
    public final Paint paint = new Paint();
    public final Point point = new Point();

    public TrackOverlay(sTracksActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    // The own position; with center the map follows it (unless the user moved the map away).
    public final void setLocation(Location loc, boolean center) {
        if (loc == null) return;
        position = new Location(loc);
        if (mapView != null) {
            if (center && mapView.following && mapView.animSteps == 0) mapView.setCenter(loc.getLatitude(), loc.getLongitude());
        }
        refresh();
    }

    // copy: the caller reuses its Location object.
    public final void addPoint(List<Location> list, Location loc, boolean copy, boolean redraw) {
        if (loc == null) return;
        list.add(copy ? new Location(loc) : loc);
        changed = true;
        if (redraw) refresh();
    }

    public final void addTrackPoint(Location loc) {
        if (loc == null) return;
        Location p = new Location(loc);
        trackPoints.add(p);
        if (startPoint == null) startPoint = p;
        endPoint = p;
        setLocation(loc, true);
    }

    public final void refresh() {
        changed = true;
        if (mapView != null) mapView.postInvalidate();
    }

    // View reset after a track was (re)loaded: the lists stay, the derived state follows them.
    public final void reset() {
        labelVisible = false;
        startPoint = trackPoints.isEmpty() ? null : trackPoints.get(0);
        endPoint = trackPoints.isEmpty() ? null : trackPoints.get(trackPoints.size() - 1);
        changed = true;
    }

    // Back in step with the activity: its current fix is the position again.
    public final void update() {
        if (activity.currentLocation != null) setLocation(activity.currentLocation, false);
        else refresh();
    }

    @Override
    public final boolean isDirty() {
        return changed;
    }

    @Override
    public final void onBufferResized() {
        changed = true;
    }

    @Override
    public final void draw(Canvas canvas) {
        changed = false;
        if (mapView == null) return;
        if (editing) drawSrtmTiles(canvas);
        if (drawCourse) drawLine(canvas, coursePoints, courseColor, courseWidth);
        if (!active) {
            if (drawTrack) drawLine(canvas, trackPoints, trackColor, trackWidth);
            drawMarkers(canvas, lapMarkers, Color.rgb(0, 160, 0));
            drawMarkers(canvas, breakMarkers, Color.rgb(255, 140, 0));
            drawMarkers(canvas, markers, Color.MAGENTA);
            if (drawTrack && startPoint != null) drawDot(canvas, startPoint, Color.rgb(0, 160, 0), pointWidth * 2);
        }
        drawMarkers(canvas, courseMarkers, courseColor);
        paint.setTextSize(mapView.paint.getTextSize() * 0.6f);
        paint.setTextAlign(Paint.Align.LEFT);
        if (showWaypoints) {
            for (int i = 0; i < points.size(); i++) {
                drawDot(canvas, points.get(i), Color.BLUE, pointWidth * 3);
                if (i < names.size()) canvas.drawText(names.get(i), point.x + pointWidth * 4, point.y, paint);
            }
        }
        if (home != null) drawDot(canvas, home, Color.rgb(0, 128, 0), pointWidth * 4);
        if (position != null) {
            mapView.locationToPoint(position, point);
            if (positionBitmap != null) {
                canvas.save();
                if (showDirection && position.hasBearing()) canvas.rotate(position.getBearing(), point.x, point.y);
                canvas.drawBitmap(positionBitmap, point.x - positionBitmap.getWidth() / 2, point.y - positionBitmap.getHeight() / 2, null);
                canvas.restore();
            } else drawDot(canvas, position, Color.RED, pointWidth * 4);
        }
        if (labelVisible && label != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            // The buffer is centred on the map centre, so this is just above the crosshair.
            canvas.drawText(label, mapView.bufferWidth / 2, mapView.bufferHeight / 2 - paint.getTextSize(), paint);
        }
    }

    public final void drawLine(Canvas canvas, List<Location> list, int color, float width) {
        if (list.size() < 2) return;
        Path path = new Path();
        for (int i = 0; i < list.size(); i++) {
            mapView.locationToPoint(list.get(i), point);
            if (i == 0) path.moveTo(point.x, point.y);
            else path.lineTo(point.x, point.y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width * mapView.getResources().getDisplayMetrics().density);
        canvas.drawPath(path, paint);
    }

    public final void drawMarkers(Canvas canvas, List<Location> list, int color) {
        for (int i = 0; i < list.size(); i++) {
            if (markerBitmap != null) {
                mapView.locationToPoint(list.get(i), point);
                canvas.drawBitmap(markerBitmap, point.x - markerBitmap.getWidth() / 2, point.y - markerBitmap.getHeight(), null);
            } else drawDot(canvas, list.get(i), color, pointWidth * 3);
        }
    }

    public final void drawDot(Canvas canvas, Location loc, int color, float radius) {
        mapView.locationToPoint(loc, point);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(point.x, point.y, radius * mapView.getResources().getDisplayMetrics().density, paint);
    }

    // 1° grid over the buffer; cells whose N..E...hgt.zip is in srtmDir are shaded green.
    public final void drawSrtmTiles(Canvas canvas) {
        double[] lat = new double[2];
        double[] lon = new double[2];
        mapView.getTileBounds(lat, lon);
        if (lat[1] - lat[0] > 20) return;
        Point southEast = new Point();
        for (int la = (int) Math.floor(lat[0]) - 1; la <= (int) Math.floor(lat[1]) + 1; la++) {
            for (int lo = (int) Math.floor(lon[0]) - 1; lo <= (int) Math.floor(lon[1]) + 1; lo++) {
                mapView.latLonToPoint(la + 1, lo, point);
                mapView.latLonToPoint(la, lo + 1, southEast);
                String name = mapView.format("%s%02d%s%03d", la >= 0 ? "N" : "S", Math.abs(la), lo >= 0 ? "E" : "W", Math.abs(lo));
                if (srtmDir != null && new File(srtmDir, name + ".hgt.zip").exists()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(60, 0, 200, 0));
                    canvas.drawRect(point.x, point.y, southEast.x, southEast.y, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(Color.argb(160, 200, 0, 0));
                canvas.drawRect(point.x, point.y, southEast.x, southEast.y, paint);
            }
        }
    }
}
