package app.map;

import app.dialog.DispatchRunnable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply the top and bottom labels, toasts and extra gesture handling; every field is
 * public, and helper tasks receive this view in their constructors.
 */
public abstract class BaseMapView extends View
{

    // ---- Tile source registry ----
    public static final String[] TILE_SOURCE_NAMES = {
        "OSM Road", "OSM Terrain", "OSM Light", "OSM Watercolor",
        "HERE Road", "HERE Terrain", "HERE Satellite",
        "GMap Road", "GMap Terrain", "GMap Satellite"
    };
    /**
     * Index-aligned with TILE_SOURCE_NAMES: setTileSource copies the entry with the same index
     * into maxZoom, which setZoom then clamps against, e.g. "OSM Terrain" at index 1 caps zooming
     * at 17.
     */
    public static final int[] TILE_MAX_ZOOMS = {
        19, 17, 19, 19, 20, 20, 18, 20, 20, 20, 20
    };
    /**
     * Each template takes one character followed by zoom, x and y; loadTile passes the chosen
     * template, zoom and tile indices to TileFetchTask, which fills it in.
     */
    public static final String[] TILE_URL_FORMATS = {
        "%c.tile.openstreetmap.org/%d/%d/%d.png",
        "%c.tile.opentopomap.org:443/%d/%d/%d.png",
        "%c.basemaps.cartocdn.com/light_all/%d/%d/%d.png",
        "%c.a.ssl.fastly.net/watercolor/%d/%d/%d.png",
        "https://%c.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/normal.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",
        "https://%c.aerial.maps.ls.hereapi.com/maptile/2.1/maptile/newest/terrain.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",
        "https://%c.aerial.maps.ls.hereapi.com/maptile/2.1/maptile/newest/hybrid.day/%d/%d/%d/256/png?apiKey=YOUR_HERE_API_KEY",
        "https://mt%c.google.com/vt?lyrs=m&hl=de&z=%d&x=%d&y=%d",
        "https://mt%c.google.com/vt?lyrs=p&hl=de&z=%d&x=%d&y=%d",
        "https://mt%c.google.com/vt?lyrs=y&hl=de&z=%d&x=%d&y=%d",
        "httpx://%c.tile.openstreetmap.org/%d/%d/%d.png",
    };

    // ---- Radar settings ----
    public final String radarUrl = "https://tilecache.rainviewer.com/v2/radar/";
    /**
     * drawTile joins these into a per-timestamp template, e.g. radarUrl + T +
     * "/256/%d/%d/%d/2/1_0.png" for timestamp T.
     */
    public final int radarTileSize = 256;
    public final int radarColorScheme = 2;
    public final int radarSmooth = 1;
    public final int radarFrames = 13;

    // ---- Map state ----
    public final TileProjection projection;
    /**
     * Pixel edge of one tile inside the buffer; onSizeChanged sets it to a multiple of 128 and
     * drawBuffer lowers it by 128 after a failed draw. tileSizePx is kept equal to it.
     */
    public int bufferTileSize = 512;
    public int tileSizePx = 512;
    /**
     * Change it only through setZoom, which also clears both caches and re-zooms the projection.
     */
    public int zoomLevel = 15;
    public int maxZoom = 18;
    /**
     * When false, loadTile returns null for tiles not on disk instead of starting a fetch.
     */
    public boolean downloadEnabled = true;
    public boolean radarMode = false;
    public String radarTimeLabel = "";
    /**
     * radarTimestamp is in epoch seconds, rounded to 600 s by setRadarTime; radarOffsetSteps
     * counts 600 s steps from the latest frame.
     */
    public long radarTimestamp = 0;
    public int radarOffsetSteps = 0;
    public final Context context;
    /**
     * Geographic point shown at the middle of the buffer; setCenter refuses longitudes outside
     * ±180 and latitudes outside ±85.
     */
    public double centerLat;
    public double centerLon;
    /**
     * Off-screen buffer and its canvas; resizeBuffer recycles and replaces both whenever the
     * buffer size changes.
     */
    public Bitmap mapBitmap;
    public Canvas mapCanvas;
    public final Paint paint;
    public int measuredWidth;
    /**
     * Buffer grid size, set by onSizeChanged to 3 by 5 or 5 by 7, so the center tile sits in the
     * middle cell.
     */
    public int tilesX;
    public int tilesY;
    /**
     * Main caches map tiles and aux caches radar tiles; resizeBuffer creates both with maxTiles
     * slots and setZoom clears them.
     */
    public TileCache tileCacheMain = null;
    public TileCache tileCacheAux = null;
    public int maxActiveDownloads = 0;
    /**
     * loadTile reads this and starts no new fetch while more than 32 are counted.
     */
    public final AtomicInteger activeDownloads = new AtomicInteger(0);
    public int cleanupCount = 0;
    public int deletedCount = 0;
    public File cacheFolder = null;
    public String userAgent = null;
    public String fileServerHost = null;
    // Account of the private tile server (settings mapUser/mapKey), passed to FileServerClient.
    public String user = null;
    public String key = null;
    public String tileSourceName = "";
    public String tileUrlFormat = "";
    public String tileRootPath = "";
    /**
     * Extra scale applied when the buffer is drawn to the screen; updateOverlayText adds log2 of
     * it to the shown zoom, so 2.0 reads as one level higher.
     */
    public float viewScale = 1.0f;

    // ---- Gesture state ----
    public int gestureState = 0;
    /**
     * touchDownX/Y stay at the press point and drive the pan offset, while lastTouchX/Y move with
     * each sampled event and drive the fling velocity.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Screen-pixel drag offset since touch-down. While it is nonzero the buffer is not rebuilt;
     * panBy(-panX, -panY) folds it into the center on the next press or on a short release.
     */
    public float panX = 0;
    public float panY = 0;
    /**
     * animSteps is the frame count of the running animation (0 when idle) and animStep the next
     * frame to draw; the anim deltas hold per-frame amounts once animateTo has divided them by
     * animSteps.
     */
    public int animSteps = 0;
    public int animStep = 0;
    public double animDeltaLat = 0;
    public double animDeltaLon = 0;
    public float animPixelDx = 0;
    public float animPixelDy = 0;
    /**
     * Scale the buffer is drawn at during a zoom animation; it moves by zoomScaleStep each frame
     * from 1.0 toward 2.0 when zooming in or 0.5 when zooming out.
     */
    public float zoomScale = 1.0f;
    public float zoomScaleStep = 0.0f;
    public float rotationStep = 0.0f;
    /**
     * Zoom level that the final animation frame passes to setZoom.
     */
    public int animTargetZoom = -1;
    public float lastTouchX;
    public float lastTouchY;
    public long lastTouchTime;
    /**
     * Fling velocity in pixels per millisecond, measured during ACTION_MOVE and capped and scaled
     * on release.
     */
    public float flingVelocityX;
    public float flingVelocityY;
    public boolean flinging;

    // ---- Deferred actions ----
    public Runnable pendingRunnable = null;
    public long pendingDelay = 0;
    public MapOverlay overlay;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view.
     */
    public final Handler handler = new Handler();

    /**
     * When set, missing-tile placeholders also show pendingTiles.
     */
    public boolean debugOverlay = false;

    // ---- Rendering state ----
    public double lastCenterX = 0;
    public double lastCenterY = 0;
    public long lastTileX = 0;
    public long lastTileY = 0;
    /**
     * Pixel offset of the buffer origin from a buffer centered in the view; drawBuffer adds it and
     * the overlay is drawn translated by its negative.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Tile slots shown in the labels and used by loadTile, which reads the cache only once it
     * holds maxTiles / 2 entries; radar mode doubles it.
     */
    public int maxTiles = 0;
    /**
     * Cells that had no bitmap in the last rebuild; while nonzero, onDraw keeps rebuilding and
     * reschedules itself every 250 ms.
     */
    public int loadingCount = 0;
    /**
     * loadTile starts no fetch while this exceeds 1500.
     */
    public int pendingTiles = 0;
    /**
     * These stay -1 until onSizeChanged and resizeBuffer run; animateTo refuses to start while the
     * view size is not positive.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;
    public int bufferWidth = -1;
    public int bufferHeight = -1;
    /**
     * Map rotation in degrees; rotationMatrix holds the same angle around the view center and is
     * applied to touch points.
     */
    public float rotation = 0.0f;
    public float rotationOffset = 0.0f;
    public final Matrix rotationMatrix = new Matrix();
    // Crosshair opacity; startFadeOut lowers it step by step to fadeTarget, a touch restores it.
    public float crosshairAlpha = 1.0f;
    /**
     * drawCrosshair lowers crosshairAlpha toward this level by 0.05 per frame.
     */
    public float fadeTarget = 1.0f;

    public BaseMapView(Context ctx, String sourceName, File cacheDir)
    {
        // Fields used later are set in order: cacheFolder before setTileSource, which builds
        // tileRootPath from it, and the projection before anything that converts coordinates.
        super(ctx);
        new Timer();
        log("MyMapView: init");
        context = ctx;
        // A null source name means the first entry; a null directory means the app's private files
        // directory.
        if (sourceName == null) sourceName = TILE_SOURCE_NAMES[0];
        if (cacheDir == null) cacheDir = context.getFilesDir();
        userAgent = null;
        pendingTiles = 0;
        cacheFolder = cacheDir;
        log("MapView: create maps_folder");
        // mkdir creates only the last path level, so the parent must already exist.
        if (!cacheFolder.exists()) cacheFolder.mkdir();

        // An empty .nomedia file tells the Android media scanner to skip the tile images; a
        // failure to create it is ignored.
        File nomediaFile = new File(cacheFolder, ".nomedia");
        if (!nomediaFile.exists())
        {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e)
            {
            }
        }

        log("MapView: clean up");
        // A MapCleanupTask with argument 1 starts at construction; the fling path in onTouchEvent
        // starts one with argument 0.
        new MapCleanupTask(this, 1).startWorker();

        zoomLevel = 10;
        centerLat = 49.5550;
        centerLon = 6.8230;

        // The projection starts at zoom 0, where worldSize equals the tile size and maxTileIndex
        // is 2^0 - 1 = 0, before setZoom(10) moves it to the initial level.
        int tileSize = bufferTileSize;
        projection = new TileProjection();
        projection.tileSize = tileSize;
        projection.zoom = 0;
        projection.worldSize = tileSize << 0;
        projection.maxTileIndex = (1L << 0) - 1L;
        projection.setZoom(10);

        downloadEnabled = true;
        setBackgroundColor(Color.rgb(180, 180, 180));
        // setTileSource here calls setZoomAnimated(10); zoomLevel is already 10, so setZoom
        // returns at once and only clamps nothing.
        if (sourceName != null) setTileSource(sourceName);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Converts 20 dp to pixels with densityDpi / 160, e.g. 480 dpi gives 20 * 3 + 0.5 = 60.5,
        // stored as 60.
        paint.setTextSize((int) (20 * (dm.densityDpi / 160f) + 0.5));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1);
    }

    /**
     * No-op hook; every log call in this class goes nowhere unless a subclass overrides it.
     */
    public void log(String message) { }

    // ---- Overlay text (abstract) ----
    public abstract void setTopLabel(String text, int color);
    public abstract void setBottomLabel(String text, int color);
    public abstract void showToast(String text);
    /**
     * Text drawn beside the crosshair; the default null makes drawCrosshair draw no text.
     */
    public String describeLocation(double lat, double lon) { return null; }

    // ---- Overrides: View lifecycle ----

    @Override
    public final void onDraw(Canvas canvas)
    {
        // Labels are refreshed first so the gesture and animation states also show current text,
        // even when the buffer is not rebuilt.
        updateOverlayText();
        double centerPx = projection.lonToX(centerLon);
        double centerPy = projection.latToY(centerLat);
        // Origin tile of the buffer grid: the center tile minus half the grid, e.g. 2 columns and
        // 3 rows back on a 5 by 7 grid.
        long tileX = projection.lonToTileX(centerLon) - tilesX / 2;
        long tileY = projection.latToTileY(centerLat) - tilesY / 2;
        // For even grid sizes, a center in the right or lower half of its tile moves the origin
        // one tile on, so the center stays between the two middle tiles; onSizeChanged only picks
        // odd sizes.
        if (tilesX % 2 == 0 && centerPx % bufferTileSize > bufferTileSize / 2) tileX++;
        if (tilesY % 2 == 0 && centerPy % bufferTileSize > bufferTileSize / 2) tileY++;
        // Offset that puts the center pixel at the buffer middle. Example with 512 px tiles,
        // bufferWidth 2560, tileX 18 and centerPx 10300: drawX = 9216 - 9020 = 196, and the
        // center, buffer pixel 1084, lands at 196 + 1084 = 1280.
        int drawX = (int) ((tileX * bufferTileSize) - (centerPx - bufferWidth / 2));
        int drawY = (int) ((tileY * bufferTileSize) - (centerPy - bufferHeight / 2));
        offsetX = drawX;
        offsetY = drawY;
        boolean noChange = false;
        // Buffer is still valid only if nothing was loading last time and both the center and the
        // origin tile are unchanged.
        if (loadingCount == 0 && centerPx == lastCenterX && centerPy == lastCenterY && tileX == lastTileX && tileY == lastTileY)
        {
            noChange = true;
        }
        boolean hasGesture = false;
        if (panX != 0 || panY != 0 || flinging)
        {
            hasGesture = true;
        }
        boolean overlayDirty = false;
        if (overlay != null && overlay.isDirty())
        {
            overlayDirty = true;
        }
        // Redraw the tile buffer only when something changed and no gesture or animation is running
        if ((!noChange || overlayDirty) && !hasGesture && animStep <= 0)
        {
            Canvas buf = mapCanvas;
            buf.drawColor(Color.rgb(180, 180, 180));
            // Line width grows with the view, e.g. 1280 px wide gives 2 px.
            paint.setStrokeWidth(viewWidth / 640f);
            paint.setTextAlign(Paint.Align.CENTER);
            lastTileX = tileX;
            lastTileY = tileY;
            lastCenterX = centerPx;
            lastCenterY = centerPy;
            // Counting restarts here; each drawTile call that finds no bitmap adds one.
            loadingCount = 0;
            int cx = tilesX / 2;
            int cy = tilesY / 2;
            // The center tile is drawn first so it is requested before the outer rings.
            drawTile(buf, tileX, tileY, cx, cy);
            // Draw the remaining tiles in rings spiralling out from the center
            for (int ring = 3; ring <= tilesX || ring <= tilesY; ring += 2)
            {
                // Each ring moves its top-left corner one cell out and draws four sides of span
                // cells. On a 5 by 7 grid with center (2,3), ring 7 starts at (-1,0); its cells in
                // column -1 or 5 are rejected by drawTile, while rows 0 and 6 are filled.
                cx--; cy--;
                int span = ring - 1;
                for (int k = 0; k < span; k++)
                {
                    drawTile(buf, tileX, tileY, cx + k, cy);
                    drawTile(buf, tileX, tileY, cx + span, cy + k);
                    drawTile(buf, tileX, tileY, cx + span - k, cy + span);
                    drawTile(buf, tileX, tileY, cx, cy + span - k);
                }
            }
            if (overlay != null)
            {
                buf.save();
                // Overlay code draws in latLonToPoint coordinates; subtracting offsetX/Y turns
                // them into buffer pixels, e.g. the center point 1280 becomes 1280 - 196 = 1084.
                buf.translate(-offsetX, -offsetY);
                overlay.draw(buf);
                buf.restore();
            }
            // Called again so the loading count from this rebuild reaches the labels.
            updateOverlayText();
        }
        else
        {
            updateOverlayText();
        }
        // Static draw: the buffer is centered in the view, shifted by the drag offset and scaled
        // by viewScale around that position.
        float scaledW = bufferWidth * viewScale;
        float scaledH = bufferHeight * viewScale;
        float cenX = (viewWidth - scaledW) / 2.0f + panX;
        float cenY = (viewHeight - scaledH) / 2.0f + panY;
        canvas.save();
        // The canvas is turned by -rotation about the view center; onTouchEvent undoes this with
        // rotationMatrix so drags follow the turned map.
        canvas.rotate(-rotation, viewWidth / 2, viewHeight / 2);
        canvas.scale(viewScale, viewScale, cenX, cenY);
        drawBuffer(canvas, cenX, cenY);
        canvas.restore();
        drawCrosshair(canvas);
        // Poll for newly fetched tiles, except while the user is dragging.
        if (loadingCount > 0 && panX == 0 && panY == 0) postInvalidateDelayed(250);
        if (animSteps == 0)
        {
            // The runnable is cleared before posting so it runs only once.
            if (pendingRunnable != null)
            {
                Runnable r = pendingRunnable;
                pendingRunnable = null;
                handler.postDelayed(new DelayedRunnable(r, 0), pendingDelay);
            }
            return;
        }
        // Animation frame: drawn over the static frame with the current zoomScale, shifted by the
        // accumulated per-frame pixel motion.
        float s = zoomScale;
        scaledW = bufferWidth * s;
        scaledH = bufferHeight * s;
        cenX = (viewWidth - scaledW) / 2.0f;
        cenY = (viewHeight - scaledH) / 2.0f;
        float frame = (float) animStep;
        // Per-frame pixel shift is halved during a zoom-out and doubled during a zoom-in, e.g.
        // frame 10 with animPixelDx 4 shifts 40 px, or 80 while zooming in.
        if (zoomScaleStep < 0) frame *= 0.5f;
        else if (zoomScaleStep > 0) frame *= 2.0f;
        cenX -= animPixelDx * frame;
        cenY -= animPixelDy * frame;
        canvas.save();
        canvas.rotate(-rotation, viewWidth / 2, viewHeight / 2);
        canvas.scale(zoomScale, zoomScale, cenX, cenY);
        drawBuffer(canvas, cenX, cenY);
        canvas.restore();
        drawCrosshair(canvas);
        // With 20 frames a zoom-in step is 0.05, reaching 2.0 on the last frame.
        zoomScale += zoomScaleStep;
        int step = animStep;
        // Rotation is not added on frame 0, so frames 1 to animSteps add rotationStep exactly
        // animSteps times and reach the full turn.
        if (step > 0) rotation += rotationStep;
        animStep = step + 1;
        // Final frame: the target zoom is applied, the touch matrix follows the new rotation, and
        // the per-frame lat/lon deltas are multiplied back to the full move before the animation
        // state is cleared.
        if (step == animSteps)
        {
            setZoom(animTargetZoom);
            rotationMatrix.setRotate(rotation, viewWidth / 2, viewHeight / 2);
            centerLat += animSteps * animDeltaLat;
            centerLon += animSteps * animDeltaLon;
            resetAnimation();
            if (pendingRunnable != null)
            {
                Runnable r = pendingRunnable;
                pendingRunnable = null;
                handler.postDelayed(new DelayedRunnable(r, 1), pendingDelay);
            }
        }
        // Keeps frames coming until the final step resets animSteps to 0.
        invalidate();
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);
        // The size given by the parent is kept unchanged; only the width is recorded.
        measuredWidth = getMeasuredWidth();
        int h = getMeasuredHeight();
        setMeasuredDimension(measuredWidth, h);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH)
    {
        // Zero sizes happen before layout and would give an empty buffer, so they are ignored.
        if (w == 0 || h == 0) return;
        viewWidth = w;
        viewHeight = h;
        // Tile edge is 128 times (width / 128 rounded, minus 2), at least 2: 1080 px gives 8 - 2 =
        // 6 and 768 px tiles, while 300 px gives 256 px.
        int tileSize = 256 / 2;
        int tilesNeeded = (int) (w / (float) (tileSize) + 0.5f) - 2;
        if (tilesNeeded < 2) tilesNeeded = 2;
        tileSize *= tilesNeeded;
        bufferTileSize = tileSize;
        tileSizePx = tileSize;
        // Projection fields are set directly for the current zoom: worldSize = tileSize << zoom
        // and maxTileIndex = 2^zoom - 1.
        projection.tileSize = tileSize;
        projection.worldSize = tileSize << projection.zoom;
        projection.maxTileIndex = (1L << projection.zoom) - 1L;
        // Views narrower than 350 px get a 3 by 5 grid, wider ones 5 by 7; at 768 px tiles the
        // latter is 3840 by 5376 pixels, about 41 MB at 2 bytes per pixel.
        if (w < 350)
        {
            resizeBuffer(3, 5);
        }
        else
        {
            resizeBuffer(5, 7);
        }
        super.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch points are mapped through the rotation so all gesture math runs in unrotated map
        // coordinates; the event itself is changed, so onGestureEvent also sees mapped points.
        float[] coords = new float[] { event.getX(), event.getY() };
        rotationMatrix.mapPoints(coords);
        event.setLocation(coords[0], coords[1]);
        // A subclass that consumes the event bypasses the built-in pan and fling handling.
        if (onGestureEvent(event)) return true;
        float touchX = event.getX();
        float touchY = event.getY();
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A new press first folds any leftover drag or fling offset into the center;
                // dragging 100 px right moves the center 100 px west.
                panBy(-panX, -panY);
                panY = 0;
                panX = 0;
                flingVelocityY = 0;
                flingVelocityX = 0;
                flinging = false;
                long touchTime = event.getEventTime();
                lastTouchX = touchX;
                touchDownX = lastTouchX;
                lastTouchY = touchY;
                touchDownY = lastTouchY;
                lastTouchTime = touchTime;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                long touchTime = event.getEventTime();
                float dx = touchX - lastTouchX;
                float dy = touchY - lastTouchY;
                // Velocity is sampled only when time advanced and the finger moved more than 1 px,
                // so tiny jitters keep the last real speed.
                float dt = touchTime - lastTouchTime;
                if (dt > 0)
                {
                    double dist = Math.hypot(dx, dy);
                    if (dist > 1)
                    {
                        flingVelocityX = dx / dt;
                        flingVelocityY = dy / dt;
                        lastTouchTime = touchTime;
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                    }
                }
                // Pan is measured from the press point, not summed per event.
                panX = touchX - touchDownX;
                panY = touchY - touchDownY;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            {
                long touchTime = event.getEventTime();
                float v = (float) Math.hypot(flingVelocityX, flingVelocityY);
                float dist = (float) Math.hypot(panX, panY);
                // Speeds above 7.5 px/ms keep their direction but are scaled down, e.g. (9, 12) at
                // 15 px/ms becomes (4.5, 6).
                if (v > 7.5f)
                {
                    flingVelocityX *= 7.5f / v;
                    flingVelocityY *= 7.5f / v;
                }
                // A slow release (checked on the uncapped speed) or a drag under 10 px commits the
                // offset at once instead of flinging.
                if (v < 0.5f || dist < 10)
                {
                    panBy(-panX, -panY);
                    panY = 0;
                    panX = 0;
                    invalidate();
                }
                else
                {
                    // Flinging keeps the pan offset live and blocks buffer rebuilds in onDraw; the
                    // velocity is multiplied by 7 before it is used.
                    flinging = true;
                    flingVelocityX *= 7;
                    flingVelocityY *= 7;
                    new MapCleanupTask(this, 0).startWorker();
                }
                return true;
            }
            default:
                return true;
        }
    }

    public abstract boolean onGestureEvent(MotionEvent event);

    // ---- Buffer management ----

    public final void updateOverlayText()
    {
        // Top label by priority: fractional zoom while viewScale or zoomScale differ from 1, then
        // radar time, then loading progress, then source name with rounded zoom.
        double zoom = zoomLevel;
        String text;
        String srcText;
        int topColor = Color.rgb(48, 48, 48);
        int bottomColor;
        if (radarMode)
        {
            srcText = " http://rainviewer.com ";
            bottomColor = Color.rgb(196, 0, 0);
        }
        else
        {
            if (tileSourceName.startsWith("OSM")) srcText = "\u00a9 OSM Contributors";
            else if (tileSourceName.startsWith("GMap")) srcText = "\u00a9 Google";
            else if (tileSourceName.startsWith("HERE")) srcText = "LOGO:HERE";
            else srcText = "";
            bottomColor = Color.rgb(48, 48, 48);
        }

        if (viewScale != 1)
        {
            // Example: zoom 15 and viewScale 1.5 give 15 + 0.585, shown as "15.58".
            zoom += Math.log(viewScale) / Math.log(2);
            text = TextUtils.newBuilder(tileSourceName).append(format("  %.2f" , zoom)).toString();
        }
        else if (zoomScale != 1)
        {
            zoom += Math.log(zoomScale) / Math.log(2) - 0.01;
            text = TextUtils.newBuilder(tileSourceName).append(format("  %.1f" , zoom)).toString();
        }
        else if (radarMode)
        {
            // Red marks a radar frame other than the latest.
            if (radarOffsetSteps != 0) topColor = Color.rgb(196, 0, 0);
            text = "Radar  " + radarTimeLabel;
        }
        else if (loadingCount > 0)
        {
            // maxTiles is doubled in radar mode, matching the two layers per cell.
            text = format("Loading  %d / %d" , loadingCount , maxTiles);
        }
        else
        {
            text = TextUtils.newBuilder(tileSourceName).append(format("  %d " , (int) (zoom + 0.5))).toString();
        }

        setTopLabel(text, topColor);
        setBottomLabel(srcText, bottomColor);
    }

    public final void setZoom(int z)
    {
        // The level is clamped to 0..maxZoom; an unchanged level returns early so the caches
        // survive.
        if (z < 0) z = 0;
        if (z > maxZoom) z = maxZoom;
        if (z == zoomLevel) return;
        // Cache keys hold only x and y, so entries from another zoom would match wrong tiles and
        // must be dropped.
        if (tileCacheMain != null) tileCacheMain.clear();
        if (tileCacheAux != null) tileCacheAux.clear();
        zoomLevel = z;
        projection.setZoom(z);
    }

    public final void setZoomAnimated(int z)
    {
        // Applies the zoom at once and only schedules a redraw.
        setZoom(z);
        postInvalidate();
    }

    public final void resizeBuffer(int tx, int ty)
    {
        // Grid counts are stored even when the pixel size is unchanged.
        tilesX = tx;
        tilesY = ty;
        int w = tx * tileSizePx;
        int h = ty * tileSizePx;
        // Same size keeps the existing bitmap and caches.
        if (w == bufferWidth && h == bufferHeight) return;
        bufferWidth = w;
        bufferHeight = h;
        maxTiles = (tx) * (ty);
        // Caches are sized before radar mode doubles maxTiles, so each holds one slot per grid
        // cell.
        tileCacheMain = new TileCache(this, maxTiles);
        tileCacheAux = new TileCache(this, maxTiles);
        if (radarMode) maxTiles *= 2;
        // The old buffer is recycled before the new one is allocated so both never hold memory
        // together.
        if (mapBitmap != null) mapBitmap.recycle();
        mapBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mapCanvas = new Canvas(mapBitmap);
        if (overlay != null) overlay.onBufferResized();
        invalidate();
    }

    public final void drawBuffer(Canvas c, float x, float y)
    {
        c.drawColor(Color.rgb(180, 180, 180));
        try
        {
            // offsetX/Y move the buffer so the map center lands at the middle of the scaled area.
            c.drawBitmap(mapBitmap, x + offsetX, y + offsetY, null);
        }
        catch (Exception e)
        {
            // Fall back to smaller tile size
            int tx = tilesX;
            // On any drawing exception the tile edge drops by 128 px (e.g. 768 to 640) with the
            // same grid, the projection and buffer are rebuilt, and the origin reset forces a
            // refill.
            int ty = tilesY;
            bufferTileSize -= 128;
            tileSizePx = bufferTileSize;
            showToast(format("Resize Buffer: %d x %d x %d" , tx, ty, bufferTileSize));
            projection.tileSize = bufferTileSize;
            projection.worldSize = bufferTileSize << projection.zoom;
            projection.maxTileIndex = (1L << projection.zoom) - 1L;
            resizeBuffer(tx, ty);
            lastTileX = 0;
            lastTileY = 0;
        }
    }

    // ---- Tile loading and rendering ----

    public final void drawTile(Canvas c, long baseTileX, long baseTileY, int dx, int dy)
    {
        // Draws one grid cell (dx, dy) relative to the origin tile, skipping cells outside the
        // grid or outside the world at this zoom.
        TileProjection proj = projection;
        Paint p = paint;
        long tx = baseTileX + dx;
        long ty = baseTileY + dy;
        if (dx >= 0 && dx < tilesX && dy >= 0 && dy < tilesY)
            if (tx >= 0 && tx < proj.tileCount() && ty >= 0 && ty < proj.tileCount())
            {
                int px = dx * tileSizePx;
                int py = dy * tileSizePx;
                // Tiles are decoded at 256 px and scaled into the tileSizePx square, e.g. up to
                // 768 px.
                Bitmap bmp = loadTile(tileUrlFormat, tileRootPath, zoomLevel, tx, ty, tileCacheMain, false);
                if (bmp != null)
                {
                    c.drawBitmap(bmp, null, new Rect(px, py, px + tileSizePx, py + tileSizePx), null);
                    // Without a cache nothing else holds the bitmap, so it is recycled right after
                    // drawing.
                    if (tileCacheMain == null) bmp.recycle();
                }
                else
                {
                    // Placeholder for a missing tile: a light grey outline plus the source, z/x/y
                    // and the lat/lon of the tile's top-left corner, in lines one tenth of a tile
                    // apart.
                    loadingCount++;
                    p.setColor(Color.rgb(221, 221, 221));
                    p.setStyle(Paint.Style.STROKE);
                    c.drawRect(px, py, px + bufferTileSize + 1, py + bufferTileSize + 1, paint);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(Color.rgb(221, 221, 221));
                    double lon = proj.xToLon(proj.tileSize * tx);
                    double lat = proj.yToLat(proj.tileSize * ty);
                    String label = format("%d/%d/%d" , zoomLevel, tx, ty);
                    int lineSpacing = bufferTileSize / 10;
                    float cx = (bufferTileSize / 2) + px;
                    float cy = (bufferTileSize / 2) + py - lineSpacing / 2;
                    c.drawText(tileSourceName, cx, cy - lineSpacing, p);
                    c.drawText(label, cx, cy, p);
                    c.drawText(format("%.6f" , lat), cx, cy + lineSpacing, p);
                    c.drawText(format("%.6f" , lon), cx, cy + lineSpacing * 2, p);
                    if (debugOverlay && (pendingTiles > 0))
                        c.drawText(format("[ %d ]", pendingTiles), cx, cy + lineSpacing * 3, p);
                }
                if (radarMode)
                {
                    // Radar tiles are drawn over the map tile in the same cell, loaded through a
                    // template for the current radarTimestamp with negated cache keys.
                    int radarZoom = zoomLevel;
                    String radarUrlFmt = radarUrl + radarTimestamp + "/" + radarTileSize + "/%d/%d/%d/" + radarColorScheme + "/" + radarSmooth + "_0.png";
                    // Radar files go under cacheFolder/Radar/<timestamp>, so each frame time has
                    // its own folder.
                    String radarPath = cacheFolder.getPath() + "/Radar/" + radarTimestamp;
                    // Only the latest frame uses the aux cache; frames reached by a time offset
                    // are read from disk each rebuild.
                    TileCache radarCache = (radarOffsetSteps == 0) ? tileCacheAux : null;
                    bmp = loadTile(radarUrlFmt, radarPath, radarZoom, tx, ty, radarCache, true);
                    if (bmp != null)
                    {
                        c.drawBitmap(bmp, null, new Rect(px, py, px + tileSizePx, py + tileSizePx), null);
                        if (tileCacheAux == null || radarOffsetSteps < 0) bmp.recycle();
                    }
                    else
                    {
                        loadingCount++;
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(Color.rgb(255, 0, 0));
                        String label = format("%d/%d" , tx, ty);
                        c.drawText(label, px + (bufferTileSize / 2), py + (bufferTileSize / 2), p);
                    }
                }
            }
    }

    // ---- Tile I/O ----

    public final Bitmap loadTile(String urlTemplate, String folderName, int zoom, long tileX, long tileY, TileCache cache, boolean radarTile)
    {
        // Lookup order is cache, then disk, then background fetch; a null result means the tile is
        // not available yet.
        TileProjection proj = projection;
        if (tileX < 0 || tileX >= proj.tileCount()) return null;
        if (tileY < 0 || tileY >= proj.tileCount()) return null;
        // Files live at folder/zoom/x.y.png, e.g. tileRootPath/15/17000.11000.png.
        String fileName = format("%d.%d.png" , tileX, tileY);
        File dir = new File(folderName + "/" + zoom);
        File file = new File(dir, fileName);
        dir.mkdirs();
        // Key packs y above bit 30 and x below, e.g. x = 5 and y = 3 give 3 * 2^30 + 5; it stays
        // unique while x is below 2^30.
        long cacheKey = (tileY << 30) + tileX;
        // Radar tiles use negative keys so they never collide with map tiles
        if (radarTile) cacheKey = -cacheKey;
        Bitmap bmp = null;
        // The cache is read only once it holds at least maxTiles / 2 bitmaps. The scan runs from
        // the newest slot toward older ones and stops at the first empty slot or matching key.
        if (cache != null && cache.count >= maxTiles / 2)
        {
            cache.requests++;
            int i;
            for (i = 0; i < cache.bitmaps.length; i++)
            {
                int idx = (cache.index + i) % cache.bitmaps.length;
                bmp = cache.bitmaps[idx];
                if (bmp == null || cache.keys[idx] == cacheKey) break;
            }
            // A full scan without a match leaves bmp set to the last slot, so it is cleared here.
            if (i >= cache.bitmaps.length) bmp = null;
            if (bmp != null) cache.hits++;
            if (bmp != null) return bmp;
        }
        long now = System.currentTimeMillis();
        if (file.exists())
        {
            // A bounds-only decode rejects any file that is not 256 by 256 before its pixels are
            // decoded.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeFile(file.getPath(), opts);
            if (opts.outWidth == 256 && opts.outHeight == 256)
            {
                opts.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(file.getPath(), opts);
            }
            if (bmp == null)
            {
                log("Decode Failed\n" + file.getPath());
                // An undecodable file is deleted unless it was modified within the last 100 ms.
                if (file.lastModified() < now - 100) file.delete();
            }
        }
        if (bmp != null)
        {
            if (cache != null)
            {
                // Inserts move the index backward with wraparound, so index always points at the
                // newest entry; the evicted bitmap is recycled, which makes any earlier caller's
                // copy of it unusable.
                if (--cache.index < 0) cache.index = cache.bitmaps.length - 1;
                if (cache.bitmaps[cache.index] != null) cache.bitmaps[cache.index].recycle();
                cache.keys[cache.index] = cacheKey;
                cache.bitmaps[cache.index] = bmp;
                if (cache.count < cache.bitmaps.length) cache.count++;
            }
            return bmp;
        }
        // No fetch is started when downloads are off, more than 32 are active or more than 1500
        // tiles are pending; otherwise TileFetchTask starts and null is still returned.
        if (!downloadEnabled) return null;
        if (activeDownloads.get() > 32) return null;
        if (pendingTiles > 1500) return null;
        new TileFetchTask(this, file, radarTile, urlTemplate, zoom, tileX, tileY).startWorker();
        return null;
    }

    public final void resetAnimation()
    {
        // Clears drag and animation state; animTargetZoom is set to the current zoom so no zoom
        // change is pending.
        panX = 0;
        panY = 0;
        animSteps = 0;
        animStep = 0;
        zoomScale = 1.0f;
        zoomScaleStep = 0.0f;
        rotationStep = 0.0f;
        animTargetZoom = zoomLevel;
    }

    public static void deleteRecursive(File file)
    {
        // Children are deleted depth-first; listFiles returns null for a plain file, which is then
        // deleted directly.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }

    public final void deleteStaleTiles(File dir)
    {
        // Removes only .thr and .tag files below dir, counting them in deletedCount; PNG tiles and
        // directories are kept.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files)
        {
            if (f.isDirectory()) deleteStaleTiles(f);
            else
            {
                String name = f.getName();
                if (name.endsWith(".thr") || name.endsWith(".tag"))
                {
                    f.delete();
                    deletedCount++;
                }
            }
        }
    }

    public final long countTiles(int minZoom, int maxZoom)
    {
        // Counts PNG files on disk whose x and y fall inside the visible area at each zoom from
        // minZoom to maxZoom; the bounds are taken once at the current zoom, and the projection is
        // set back afterwards.
        TileProjection proj = projection;
        double[] lon = new double[2];
        double[] lat = new double[2];
        getTileBounds(lat, lon);
        long count = 0;
        for (int z = minZoom; z <= maxZoom; z++)
        {
            proj.setZoom(z);
            long minX = proj.lonToTileX(lon[0]);
            long maxX = proj.lonToTileX(lon[1]);
            // lat[1] is the north edge, so it gives the smallest tile row.
            long minY = proj.latToTileY(lat[1]);
            long maxY = proj.latToTileY(lat[0]);
            String path = tileRootPath + format("/%d" , z);
            File dir = new File(path);
            if (!dir.exists()) continue;
            File[] files = dir.listFiles();
            for (File f : files)
            {
                String name = f.getName();
                int dotIdx = name.indexOf(".");
                int pngIdx = name.indexOf(".png");
                if (dotIdx != -1 && pngIdx != -1)
                {
                    // Names are parsed as "x.y.png": x before the first dot, y between it and
                    // ".png".
                    long x = Integer.parseInt(name.substring(0, dotIdx));
                    long y = Integer.parseInt(name.substring(dotIdx + 1, pngIdx));
                    if (x >= minX && x <= maxX && y >= minY && y <= maxY) count++;
                }
            }
        }
        proj.setZoom(zoomLevel);
        return count;
    }

    public final long countTileArea(int minZoom, int maxZoom)
    {
        // Counts tiles covering the visible area over the zoom range, whether on disk or not, e.g.
        // columns 100..103 and rows 200..202 add 4 * 3 = 12.
        double[] lon = new double[2];
        double[] lat = new double[2];
        getTileBounds(lat, lon);
        long area = 0;
        for (int z = minZoom; z <= maxZoom; z++)
        {
            projection.setZoom(z);
            long minX = projection.lonToTileX(lon[0]);
            long maxX = projection.lonToTileX(lon[1]);
            long minY = projection.latToTileY(lat[1]);
            area += (projection.latToTileY(lat[0]) - minY + 1) * (maxX - minX + 1);
        }
        projection.setZoom(zoomLevel);
        return area;
    }

    public final void latLonToPoint(double lat, double lon, Point out)
    {
        // Gives the point in buffer coordinates of a buffer centered on the map center, rounded;
        // the map center maps to (bufferWidth / 2, bufferHeight / 2), and onDraw shifts overlay
        // drawing by the buffer offset.
        double bufCenterX = projection.lonToX(centerLon);
        double bufCenterY = projection.latToY(centerLat);
        double px = projection.lonToX(lon) - (bufCenterX - bufferWidth / 2);
        double py = projection.latToY(lat) - (bufCenterY - bufferHeight / 2);
        out.x = (int) (px + 0.5);
        out.y = (int) (py + 0.5);
    }

    public final void locationToPoint(Location loc, Point out)
    {
        // A null location leaves out unchanged.
        if (loc == null) return;
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        latLonToPoint(lat, lon, out);
    }

    public final Location screenToLocation(int screenX, int screenY)
    {
        // Converts a view pixel to a location at the current zoom; pan, rotation and viewScale are
        // not applied, so a tap at the view center returns the map center.
        double bufCenterX = projection.lonToX(centerLon);
        double bufCenterY = projection.latToY(centerLat);
        double lon = projection.xToLon(bufCenterX - viewWidth / 2 + screenX);
        double lat = projection.yToLat(bufCenterY - viewHeight / 2 + screenY);
        Location loc = new Location("map");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    public final void getCenterCoords(double[] coords)
    {
        // Location under the crosshair during a drag: the pan offset is subtracted, so after
        // dragging 100 px right the result lies 100 px west of the center. coords[0] gets latitude
        // and coords[1] longitude.
        double px = projection.lonToX(centerLon);
        double py = projection.latToY(centerLat);
        coords[0] = projection.yToLat(py - panY);
        coords[1] = projection.xToLon(px - panX);
    }

    public final void getTileBounds(double[] latBounds, double[] lonBounds)
    {
        // Unrotated view rectangle around the center: index 0 holds the south and west edges,
        // index 1 the north and east edges.
        double px = projection.lonToX(centerLon);
        double py = projection.latToY(centerLat);
        lonBounds[0] = projection.xToLon((px - viewWidth / 2));
        lonBounds[1] = projection.xToLon((px + viewWidth / 2));
        latBounds[0] = projection.yToLat((viewHeight / 2 + py));
        latBounds[1] = projection.yToLat((py - viewHeight / 2));
    }

    public final void setCenter(double lat, double lon)
    {
        // Points outside ±180 longitude or ±85 latitude are ignored without any message.
        if (lon < -180 || lon > 180 || lat < -85 || lat > 85) return;
        centerLat = lat;
        centerLon = lon;
        postInvalidate();
    }

    // ---- Radar ----

    public final void setRadarEnabled(boolean enabled)
    {
        // maxTiles is set for two layers per cell before radarMode changes; enabling also selects
        // the latest frame and zoom 6.
        if (enabled == radarMode) return;
        if (!enabled && radarOffsetSteps != 0) showToast("Animation canceled.");
        if (enabled)
        {
            maxTiles = tilesX * 2 * tilesY;
            setRadarTime(0);
            setZoom(6);
        }
        else
        {
            maxTiles = tilesX * tilesY;
        }
        radarMode = enabled;
        lastTileX = 0;
        lastTileY = 0;
        postInvalidate();
    }

    public final void setRadarTime(int offset)
    {
        // Frame time is now minus 60 s, floored to a multiple of 600 s, plus offset steps of 600
        // s: 1000000 s gives 999600, and offset -2 gives 998400.
        long t = System.currentTimeMillis() / 1000;
        t -= 60;
        t = (t / 600) * 600;
        t += offset * 600;
        radarTimestamp = t;
        radarTimeLabel = TextUtils.formatDate("HH:mm", new Date(t * 1000));
        radarOffsetSteps = offset;
        // the map is drawn again at that time
        lastTileX = 0;
        lastTileY = 0;
        postInvalidate();
    }

    // ---- Gestures ----

    public final void animateTo(double lat, double lon, int targetZoom, float targetRot)
    {
        // The call is dropped while the view is unsized or a drag, fling, scale or animation is
        // active; a targetZoom of -1 keeps the current zoom.
        int viewW = viewWidth;
        if (viewW <= 0 || viewHeight <= 0) return;
        if (panX != 0) return;
        if (panY != 0) return;
        if (viewScale != 1) return;
        if (zoomScale != 1) return;
        if (flinging) return;
        if (animStep > 0) return;
        int zoomDelta = 0;
        if (targetZoom != -1) zoomDelta = targetZoom - zoomLevel;
        lastTileX = 0;
        lastTileY = 0;
        // Only one zoom level is animated: a larger jump applies all but the last level at once,
        // e.g. 10 to 14 sets 13 and animates 13 to 14.
        if (zoomDelta > 1)
        {
            setZoom(zoomLevel + (zoomDelta) - 1);
            zoomDelta = 1;
        }
        if (zoomDelta < -1)
        {
            setZoom(zoomLevel + zoomDelta + 1);
            zoomDelta = -1;
        }
        // Pixel distances are measured at the zoom possibly set just above.
        double dLat = lat - centerLat;
        double dLon = lon - centerLon;
        double startPx = projection.lonToX(centerLon);
        double startPy = projection.latToY(centerLat);
        double endPx = projection.lonToX(lon);
        double endPy = projection.latToY(lat);
        double dx = endPx - startPx;
        double dy = endPy - startPy;
        double totalDist = Math.hypot(dx, dy);
        animDeltaLat = dLat;
        animDeltaLon = dLon;
        animPixelDx = (float) dx;
        animPixelDy = (float) dy;
        // Far targets: jump to 2000 px before the target, then animate the rest
        if (totalDist > 2001)
        {
            // Example: 5000 px away gives ratio 0.6; the center jumps 60% of the way, and a
            // DelayedRecenterTask is posted with the original target and the remaining 2000 px.
            double ratio = (totalDist - 2000) / totalDist;
            double midLat = animDeltaLat * ratio + centerLat;
            double midLon = animDeltaLon * ratio + centerLon;
            centerLat = midLat;
            centerLon = midLon;
            postInvalidate();
            handler.post(new DelayedRecenterTask(this, lat, lon, targetZoom, targetRot));
            return;
        }
        // Turn the short way round, e.g. from 350° to 10° gives -340 + 360 = 20°.
        float deltaRot = targetRot - rotation;
        if (deltaRot > 180) deltaRot -= 360;
        if (deltaRot < -180) deltaRot += 360;
        // Under 3 px, under 1° and no zoom change means nothing to animate, so only a redraw is
        // requested.
        if (zoomDelta == 0 && totalDist < 3 && Math.abs(deltaRot) < 1)
        {
            postInvalidate();
            return;
        }
        // One frame per 25 px or per 3° (whichever needs more), at least 20 for a zoom change,
        // then clamped to 10..50; 600 px with a zoom-in gives 24 frames and a scale step of 1/24.
        animSteps = (int) (totalDist / 25.0f);
        int rotSteps = (int) (Math.abs(deltaRot) / 3.0f + 0.5f);
        if (rotSteps > animSteps) animSteps = rotSteps;
        if ((zoomDelta) != 0 && animSteps < 20) animSteps = 20;
        if (animSteps > 50) animSteps = 50;
        if (animSteps < 10) animSteps = 10;
        animStep = 0;
        rotationStep = deltaRot / animSteps;
        zoomScale = 1.0f;
        zoomScaleStep = 0.0f;
        animTargetZoom = zoomLevel;
        if (zoomDelta > 0)
        {
            zoomScaleStep = 1.0f / animSteps;
            animTargetZoom = zoomLevel + 1;
        }
        else if (zoomDelta < 0)
        {
            zoomScaleStep = -0.5f / animSteps;
            animTargetZoom = zoomLevel - 1;
        }
        // Per-frame deltas; the final onDraw frame multiplies lat/lon back by animSteps.
        animDeltaLat /= animSteps;
        animDeltaLon /= animSteps;
        animPixelDx /= animSteps;
        animPixelDy /= animSteps;
        postInvalidate();
    }

    public final void rotateTo(float targetRot)
    {
        // Passing the current zoom keeps zoomDelta at 0, so only rotation, and any small move, is
        // animated.
        animateTo(centerLat, centerLon, zoomLevel, targetRot);
    }

    public final void zoomToBounds(double minLat, double minLon, double maxLat, double maxLon)
    {
        // Bounds narrower than ±0.0005° around their center are widened to that size before the
        // zoom search.
        double cLon = (minLon + maxLon) / 2;
        double cLat = (minLat + maxLat) / 2;
        double padding = 0.0005;
        if (minLat > cLat - padding) minLat = cLat - padding;
        if (maxLat < cLat + padding) maxLat = cLat + padding;
        if (minLon > cLon - padding) minLon = cLon - padding;
        if (maxLon < cLon + padding) maxLon = cLon + padding;
        int targetZoom = 2;
        // When every bound lies within 0.001° of zero, the zoom search is skipped and zoom 2 is
        // used.
        boolean tiny = Math.abs(minLon) < 0.001 && Math.abs(maxLon) < 0.001
            && Math.abs(minLat) < 0.001 && Math.abs(maxLat) < 0.001;
        if (tiny == false)
        {
            double padFactor = 0.9;
            double screenW = viewWidth * padFactor;
            double screenH = viewHeight * padFactor;
            // Before layout the display size stands in, using 70% of its height instead of 90%.
            if (viewWidth == 0 || viewHeight == 0)
            {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                Point size = new Point();
                disp.getSize(size);
                screenW = size.x * padFactor;
                screenH = size.y * 0.7;
            }
            // Highest zoom whose projected bounds fit inside 90% of the view; if none fit, the
            // loop ends at 0. The projection is then set back to zoomLevel.
            for (targetZoom = maxZoom; targetZoom > 0; targetZoom--)
            {
                projection.setZoom(targetZoom);
                double bx0 = projection.lonToX(minLon);
                double bx1 = projection.lonToX(maxLon);
                double by0 = projection.latToY(minLat);
                double by1 = projection.latToY(maxLat);
                double boundsW = bx1 - bx0;
                double boundsH = by0 - by1;
                if (boundsW < screenW && boundsH < screenH) break;
            }
            projection.setZoom(zoomLevel);
        }
        // The pending runnable fires 100 ms after the animation ends, or on the next idle onDraw
        // if animateTo starts no animation.
        pendingRunnable = new DispatchRunnable(1, this);
        pendingDelay = 100;
        animateTo(cLat, cLon, targetZoom, rotation);
    }

    // ---- Drawing ----

    public final void drawCrosshair(Canvas c)
    {
        // Yellow is used on satellite imagery and grey on other sources.
        paint.setStyle(Paint.Style.STROKE);
        if (isSatellite()) paint.setColor(Color.rgb(255, 255, 128));
        else paint.setColor(Color.rgb(119, 119, 119));
        float cx = viewWidth / 2;
        float cy = viewHeight / 2;
        float r = viewWidth / 60;
        // Each frame lowers the opacity by 0.05 and repaints after 40 ms until fadeTarget is
        // reached, e.g. 1.0 to 0.3 takes 14 frames.
        if (crosshairAlpha > fadeTarget)
        {
            crosshairAlpha = Math.max(fadeTarget, crosshairAlpha - 0.05f);
            postInvalidateDelayed(40);
        }
        // A layer with alpha fades the whole crosshair and its text together; the restore at the
        // end pairs with either branch.
        if (crosshairAlpha < 1) c.saveLayerAlpha(null, (int) (255 * crosshairAlpha));
        else c.save();
        c.translate(cx, cy);
        paint.setStrokeWidth(viewWidth / 640f);
        c.drawCircle(0, 0, r, paint);
        // The four lines start at the circle edge and run one full view width or height outward,
        // reaching past the screen edges.
        c.drawLine(-viewWidth, 0, -r, 0, paint);
        c.drawLine(r, 0, viewWidth, 0, paint);
        c.drawLine(0, -viewHeight, 0, -r, paint);
        c.drawLine(0, r, 0, viewHeight, paint);
        // Text describes the point under the crosshair, with any drag offset included as in
        // getCenterCoords.
        double mapX = projection.lonToX(centerLon);
        double mapY = projection.latToY(centerLat);
        double lat = projection.yToLat(mapY - panY);
        double lon = projection.xToLon(mapX - panX);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        if (isSatellite()) paint.setColor(Color.rgb(255, 255, 128));
        else paint.setColor(Color.rgb(0, 0, 0));
        String locText = describeLocation(lat, lon);
        if (locText != null) c.drawText(locText, r + 2, -r - 2, paint);
        c.restore();
    }

    public final void startFadeOut(float level)
    {
        // Only lowers opacity through drawCrosshair; a level above the current alpha has no effect
        // here.
        fadeTarget = level;
        postInvalidate();
    }

    public final boolean isSatellite()
    {
        return tileSourceName.endsWith("Satellite");
    }

    public static String format(String fmt, Object... args)
    {
        // Always uses US formatting (decimal point), and any formatting exception yields an empty
        // string.
        String result = "";
        try
        {
            result = String.format(Locale.US, fmt, args);
        } catch (Exception e) {}
        return result;
    }

    @Override
    public final float getRotation()
    {
        return rotation;
    }

    @Override
    public final void setRotation(float angle)
    {
        // Ignored during an animation; the angle is drawn by onDraw's canvas rotation and copied
        // into rotationMatrix for touch mapping.
        if (animStep > 0) return;
        rotation = angle;
        rotationMatrix.setRotate(angle, viewWidth / 2, viewHeight / 2);
        postInvalidate();
    }

    public final void setTileSource(String name)
    {
        // An unknown name falls back to the first source; only the first 10 entries of the tables
        // are searched.
        int matchIdx = -1;
        for (int i = 0; i < 10; i++)
        {
            if (name.equals(TILE_SOURCE_NAMES[i])) matchIdx = i;
        }
        if (matchIdx == -1) matchIdx = 0;
        tileSourceName = TILE_SOURCE_NAMES[matchIdx];
        tileUrlFormat = TILE_URL_FORMATS[matchIdx];
        maxZoom = TILE_MAX_ZOOMS[matchIdx];
        // Each source gets its own folder named after it, e.g. cacheFolder/OSM Road.
        tileRootPath = cacheFolder.getPath() + "/" + tileSourceName;
        if (tileCacheMain != null) tileCacheMain.clear();
        maxActiveDownloads = 0;
        lastTileX = 0;
        lastTileY = 0;
        // Re-applies the current zoom so it is clamped to the new maxZoom, e.g. zoom 19 becomes 17
        // after switching to OSM Terrain.
        setZoomAnimated(zoomLevel);
    }

    public final void panBy(float dx, float dy)
    {
        // Moves the center by a screen-pixel offset at the current zoom; positive dx moves it
        // east.
        double px = projection.lonToX(centerLon) + dx;
        double py = projection.latToY(centerLat) + dy;
        centerLon = projection.xToLon(px);
        centerLat = projection.yToLat(py);
    }
}
