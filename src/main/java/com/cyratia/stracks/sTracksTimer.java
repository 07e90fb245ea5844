/*
 * Runs once per timer tick and turns the latest location, sensor readings and elapsed time into
 * track points, break points, statistics and chart data. First it checks the display and
 * interaction timeouts. With no fix it only updates break time. While the timer is stopped it
 * watches for movement of over 100 m from pauseLocation, which starts the timer or asks the user.
 * While running it writes a point each time the distance since the last point reaches
 * max(accuracy, pointMinDist), and otherwise adds the tick to breakTime. The state it uses
 * (trackDistance, breakTime, lastLocation and others) is shared with beginTrack, stopTrack and
 * markLap, which reset or read it.
 */
package com.cyratia.stracks;

import app.dialog.DialogBuilder;
import app.dialog.ThemedDialogFragment;

import android.location.Location;
import android.os.CountDownTimer;
import android.widget.CheckBox;
import android.widget.TextView;

import app.map.CancelListener;

import com.cyratia.share.activity.BookmarkClickListener;
import com.cyratia.share.activity.DismissListener;
import com.cyratia.share.chart.ChartView;

import core.CheckChangeListener;
import support.ClickListener;
import support.StringUtil;
import core.TimeoutCountdown;

import java.text.SimpleDateFormat;

import trackfile.TrackPoint;

import chart.ChartPoint;
import chart.ChartSeries;

public abstract class sTracksTimer extends sTracksLayout {

	@Override
	public final void onTick(long time) {
		{

		// With the timer disabled the tick changes nothing, not even currentTime.
		if (!timerEnabled) {
			return;
		}

		currentTime = time;

		// Keeps trackBeginTime no later than any tick seen while running, so the subtraction in
		// the no-location branch below cannot go negative for those ticks.
		if (timerRunning && time < trackBeginTime) {
			trackBeginTime = time;
			logMessage("timer_action: set track_begin_time = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
		}

			// Timeouts are checked only for live outdoor tracking, never while a track file is
			// being loaded or in indoor mode.
			if (!loadingTrack && indoorMode == 0) {
				// displayTimeout is in milliseconds and compared directly, while interactionTimeout
				// is in minutes (30 gives 30 * 60000 = 1800000 ms).
				long interactionTime = currentTime - lastInteractionTime;
				if (trackActive && displayTimeout > 0L && interactionTime > displayTimeout) {
					onDisplayTimeout("Display Timeout");
				}
				if (trackActive || !trackName.equals("")) {
					if (interactionTimeout > 0 && interactionTime > interactionTimeout * 60000) {
						// Resetting the interaction time before showing the dialog means it does
						// not reappear on the next tick, only after another full interval.
						lastInteractionTime = currentTime;

						logMessage("Interaction Timeout Dialog");

						ThemedDialogFragment dialog = new DialogBuilder(this, "Interaction Timeout");
						int padding = dpToPx(10);

						final TextView textview = dialog.createTextView();
						textview.setTextSize(19);
						textview.setPadding(padding, padding, padding, padding / 2);
						textview.setText("Finish sTracks in 15 sec.");
						dialog.setContentView(textview);

						// The same countdown is handed to the Cancel button and to the cancel
						// listener, and it starts only after the dialog is shown.
						CountDownTimer timer = new TimeoutCountdown(this, textview);
						dialog.setNegativeButton("Cancel", new BookmarkClickListener(this, timer, 9));
						dialog.cancelListener = new CancelListener(this, timer, 2);

						dialog.showDialog(false);

						timer.start();
					}
				}
			}

		// Without a fix the tick only refreshes the display. If the track is running and has had
		// no fix yet, breakTime is set to the whole time since the track began, not added to: a
		// begin at 0 and a tick at 45000 give 45000.
		if (currentLocation == null) {
			if (timerRunning && lastLocation == null)
				breakTime = currentTime - trackBeginTime;

			updateDisplay();
			return;
		}

		// First fix of the track: pauseLocation anchors the movement check, and lastUpdateTime
		// restarts the next time_diff from this tick.
		if (lastLocation == null) {
			/*
				sets the first valid location of the track (= start)
			*/
			pauseLocation = currentLocation;

			lastUpdateTime = currentTime;
			currentDistance = 0.0;
			currentSpeed = 0.0;

			/*
				define home position
			*/
			{
				if (!loadingTrack && homeLocRemind && homeLocation == null && pressureSensor != null) {
					// The counter goes up on every pass, and the dialog shows only while it was
					// still at most 0, so at most once until the counter is reset.
					if (homePositionAsked++ <= 0) {
						DialogBuilder builder = new DialogBuilder(this, "Home Position");
						if (language.equals("Deutsch")) {
							builder.message = "Es wird empfohlen, eine\nHome-Position für die\nBarometer-Kalibrierung\nfestzulegen.";
						}
						else {
							builder.message = "It is recommended to define a home position to be used for barometer calibration.";
						}
						CheckBox checkbox = builder.createCheckBox();
						checkbox.setText("  " + dontAskAgainText);
						// homeLocRemind is true inside this branch, so the box always starts
						// unchecked.
						checkbox.setChecked(!homeLocRemind);
						checkbox.setOnCheckedChangeListener(new CheckChangeListener(4, this));
						builder.setContentView(checkbox);
						builder.setContentPadding(5, 5, 5, 10);
						builder.setNegativeButton(yesLabel, new ClickListener(this, 9));
						builder.setPositiveButton(noLabel, new DismissListener(6));
						builder.showDialog(false);
					}
				}
			}
		}

		// lastLocation takes the new fix before the running check, so both the paused and running
		// branches work from the newest position.
		lastLocation = currentLocation;

		// Paused: nothing is recorded, but time and movement are still tracked.
		if (!timerRunning) {
			if (trackOverlay != null) {
				trackOverlay.setLocation(lastLocation, true);
			}
			// Paused time counts as break only once the track has at least one point.
			if (trackPointCount > 0) {
				totalBreakTime += currentTime - lastUpdateTime;
			}

			lastUpdateTime = currentTime;

			updateDisplay();

			// pauseLocation is cleared once triggered, so the prompt or auto-start happens once
			// until stopTrack sets it again. A distance of 150.6 m is reported as 151 m.
			if (pauseLocation != null && !loadingTrack) {
				double distance = pauseLocation.distanceTo(lastLocation);
				if (distance > 100.0) {

					pauseLocation = null;
					int distanceInt = (int)(distance + 0.5);

					if (trackAutoStart) {
						String message = autoStartText + "\n(dist = " + distanceInt + " m)\n";
						showNotification(movedTitle, message, -6000L);
						startTimer();
					}
					else {
						playSound(2);

						DialogBuilder builder = new DialogBuilder(this, movedTitle);
						if (trackActive) {
							builder.message = StringUtil.concat(new StringBuilder(), continueQuestion, " ?");
						}
						else {
							builder.message = StringUtil.concat(new StringBuilder(), startQuestion, " ?");
						}
						builder.setNegativeButton(yesLabel, new ClickListener(this, 7));
						builder.setPositiveButton(noLabel, null);
						builder.showDialog(false);
					}
				}
			}
			return;
		}

		// Elapsed time since lastUpdateTime was last set, normally the previous processed tick.
		long time_diff = currentTime - lastUpdateTime;

		lastUpdateTime = currentTime;

		// Distance since the last recorded point, because trackDistance catches up with
		// currentDistance only at the end of a recording tick.
		double distance_diff = currentDistance - trackDistance;

		// The first running tick writes an origin point stamped with trackBeginTime and seeds the
		// charts and sums, before the distance check below.
		if (trackPointCount == 0) {

			trackPointCount++;
			double altitude = getAltitude();
			TrackPoint firstPoint = new TrackPoint();
			if (lastLocation == null) {
				firstPoint.set(0, trackBeginTime, 0.0, 0.0, 0.0, -1.0, currentSpeed, trackDistance, getAscent(), heartRate, cadence, (int)(power + 0.5f), Math.round(temperature));
			}
			else {
				firstPoint.set(0, trackBeginTime, lastLocation.getLongitude(), lastLocation.getLatitude(), altitude, lastLocation.getAccuracy(), currentSpeed, trackDistance, getAscent(), heartRate, cadence, (int)(power + 0.5f), Math.round(temperature));
			}
			trackWriter.write(firstPoint);
			if (trackOverlay != null) {
				trackOverlay.addTrackPoint(lastLocation);
			}
			// Indices 0 to 2 are the altitude sources, and -9999.0 marks one that has no value.
			for (int i = 0; i <= 2; i++) {
				// The first point anchors the elevation statistics.
				elevationStats.update(i, altitudes[i], trackDistance, 0.0);
				if (altitudes[i] != -9999.0) {
					altitudeChart.addPoint(i, 0.0, altitudes[i], 0);
				}
			}
			// Series 0 is current speed and series 1 is average speed, and both start at the
			// origin.
			speedChart.addPoint(0, 0.0, 0.0, 0);
			speedChart.addPoint(1, 0.0, 0.0, 0);
			// The sums are seeded with the first reading while trackPointCount is 1, so later
			// averages are sum divided by point count.
			heartRateSum = heartRate;
			cadenceSum = cadence;
			powerSum = power;
			startAltitude = getAltitude();
		}

		double accuracy = currentLocation.getAccuracy();
		// The step needed is the larger of GPS accuracy and pointMinDist (accuracy 8 m,
		// minimum 5 m gives 8 m).
		double minimumDistance = accuracy;
		if (minimumDistance < pointMinDist)
			minimumDistance = pointMinDist;

		// Too short a step: the tick becomes break time and returns without touching
		// trackDistance, so distance keeps building until a step is long enough. This tick is not
		// added to movingTime.
		if (distance_diff < minimumDistance) {
			breakTime += time_diff;
			updateDisplay();
			return;
		}

		double altitude = getAltitude();

		/*
			trackpoint break
		*/
		if (breakTime >= breakLimit) {
			TrackPoint breakPoint = new TrackPoint();
			// A break point has type 1 and is written only once the break reaches breakLimit.
			breakPoint.set(1, currentTime, lastLocation.getLongitude(), lastLocation.getLatitude(), altitude, lastLocation.getAccuracy(), currentSpeed, trackDistance, getAscent(), heartRate, cadence, (int)(power + 0.5f), Math.round(temperature));
			trackWriter.write(breakPoint);
			if (!loadingTrack) playSound(7);
			// Only breaks of at least 120000 ms (2 min) get a status line, a map marker and a drop
			// to 0 on the average-speed chart.
			if (breakTime >= 120000L) {
				showStatus(breakText + format(": %d sec", breakTime / 1000L), false);
				if (trackOverlay != null) {
					trackOverlay.addPoint(trackOverlay.breakMarkers, lastLocation, true, false);
					trackOverlay.changed = true;
				}
				speedChart.addPoint(1, trackDistance / 1e3, 0.0, 0);
			}
			totalBreakTime += breakTime;
			breakTime = 0L;
		}

		/*
			trackpoint time_move
		*/
		else {
			// A break shorter than breakLimit is counted as moving time.
			movingTime += breakTime;
			breakTime = 0L;

			// Steps over 1 km are logged and, when live, notified: a distance_diff of 1500 shows
			// as "1.5 km".
			if (distance_diff > 1000.0) {
				String message = format("Trackpoint %d", trackPointCount);
				String display = distanceLabel + format("  %.1f km", distance_diff / 1000.0);
				logMessage(message);
				logMessage(display);
				if (!loadingTrack) {
					showNotification(message, display, -5000L);
				}
			}

			trackPointCount++;
			TrackPoint trackPoint = new TrackPoint();
			if (lastLocation == null) {
				trackPoint.set(0, currentTime, 0.0, 0.0, 0.0, -1.0, currentSpeed, trackDistance, getAscent(), heartRate, cadence, (int)(power + 0.5f), Math.round(temperature));
			}
			else {
				trackPoint.set(0, currentTime, lastLocation.getLongitude(), lastLocation.getLatitude(), altitude, lastLocation.getAccuracy(), currentSpeed, trackDistance, getAscent(), heartRate, cadence, (int)(power + 0.5f), Math.round(temperature));
			}
			trackWriter.write(trackPoint);
			if (trackOverlay != null) {
				trackOverlay.addTrackPoint(lastLocation);
			}

			// Chart x is the track distance in km.
			double x = trackDistance / 1e3;
			// set the current point of each altitude series and widen the chart range
			for (int i = 0; i <= 2; i++) {
				if (altitudes[i] != -9999.0) {
					ChartView chart = altitudeChart;
					// The point is scaled into chart units and widens the auto range, but it is
					// only set as the series' current point; addPoint for the altitudes happens
					// after the statistics update.
					double chartX = chart.xFactor * x;
					double chartY = altitudes[i] * chart.yFactor;
					if (chart.autoRangeX) {
						if (chartX > chart.maxX) {
							chart.maxX = (float)chartX;
						}
						if (chartX < chart.minX) {
							chart.minX = (float)chartX;
						}
					}
					if (chart.autoRangeY) {
						if (chartY > chart.maxY) {
							chart.maxY = (float)chartY;
						}
						if (chartY < chart.minY) {
							chart.minY = (float)chartY;
						}
					}
					ChartSeries series = chart.series.get(i);
					ChartPoint chartPoint = new ChartPoint();
					chartPoint.x = chartX;
					chartPoint.y = chartY;
					chartPoint.style = 0;
					series.currentPoint = chartPoint;
				}
			}
			// 3.6 converts m/s to km/h. Under 200 m the average line follows the current speed.
			speedChart.addPoint(0, x, 3.6f * currentSpeed, 0);
			if (trackDistance < 200.0)
				speedChart.addPoint(1, x, 3.6f * currentSpeed, 0);
			else
				speedChart.addPoint(1, x, 3.6f * avgSpeed, 0);
			// Sums grow only for positive readings but are divided by the count of all points: 300
			// over 3 points gives 100.
			if (heartRate > 0) {
				heartRateSum += heartRate;
				avgHeartRate = heartRateSum / trackPointCount;
				heartRateChart.addPoint(0, x, heartRate, 0);
				heartRateChart.addPoint(1, x, avgHeartRate, 0);
			}
			if (cadence > 0) {
				cadenceSum += cadence;
				avgCadence = cadenceSum / trackPointCount;
			}
			if (power > 0.0f) {
				powerSum += power;
				avgPower = powerSum / trackPointCount;
				powerChart.addPoint(0, x, power, 0);
				powerChart.addPoint(1, x, avgPower, 0);
			}
		}

		// movingTime gains this tick's time_diff after both the break and the normal path.
		movingTime += time_diff;
		trackDistance = currentDistance;
		avgSpeed = 0.0;
		// avgSpeed is in m/s: 5000 m over 1000000 ms gives 5 m/s. Below 1 s of moving time the
		// current speed is used instead of a near-zero divisor.
		if (movingTime > 1000L) {
			avgSpeed = trackDistance * 1000.0 / movingTime;
		}
		else {
			avgSpeed = currentSpeed;
		}
		if (currentSpeed > maxSpeed) maxSpeed = currentSpeed;
		if (cadence > maxCadence) maxCadence = cadence;
		if (heartRate > maxHeartRate) maxHeartRate = heartRate;
		// A minimum of 0 means unset, so the first reading always replaces it; 0 readings (no sensor) are skipped.
		if (heartRate > 0 && (heartRate < minHeartRate || minHeartRate == 0)) minHeartRate = heartRate;
		if (power > maxPower) maxPower = power;
		// -100 marks a missing temperature reading, and limits not set yet.
		if (temperature != -100f && (temperature < minTemperature || minTemperature == -100f)) minTemperature = temperature;
		if (temperature > maxTemperature) maxTemperature = temperature;

		elevationStats.eps = ascentEps;
		// The ascent before the update is kept so that crossings can be detected. With limit 500,
		// going from 498 to 503 plays sound 8.
		double ascent = getAscent();
		elevationStats.update(0, altitudes[0], trackDistance, accuracy);
		elevationStats.update(1, altitudes[1], trackDistance, accuracy);
		if (pressureSensor != null) elevationStats.update(2, altitudes[2], trackDistance, accuracy);
		// each ascent limit passed and each ascent interval are signalled
		for (int i = 0; i < 3 && !loadingTrack; i++) if (ascent < ascentLimits[i] && getAscent() >= ascentLimits[i]) playSound(8);
		// With an interval of 100, going from 195 to 205 moves the quotient from 1 to 2 and plays
		// sound 10.
		if (!loadingTrack && ascentNotifyInterval > 0 && (int)(getAscent() / ascentNotifyInterval) > (int)(ascent / ascentNotifyInterval)) playSound(10);
		// Incline extremes are taken only after 30 m of track.
		if (trackDistance > 30.0) {
			if (getIncline() > maxIncline) maxIncline = getIncline();
			if (getIncline() < minIncline) minIncline = getIncline();
		}

		double x = trackDistance / 1e3;
		for (int i = 0; i <= 2; i++) {
			if (altitudes[i] != -9999.0) {
				altitudeChart.addPoint(i, x, altitudes[i], 0);
			}
		}

		updateDisplay();
	}
	}

}
