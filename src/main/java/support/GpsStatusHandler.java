/*
 * Copies each GNSS status report into the activity's parallel satellite arrays, the used count and
 * the fix flag, then asks the activity to redraw. Entries are written by index from 0, so only the
 * first satelliteCount entries are current and later ones keep stale data. refresh is static and
 * shared with the pre-API-24 listener, so both paths redraw the same way.
 */
package support;

import android.location.GnssStatus;

import com.cyratia.stracks.sTracksActivity;

/**
 * GNSS status (API 24 and up): the satellites of the last report go to the activity's satellite
 * arrays (the satellite page and the status line show them).
 */
public final class GpsStatusHandler extends GnssStatus.Callback {

    public final sTracksActivity activity;

    public GpsStatusHandler(sTracksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        // A report with more satellites than the arrays hold is cut to the array length, so the
        // loop never writes past the end of any array.
        int count = Math.min(status.getSatelliteCount(), activity.satelliteIds.length);
        int used = 0;
        for (int i = 0; i < count; i++) {
            // GnssStatus constellation codes: 1 GPS, 2 SBAS, 3 GLONASS, 4 QZSS, 5 BeiDou, 6 Galileo
            activity.satelliteSystems[i] = status.getConstellationType(i);
            // the satellite page sorts by id in a table of 256
            activity.satelliteIds[i] = Math.max(0, Math.min(255, status.getSvid(i)));
            // The arrays are parallel: index i in each one describes the same satellite.
            activity.satelliteSnr[i] = status.getCn0DbHz(i);
            activity.satelliteUsed[i] = status.usedInFix(i);
            activity.satelliteAlmanac[i] = status.hasAlmanacData(i);
            activity.satelliteEphemeris[i] = status.hasEphemerisData(i);
            if (activity.satelliteUsed[i]) {
                used++;
            }
        }
        activity.satelliteCount = count;
        activity.usedSatellites = used;
        // three satellites give a position
        activity.gpsFix = used >= 3;
        refresh(activity);
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        // Only the flag changes here; the arrays and the screen wait for the next status report.
        activity.gpsFix = true;
    }

    @Override
    public void onStopped() {
        activity.gpsFix = false;
        activity.satelliteCount = 0;
        activity.usedSatellites = 0;
        refresh(activity);
    }

    // the satellite page (4) is drawn again, any other page gets its status line
    public static void refresh(sTracksActivity activity) {
        // Before the layout is built there is nothing to draw, so reports are stored but not
        // shown.
        if (!activity.layoutReady) {
            return;
        }
        if (activity.currentLayout == 4) {
            activity.updateCurrentLayout();
        } else if (!activity.statusFrozen) {
            activity.updateStatusArea();
        }
    }
}
