/*
 * Receives the location service's broadcasts. Kind 1 separates device messages from position
 * updates and feeds each update through apply, which is also the path for replayed records. apply
 * plays sounds for fix changes and distance steps, stores either the fix or the no-fix state, then
 * ticks the recording. deviceMessage turns service text and sensor reports into status lines,
 * sensor states, sounds and live values.
 */
package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.cyratia.stracks.sTracksTimer;

public final class LocationReceiver extends BroadcastReceiver {

	public final sTracksTimer owner;
	public final int kind;

	public LocationReceiver(sTracksTimer owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (kind) {
			case 1:
				if ("STRACKS_UPDATE_DEVICE_MESSAGE".equals(intent.getAction())) {
					deviceMessage(intent);
					return;
				}
				// During a replay the records come from the resume file (LoadTask).
				if (owner.loadingTrack) return;
				// Missing extras fall back to defaults: the time to now and the numbers to 0.
				// Whether there is a fix depends only on whether a longitude extra is present, so
				// a fix at 0,0 still counts.
				apply(owner, intent.getLongExtra("time", System.currentTimeMillis()), intent.hasExtra("longitude"),
					intent.getDoubleExtra("longitude", 0.0), intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("altitude", 0.0),
					intent.getFloatExtra("accuracy", 0.0f), intent.getFloatExtra("speed", 0.0f), intent.getDoubleExtra("distance", 0.0));
				break;

			default:
				// Kind 0 is created at start-up but never registered.
				break;
		}
	}

	// One service update: the fix (if any), the speed and the distance since the track began, then
	// a tick of the recording. LoadTask replays the resume file through the same path.
	public static void apply(sTracksTimer owner, long time, boolean fix, double longitude, double latitude, double altitude, float accuracy, float speed, double distance) {
		// a fix after none, a lost fix and each distance interval while the timer runs are signalled
		if (!owner.loadingTrack && owner.indoorMode == 0 && fix != (owner.currentLocation != null)) owner.playSound(fix ? 1 : 3);
		// The distance is divided by 1000 and then by the interval, and a sound plays when the
		// whole count grows. With an interval of 5, 4900 before and 5100 now give counts 0 and 1.
		// Both checks compare against the previous currentLocation and currentDistance, so they
		// must run before the update is stored below.
		if (!owner.loadingTrack && owner.timerRunning && owner.distanceNotifyInterval > 0 && (int)(distance / 1000 / owner.distanceNotifyInterval) > (int)(owner.currentDistance / 1000 / owner.distanceNotifyInterval)) owner.playSound(9);
		if (fix) {
			Location location = new Location("gps");
			location.setTime(time);
			location.setLongitude(longitude);
			location.setLatitude(latitude);
			location.setAltitude(altitude);
			location.setAccuracy(accuracy);
			location.setSpeed(speed);
			owner.storeFix(location, longitude, latitude, altitude, speed, distance, 0.0, time, accuracy);
			owner.altitudes[0] = altitude;
		}
		else {
			// A null location is what the first check reads on the next update to detect a
			// regained fix.
			owner.currentLocation = null;
			owner.currentSpeed = speed;
			owner.currentDistance = distance;
		}
		// onTick runs on every update, with or without a fix, and uses the update's time rather
		// than the clock, so replayed records tick at their recorded times.
		owner.onTick(time);
	}

	// Service news ("message") and sensor reports (sensor, status, id, name, detail, data).
	public final void deviceMessage(Intent intent) {
		String message = intent.getStringExtra("message");
		if (message != null) {
			owner.logMessage("service: " + message);
			owner.showStatus(message, false);
			return;
		}
		// Concatenating with "" turns a missing extra into the text "null" rather than null, so
		// the string tests below cannot throw.
		String sensor = "" + intent.getStringExtra("sensor");
		String status = "" + intent.getStringExtra("status");
		String id = intent.getStringExtra("id");
		String detail = intent.getStringExtra("detail");
		owner.logMessage("device: " + sensor + " " + status + " " + detail);
		if (sensor.startsWith("bt_")) {
			// Bluetooth sensor state is 2 while data arrives, 1 when connected, and 0 for any
			// other status, including connect_failed.
			int state = status.equals("data") ? 2 : status.equals("connected") ? 1 : 0;
			if (sensor.equals("bt_hrate")) owner.btHeartrateState = state;
			else if (sensor.equals("bt_power")) owner.btPowerState = state;
			else if (sensor.equals("bt_cadence")) owner.btCadenceState = state;
			else if (sensor.equals("bt_fitness")) owner.btSpeedState = state;
		}
		// Sound 13 plays on connect, and 12 on every other non-data status, connect_failed
		// included.
		if (!status.equals("data")) owner.playSound(status.equals("connected") ? 13 : 12);
		if (status.equals("connect_failed")) {
			owner.showStatus(sensor + ": connect failed", false);
			return;
		}
		if (!sensor.startsWith("bt_") && !status.equals("data")) {
			// ANT+: the id comes with "connected", the device state with every report.
			if (detail == null) detail = "";
			// A missing id keeps the stored one, so a later report without an id does not erase
			// it.
			if (sensor.equals("ant_hrate")) { if (id != null) owner.antHeartrateId = id; owner.antHeartrateState = detail; }
			else if (sensor.equals("ant_power")) { if (id != null) owner.antPowerId = id; owner.antPowerState = detail; }
			else if (sensor.equals("ant_cadence")) { if (id != null) owner.antCadenceId = id; owner.antCadenceState = detail; }
		}
		if (!status.equals("data")) return;
		// The data extra is a tag and a number separated by a space, for example "hrt 142". A
		// missing extra becomes "null", which splits into one part and returns at the length
		// check.
		String[] data = ("" + intent.getStringExtra("data")).split(" ");
		if (data.length < 2) return;
		double value;
		try {
			value = Double.parseDouble(data[1]);
		}
		catch (NumberFormatException e) {
			return;
		}
		// heartRate still holds the previous value at this point, so the alarm sounds only when
		// the rate crosses the limit upward. It must stay above the assignment on the next line.
		if (data[0].equals("hrt") && value > owner.userHrateLimit && owner.heartRate <= owner.userHrateLimit) owner.playSound(11);
		// Temperature arrives in hundredths, so "tmp 2350" becomes 23.5; heart rate and cadence
		// are truncated to whole numbers.
		if (data[0].equals("hrt")) owner.heartRate = (int)value;
		else if (data[0].equals("pwr")) owner.power = (float)value;
		else if (data[0].equals("cad")) owner.cadence = (int)value;
		else if (data[0].equals("tmp")) owner.temperature = (float)(value / 100.0);
	}
}
