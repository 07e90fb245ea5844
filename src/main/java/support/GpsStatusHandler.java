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
        sTracksActivity a = activity;
        int count = Math.min(status.getSatelliteCount(), a.satelliteIds.length);
        int used = 0;
        for (int i = 0; i < count; i++) {
            // GnssStatus constellation codes: 1 GPS, 2 SBAS, 3 GLONASS, 4 QZSS, 5 BeiDou, 6 Galileo
            a.satelliteSystems[i] = status.getConstellationType(i);
            // the satellite page sorts by id in a table of 256
            a.satelliteIds[i] = Math.max(0, Math.min(255, status.getSvid(i)));
            a.satelliteSnr[i] = status.getCn0DbHz(i);
            a.satelliteUsed[i] = status.usedInFix(i);
            a.satelliteAlmanac[i] = status.hasAlmanacData(i);
            a.satelliteEphemeris[i] = status.hasEphemerisData(i);
            if (a.satelliteUsed[i]) {
                used++;
            }
        }
        a.satelliteCount = count;
        a.usedSatellites = used;
        // three satellites give a position
        a.gpsFix = used >= 3;
        refresh(a);
    }

    @Override
    public void onFirstFix(int ttffMillis) {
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
    public static void refresh(sTracksActivity a) {
        if (!a.layoutReady) {
            return;
        }
        if (a.currentLayout == 4) {
            a.updateCurrentLayout();
        } else if (!a.statusFrozen) {
            a.updateStatusArea();
        }
    }
}
