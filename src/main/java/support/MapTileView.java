/*
 * A tile map view that adds two text labels, posted toasts and its own touch handling on top of
 * BaseMapView. onGestureEvent follows one gesture at a time. A down starts a press, moving more
 * than 10 pixels cancels it, and a second finger turns the gesture into a pinch. A short up
 * becomes a tap, which is handled at once in tile mode, combined into a double tap, or scheduled
 * as a single tap through the detector. The mode chooses the press host and the double-tap action.
 */
package support;

import app.common.PressHandler;
import app.common.WayPointMapHost;
import app.dialog.DispatchRunnable;
import app.map.BaseMapView;
import app.track.DoubleTapRunnable;
import app.track.TapDetector;
import app.track.TapListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.cyratia.share.activity.WorkerTask;

import java.io.File;

/**
 * A map view with its labels, toasts and gestures: drag (BaseMapView), pinch zoom, double tap
 * (zoom in at the point), single tap (press action, MapTimerTask 1) and long press
 * (MapTimerTask 0). Mode 0 is the main map (press host = owner), 1 the waypoint map.
 */
public class MapTileView extends BaseMapView {
    public final Activity owner;
    public final PressHandler press;
    public final TapDetector detector;
    public final TapListener listener;
    public final Paint labelPaint = new Paint();
    public String topLabel = "";
    public String bottomLabel = "";
    public int topColor = Color.BLACK;
    public int bottomColor = Color.BLACK;
    /**
     * Cleared by any drag or pinch and by centring from the waypoint menu; this class never sets
     * it back.
     */
    public boolean following = true;
    /**
     * False between a double tap and the next onTap, so the pending single tap of that pair is
     * dropped once.
     */
    public boolean tapEnabled = true;
    public int interactionMode = 0;
    /**
     * The finger distance when the pinch starts; the live scale is the current distance divided by
     * it.
     */
    public float pinchDistance = 0;
    public boolean moved = false;
    public long downTime = 0;

    public MapTileView(Activity owner, Context ctx, String sourceName, File cacheDir, int mode) {
        super(ctx, sourceName, cacheDir);
        this.owner = owner;
        // Mode 0 uses the activity itself as the press host; any other mode wraps it in
        // WayPointMapHost.
        press = new PressHandler(mode == 0 ? owner : new WayPointMapHost(owner), mode);
        detector = new TapDetector(this, handler);
        listener = new TapListener(detector);
        labelPaint.setAntiAlias(true);
        // Labels are drawn at 70% of the map paint's text size.
        labelPaint.setTextSize(paint.getTextSize() * 0.7f);
    }

    @Override
    public final void setTopLabel(String text, int color) {
        // If the text and colour are unchanged the method returns early, so repeated updates cause
        // no redraw. postInvalidate lets the setters be called from a non-UI thread.
        if (text.equals(topLabel) && color == topColor) return;
        topLabel = text;
        topColor = color;
        postInvalidate();
    }

    @Override
    public final void setBottomLabel(String text, int color) {
        if (text.equals(bottomLabel) && color == bottomColor) return;
        bottomLabel = text;
        bottomColor = color;
        postInvalidate();
    }

    @Override
    public final void showToast(String text) {
        // The toast is queued on the view's handler instead of being shown inside the caller.
        handler.post(new StatusRunnable(this, text, 2));
    }

    // The labels are drawn over the map, top left and bottom left, on a light box.
    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        float h = labelPaint.getTextSize();
        // Both labels start 0.4 text heights from the left edge. The top baseline is 1.3 heights
        // down, and the bottom one is half a height above the bottom edge. With 20 px text that
        // gives x 8, y 26, and height minus 10.
        drawLabel(canvas, topLabel, topColor, h * 0.4f, h * 1.3f);
        drawLabel(canvas, bottomLabel, bottomColor, h * 0.4f, getHeight() - h * 0.5f);
    }

    public final void drawLabel(Canvas canvas, String text, int color, float x, float y) {
        if (text == null || text.length() == 0) return;
        float w = labelPaint.measureText(text);
        float h = labelPaint.getTextSize();
        labelPaint.setColor(Color.argb(160, 255, 255, 255));
        // The box extends 0.2 heights beyond the text on each side, one height above the baseline
        // and 0.3 below it. The box colour must be set before the text colour, because both use
        // the same Paint.
        canvas.drawRect(x - h * 0.2f, y - h, x + w + h * 0.2f, y + h * 0.3f, labelPaint);
        labelPaint.setColor(color);
        canvas.drawText(text, x, y, labelPaint);
    }

    public final void setInteractionMode(int mode) {
        interactionMode = mode;
    }

    // Single tap, one second after it (DispatchRunnable 3); skipped once after a double tap.
    public final void onTap(float x, float y) {
        if (!tapEnabled) {
            // The skip lasts for one tap only, because the flag is restored here.
            tapEnabled = true;
            return;
        }
        press.tap(x, y);
    }

    public static float spacing(MotionEvent event) {
        // Distance between the first two pointers; it is called only while at least two pointers
        // are down.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    public boolean onGestureEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                crosshairAlpha = 1.0f;
                fadeTarget = 1.0f;
                moved = false;
                downTime = event.getEventTime();
                press.press(x, y);
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch; the drag so far is committed first.
                press.release();
                // The pending drag offset is applied with panBy and then zeroed, so the pinch
                // starts from the moved position and the offset is not applied twice.
                panBy(-panX, -panY);
                panX = 0;
                panY = 0;
                // gestureState holds the pointer count, so any value above 0 marks a pinch for the
                // MOVE and UP cases.
                gestureState = event.getPointerCount();
                pinchDistance = spacing(event);
                following = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (gestureState > 0) {
                    if (event.getPointerCount() > 1 && pinchDistance > 0) {
                        // viewScale is only a live drawing factor; the zoom level changes when the
                        // second finger lifts.
                        viewScale = spacing(event) / pinchDistance;
                        invalidate();
                    }
                    return true;
                }
                // A move counts as a drag once the finger is more than 10 pixels from touch-down.
                // Following then stops and the press is released, so no long press fires after a
                // drag.
                if (!moved && Math.hypot(x - touchDownX, y - touchDownY) > 10) {
                    moved = true;
                    following = false;
                    press.release();
                }
                return false;

            case MotionEvent.ACTION_POINTER_UP:
                // The pinch ends when the second finger lifts: the scale is rounded to whole zoom levels.
                if (event.getPointerCount() == 2 && viewScale != 1) {
                    // The scale becomes whole zoom steps through log base 2. A scale of 1.9 gives
                    // about 0.93, which rounds to 1 step in. A scale of 0.3 gives about -1.74,
                    // which rounds to 2 steps out.
                    int dz = Math.round((float) (Math.log(viewScale) / Math.log(2)));
                    viewScale = 1;
                    setZoomAnimated(zoomLevel + dz);
                }
                // After the second finger of two lifts, one pointer remains, so gestureState stays
                // at 1 and moves are ignored until ACTION_UP.
                gestureState = event.getPointerCount() - 1;
                return true;

            case MotionEvent.ACTION_UP:
                press.release();
                // The end of a pinch is never treated as a tap; the pinch state and the scale are
                // reset here.
                if (gestureState > 0 || viewScale != 1) {
                    gestureState = 0;
                    viewScale = 1;
                    invalidate();
                    return true;
                }
                // A drag, or a touch held longer than 300 ms, is not a tap.
                if (moved || event.getEventTime() - downTime > 300) return false;
                // SRTM tile selection (mode 9) takes the tap at once.
                if (interactionMode == 9) {
                    press.tap(x, y);
                    return false;
                }
                detector.lastX = x;
                detector.lastY = y;
                // A second tap makes a double tap. The counter resets, tapEnabled suppresses the
                // pending single tap, and the zoom is posted at once with action 14 on the main
                // map or 26 on the waypoint map.
                if (++detector.tapCount == 2) {
                    detector.tapCount = 0;
                    tapEnabled = false;
                    handler.post(new DoubleTapRunnable(press, (int) x, (int) y, press.mode == 0 ? 14 : 26));
                } else {
                    // For a first tap a DispatchRunnable is queued 300 ms later. waiting prevents
                    // a second worker from starting while one is already waiting for this
                    // detector.
                    handler.postDelayed(new DispatchRunnable(5, detector), 300);
                    if (!detector.waiting) {
                        detector.waiting = true;
                        new WorkerTask(1, listener).startWorker();
                    }
                }
                return false;

            default:
                return false;
        }
    }
}
