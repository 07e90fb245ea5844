/*
 * Handles the old GpsStatus events. A first fix or a stop only changes the flags and counters. A
 * satellite status event reads the full satellite list from the LocationManager and fills the same
 * arrays, counts and fix rule as the GNSS path. Every handled event ends with the shared refresh;
 * other events return before it.
 */
package support;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;

import com.cyratia.stracks.sTracksActivity;

/**
 * GPS status before API 24: the same satellite arrays as GpsStatusHandler, from GpsStatus. The
 * constellation follows from the PRN ranges of GpsSatellite.
 */
public final class GpsStatusListener implements GpsStatus.Listener {

    public final sTracksActivity activity;

    public GpsStatusListener(sTracksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                activity.gpsFix = true;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                activity.gpsFix = false;
                activity.satelliteCount = 0;
                activity.usedSatellites = 0;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                // Passing null makes getGpsStatus allocate a new GpsStatus on each event.
                GpsStatus status = activity.locationManager.getGpsStatus(null);
                int count = 0;
                int used = 0;
                for (GpsSatellite satellite : status.getSatellites()) {
                    // Stops once the arrays are full, so any further satellites are dropped.
                    if (count >= activity.satelliteIds.length) {
                        break;
                    }
                    int prn = satellite.getPrn();
                    int system = GnssStatus.CONSTELLATION_GPS;
                    int id = prn;
                    // Maps the PRN to a constellation and an id within it. For example, PRN 70
                    // becomes GLONASS 6 (70 - 64), PRN 210 becomes BeiDou 10, and PRN 40 becomes
                    // SBAS 127 (40 + 87). QZSS keeps the PRN as its id, and any PRN outside these
                    // ranges also keeps its number and is labelled GPS.
                    if (prn >= 33 && prn <= 64) {
                        system = GnssStatus.CONSTELLATION_SBAS;
                        id = prn + 87;
                    } else if (prn >= 65 && prn <= 96) {
                        system = GnssStatus.CONSTELLATION_GLONASS;
                        id = prn - 64;
                    } else if (prn >= 193 && prn <= 200) {
                        system = GnssStatus.CONSTELLATION_QZSS;
                    } else if (prn >= 201 && prn <= 235) {
                        system = GnssStatus.CONSTELLATION_BEIDOU;
                        id = prn - 200;
                    } else if (prn >= 301 && prn <= 336) {
                        system = GnssStatus.CONSTELLATION_GALILEO;
                        id = prn - 300;
                    }
                    activity.satelliteSystems[count] = system;
                    // The id is clamped to 0..255, so QZSS PRN 195 stays 195, while a PRN such as
                    // 400 outside all ranges becomes 255.
                    activity.satelliteIds[count] = Math.max(0, Math.min(255, id));
                    activity.satelliteSnr[count] = satellite.getSnr();
                    activity.satelliteUsed[count] = satellite.usedInFix();
                    activity.satelliteAlmanac[count] = satellite.hasAlmanac();
                    activity.satelliteEphemeris[count] = satellite.hasEphemeris();
                    if (satellite.usedInFix()) {
                        used++;
                    }
                    count++;
                }
                activity.satelliteCount = count;
                activity.usedSatellites = used;
                // Uses the same rule as the GNSS path: three or more satellites used in the fix
                // count as a fix.
                activity.gpsFix = used >= 3;
                break;
            }
            default:
                // Other events return here, so they skip the refresh below.
                return;
        }
        GpsStatusHandler.refresh(activity);
    }
}
