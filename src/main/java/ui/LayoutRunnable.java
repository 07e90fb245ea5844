/*
 * Runs one of several layout jobs, chosen by kind. Only kind 1 reposts itself on the activity's
 * handler, so it repeats every second until alertActive is false.
 */
package ui;

import android.view.View;

import com.cyratia.stracks.sTracksLayout;
import com.cyratia.widgets.MyScrollView;

/**
 * Layout jobs posted by sTracksLayout: 0 scroll a chart that fits the screen back to its start,
 * 1 alert tick (every second while the alert is on), 2 after an unlock and 3 after a lock of the
 * pager (lock icon, pager indicator).
 */
public final class LayoutRunnable implements Runnable {

    public final sTracksLayout activity;
    public final int kind;

    public LayoutRunnable(sTracksLayout activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MyScrollView scroll = activity.chartScroll;
                // chartScroll may be null when no chart view exists, and then nothing scrolls.
                if (scroll != null) {
                    scroll.scrollTo(0, 0);
                }
                break;
            }
            case 1:
                // stopAlert hides the view and ends the ticks
                if (!activity.alertActive) {
                    break;
                }
                // Each tick makes the alert view visible again and vibrates once.
                activity.alertView.setVisibility(View.VISIBLE);
                activity.vibrate();
                activity.handler.postDelayed(this, 1000L);
                break;
            case 2:
            // Unlock and lock both rebuild the current layout. The kind only records which of the
            // two started it.
            case 3:
                activity.updateCurrentLayout();
                break;
            default:
                break;
        }
    }
}
