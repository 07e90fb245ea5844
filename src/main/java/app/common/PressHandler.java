package app.common;

import app.map.MapTimerTask;

import java.util.Timer;

/**
 * Press state of a map view. host is the main activity (mode 0) or a WayPointMapHost (mode 1).
 * press() arms the long-press check (MapTimerTask 0), tap() runs the press action at x,y
 * (MapTimerTask 1). Every touch down/up counts, so a long press fires only if the finger stayed.
 */
public final class PressHandler {
    public final Object host;
    public final int mode;
    public final Timer timer = new Timer(true);
    public float x;
    public float y;
    public int touches = 0;
    public int touchCountAtPress = 0;

    public PressHandler(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    public final int touchCount() {
        return touches;
    }

    public final void press(float px, float py) {
        x = px;
        y = py;
        touchCountAtPress = ++touches;
        timer.schedule(new MapTimerTask(0, this), 800);
    }

    public final void release() {
        touches++;
    }

    public final void tap(float px, float py) {
        x = px;
        y = py;
        timer.schedule(new MapTimerTask(1, this), 0);
    }
}
