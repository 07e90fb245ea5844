package app.common;

import android.app.Activity;

/**
 * PressHandler host of the waypoint map (mode 1); activity is the WayPointMapActivity.
 */
public final class WayPointMapHost {
    public final Activity activity;

    public WayPointMapHost(Activity activity) {
        this.activity = activity;
    }
}
