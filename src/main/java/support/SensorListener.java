package support;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.cyratia.stracks.sTracksActivity;

/**
 * Orientation sensor (kind 0), shared by the compass field (20 Hz) and the map's auto-rotate mode
 * (100 Hz): the azimuth goes to the compass; in the heading modes it is also the map heading, and in
 * mode 2 the map turns with it while no gesture is running.
 */
public final class SensorListener implements SensorEventListener {

    public final sTracksActivity activity;
    public final int kind;

    public SensorListener(sTracksActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of Sensor.TYPE_ORIENTATION: 0..360 degrees from north
        activity.azimuth = event.values[0];
        activity.updateCompass();
        if (activity.orientationMode != 0) {
            activity.heading = activity.azimuth;
        }
        if (activity.orientationMode == 2 && activity.mapView != null && activity.mapView.gestureState == 0) {
            activity.mapView.setRotation((float) activity.heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
