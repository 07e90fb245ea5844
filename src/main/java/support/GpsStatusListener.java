package support;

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
        sTracksActivity a = activity;
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                a.gpsFix = true;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                a.gpsFix = false;
                a.satelliteCount = 0;
                a.usedSatellites = 0;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                GpsStatus status = a.locationManager.getGpsStatus(null);
                int count = 0;
                int used = 0;
                for (GpsSatellite satellite : status.getSatellites()) {
                    if (count >= a.satelliteIds.length) {
                        break;
                    }
                    int prn = satellite.getPrn();
                    int system = 1;
                    int id = prn;
                    if (prn >= 33 && prn <= 64) {
                        system = 2;
                        id = prn + 87;
                    } else if (prn >= 65 && prn <= 96) {
                        system = 3;
                        id = prn - 64;
                    } else if (prn >= 193 && prn <= 200) {
                        system = 4;
                    } else if (prn >= 201 && prn <= 235) {
                        system = 5;
                        id = prn - 200;
                    } else if (prn >= 301 && prn <= 336) {
                        system = 6;
                        id = prn - 300;
                    }
                    a.satelliteSystems[count] = system;
                    a.satelliteIds[count] = Math.max(0, Math.min(255, id));
                    a.satelliteSnr[count] = satellite.getSnr();
                    a.satelliteUsed[count] = satellite.usedInFix();
                    a.satelliteAlmanac[count] = satellite.hasAlmanac();
                    a.satelliteEphemeris[count] = satellite.hasEphemeris();
                    if (satellite.usedInFix()) {
                        used++;
                    }
                    count++;
                }
                a.satelliteCount = count;
                a.usedSatellites = used;
                a.gpsFix = used >= 3;
                break;
            }
            default:
                return;
        }
        GpsStatusHandler.refresh(a);
    }
}
