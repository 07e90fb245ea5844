/*
 * Manages the life of a track: beginTrack resets all statistics and opens a TrackWriter,
 * startTimer and stopTrack switch timerRunning, and finishTrack closes the file, appends a summary
 * and hands off uploads. startTimer begins a track if none is active, and finishTrack calls
 * stopTrack before closing the writer so a pending break is written. markLap records lap baselines
 * from the running totals. loadCourse reads a course file for comparison, and loadGpsTrack shows a
 * progress dialog and starts a LoadTask with loadingTrack set. While loadingTrack is true, service
 * commands, sounds and toasts are skipped.
 */
package com.cyratia.stracks;

import app.dialog.DialogBuilder;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.share.activity.WorkerTask;

import core.GpsTrackLoader;
import core.LoadProgress;
import core.LoadTask;
import core.LogUploader;
import support.StringUtil;
import core.UiRunnable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import trackfile.TrackPoint;
import trackfile.TrackReader;
import trackfile.TrackWriter;

import net.BackgroundTask;

import chart.ChartSeries;

public abstract class sTracksTrack extends sTracksBasic {

	public static final int STATE_IDLE = 0;

	/**
	 * Reads the course on the calling thread and replaces altitude series 3, the series beginTrack
	 * checks for a course profile. The remaining distance and ascent start at the course totals.
	 */
	public final void loadCourse(final File file, final boolean loadRecording) {
		logMessage("course_load_trk: file = " + file.getPath());

		final TrackReader loader = new GpsTrackLoader(this, file, 0);
		altitudeChart.clearSeries(3);
		trackOverlay.courseLoaded = true;
		trackOverlay.coursePoints.clear();
		trackOverlay.courseMarkers.clear();
		trackOverlay.refresh();
		mapView.setRotation(0.0f);

		// The two UI posts and the worker bracket the read only when loadRecording and options[3]
		// are both set.
		if (loadRecording && options[3]) {
			handler.post(new UiRunnable(this, 2));
		}
		loader.read();

		courseDistance = loader.distance;
		courseAscent = loader.ascent;
		courseDuration = loader.getDuration();

		remainingDistance = courseDistance;
		remainingAscent = courseAscent;

		if (loadRecording && options[3]) {
			handler.post(new UiRunnable(this, 3));
			(new WorkerTask(12, this)).startWorker();
		}
	}

	/**
	 * Lap baselines are the running totals at the mark, and the lap's own values are later taken
	 * as differences from them.
	 */
	public final void markLap(int mode) {
		lapCount++;
		if (!loadingTrack) {
			sendServiceCommand("lap", null, null);
			playSound(4);
		}
		trackWriter.writeMarker("L");
		// Reports the lap just finished, before its baselines are overwritten.
		updateLapInfo();
		lapMovingTime = movingTime;
		lapDistance = trackDistance;
		lapAscent = getAscent();
		lapHeartRateSum = heartRateSum;
		lapCadenceSum = cadenceSum;
		lapPowerSum = powerSum;

		// Auto laps round the baseline down to a whole interval. With lapAutoTime 5 (300000 ms)
		// and movingTime 640000, the baseline becomes 600000, so the 40000 overshoot counts toward
		// the next lap. With lapAutoDist 2, 4350 m becomes 4000.
		long lapInterval = lapAutoTime * 60000;
		int lapLength = lapAutoDist * 1000;
		if (mode == 1) lapMovingTime = ((int)(movingTime / lapInterval)) * lapInterval;
		if (mode == 2) lapDistance = ((int)(trackDistance / lapLength)) * lapLength;
	}

	public final void beginTrack(final String filename, final boolean timerHasStarted) {
		logMessage("track_begin");

			// With a course profile present, auto range is switched off to keep its scale, and
			// only the recorded series 0 to 2 are cleared.
			if (courseTrack != null) {
				ChartSeries chartseries = altitudeChart.series.get(3);
				if (chartseries.points.size() > 0) {
					altitudeChart.autoRangeX = false;
					altitudeChart.autoRangeY = false;
				}
				altitudeChart.clearSeries(0);
				altitudeChart.clearSeries(1);
				altitudeChart.clearSeries(2);
			}
			else {
				altitudeChart.clear();
			}
			speedChart.clear();
			heartRateChart.clear();
			powerChart.clear();
			Date date = new GregorianCalendar().getTime();
			trackBeginTime = date.getTime();
			if (filename == null) {
				// The generated name has 19 characters; the shown name below drops the seconds.
				fullTrackName = StringUtil.formatDate("yyyy-MM-dd", date) + "-" + StringUtil.formatDate("HH-mm-ss", date);
			}
			else {
				logMessage("");
				logMessage("loading: name = " + filename);
				fullTrackName = filename;
			}
			logMessage("track_begin_time = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(trackBeginTime));

		trackName = fullTrackName;
		// The short name is shown; the file and the service get fullTrackName.
		if (trackName.length() > 16) {
			trackName = trackName.substring(0, 16);
		}

		if (!loadingTrack) {
			sendServiceCommand("begin", fullTrackName, null);
		}

		logMessage("track_name = " + trackName);
		logMessage("point_mindist = " + pointMinDist);

		// A null lastLocation sends the next fix through onTick's first-fix path, and
		// trackPointCount 0 makes the first running tick write the origin point.
		lastLocation = null;
		lapCount = 0;
		lapMovingTime = 0;
		lapDistance = 0.0;
		lapAscent = 0.0;
		lapHeartRateSum = 0.0;
		lapCadenceSum = 0.0;
		lapPowerSum = 0.0;
		elevationStats.reset();
		maxIncline = 0.0;
		minIncline = 0.0;
		minHeartRate = 0;
		maxHeartRate = 0;
		maxCadence = 0;
		maxPower = 0;
		// -100 is the unset marker that onTick checks before taking temperature extremes.
		minTemperature = maxTemperature = -100f;
		trackDistance = 0.0;
		movingTime = 0;
		currentTime = 0;
		lastUpdateTime = 0;
		totalBreakTime = 0;
		breakTime = 0;
		trackPointCount = 0;
		maxSpeed = 0.0;
		avgSpeed = 0.0;
		heartRateSum = 0.0;
		avgHeartRate = 0.0;
		cadenceSum = 0.0;
		avgCadence = 0.0;
		powerSum = 0.0;
		avgPower = 0.0;
		trackActive = true;

			trackOverlay.startPoint = null;
			trackOverlay.endPoint = null;
			trackOverlay.trackPoints.clear();
			trackOverlay.lapMarkers.clear();
			trackOverlay.breakMarkers.clear();
			trackOverlay.markers.clear();
			trackOverlay.refresh();

			updateButtons();

			// The file stays null when a named track is loaded before its timer started, and
			// finishTrack then returns right after updating the display.
			File file = null;
			if (filename == null || timerHasStarted) {
				file = new File(trackFolder, StringUtil.concat(new StringBuilder(), fullTrackName, ".trk"));
			}

			trackWriter = new TrackWriter(file);
			trackWriter.writeHeader(trackName, headerInfo, null, null, null);

			calibrationCount = 0;

		if (!loadingTrack) {
			setTrackMode(1);
			mapView.setZoom(17);
		}
	}

	public final void finishTrack(int mode, final String target_dir, final String calibration_dir) {
		if (!trackActive) {
			return;
		}

		indoorMode = 0;

		sendServiceCommand("gps", "enable", null);

		// Stopping before closing lets stopTrack write a pending break point into the still-open
		// file.
		stopTrack();

		trackWriter.close();

		handler.post(new UiRunnable(this, 1));
		pauseLocation = null;

		if (!loadingTrack) {
			sendServiceCommand("finish", null, null);
		}

		trackEndTime = new GregorianCalendar().getTime().getTime();
		trackActive = false;
		updateButtons();
		updateDisplay();

		File target_file = trackWriter.file;
		if (target_file == null) {
			return;
		}

		logMessage("addInfoLine: " + target_file.getPath());

		TrackReader reader = new TrackReader(target_file);
		String calibration_message = format("Calibrations: %d ", calibrationCount);
		// Times are passed in whole seconds and averages are rounded half up, so 141.6 becomes
		// 142.
		reader.addInfoLine(target_dir, calibration_dir, (int)(trackBeginTime / 1000L), (int)(trackEndTime / 1000L), (int)(movingTime / 1000L), (int)(totalBreakTime / 1000L), trackWriter.pointCount, lapCount, trackDistance, getAscent(), maxSpeed, (int)(avgHeartRate + 0.5), maxHeartRate, (int)(avgCadence + 0.5), maxCadence, (int)(avgPower + 0.5), (int)(maxPower), Math.round(minTemperature), Math.round(maxTemperature), calibration_message);

		// Deleting the resume file after the summary is written means a finished track is not
		// offered for resume.
		if (resumeFile.exists()) {
			resumeFile.delete();
		}

		if (!loadingTrack) {
			String logName = StringUtil.concat(new StringBuilder(), fullTrackName, ".log");

			// Logs are uploaded only for live tracks with a non-empty user name.
			if (!userName.equals("")) {
				File[] sourceFiles = {
					new File(logDir, "service_log.txt"),
					new File(logDir, "logfile.txt"),
					new File(logDir, "tracklist_log.txt")
				};
				BackgroundTask client = new BackgroundTask(this, this, versionNumber, 1);
				client.host = serverHost;
				client.port = 9667;
				client.setDirectory(serverPath);
				client.user = userName;
				client.password = "no_check";
				((sTracksAccount) this).uploadTask = client;
				((sTracksAccount) this).refresh();
				new LogUploader(this, client, sourceFiles, logName, 1).start();
			}
		}

		// A positive mode also uploads the track file.
		if (mode > 0) {
			startTrackUpload(mode, target_file);
		}

		if (!loadingTrack) {
			setTrackMode(0);
		}
	}

	public final void startTimer() {
		// Posted before the running check, so it happens even if the timer is already running.
		handler.post(new UiRunnable(this, 0));
		if (timerRunning) {
			return;
		}

		// Starting with no active track opens a new date-named one, which is also how onTick's
		// auto-start begins a track.
		if (!trackActive) {
			beginTrack(null, false);
		}

		if (!loadingTrack) {
			if (indoorMode == 0) {
				sendServiceCommand("start", null, null);
			}
			else {
				// The indoor speed is sent in m/s with two decimals: 18 km/h gives 5.00.
				sendServiceCommand("start", "indoor", format("%.2f", indoorSpeed / 3.6f));
			}
		}

		timerRunning = true;
		updateButtons();
		updateDisplay();

		if (!loadingTrack) {
			// Outdoors without a fix, a no-GPS notice replaces the start sound and toast.
			if (indoorMode == 0 && currentLocation == null) {
				showNotification(noGpsTitle, noGpsText, -3000L);
			}
			else {
				playSound(5);
				showToast(" Timer Start ");
			}
		}
	}

	public final void stopTrack() {
		if (!timerRunning) {
			return;
		}

		logMessage("track_stop");
		if (!loadingTrack) sendServiceCommand("stop", null, null);

		logMessage("current_break: " + formatHourMinuteSecond(breakTime));

		// A break of at least breakLimit still pending at stop is written as a break point and
		// added to the total.
		if (lastLocation != null && breakTime >= breakLimit) {
			TrackPoint point = new TrackPoint();
			point.set(1, currentTime, lastLocation.getLongitude(), lastLocation.getLatitude(), getAltitude(), lastLocation.getAccuracy(), currentSpeed, trackDistance, getAscent(), heartRate, cadence, (int)(power + 0.5f), Math.round(temperature));
			trackWriter.write(point);
			totalBreakTime += breakTime;
			breakTime = 0L;
		}

		// pauseLocation becomes the stop position for onTick's 100 m movement check, and
		// lastUpdateTime restarts the paused-time count from here.
		pauseLocation = lastLocation;
		lastUpdateTime = currentTime;
		timerRunning = false;
		updateButtons();
		if (!loadingTrack) {
			playSound(6);
			showToast(" Timer Stop ");
		}
		updateDisplay();
	}

	@Override
	public final void loadGpsTrack(final File file, final File courseFile, final boolean resume) {
		logMessage("");
		logMessage("track_load_gps");
		logMessage("gps_file : " + file.getPath());
		logMessage("resume = " + resume);

		DialogBuilder dialog = new DialogBuilder(this);
		View progressbar_layout = dialog.inflateView(R.layout.progress);
		TextView text_message = progressbar_layout.findViewById(R.id.progressMessage);
		ProgressBar progress_progress = progressbar_layout.findViewById(R.id.progressProgress);
		TextView text_counter = progressbar_layout.findViewById(R.id.progressCounter);
		if (resume) {
			dialog.title = resumeTitle;
		}
		else {
			dialog.title = loadTitle;
		}
		dialog.showDialog(false);

		LoadProgress progress = new LoadProgress(this, file, progress_progress, text_counter);

		// Set before the LoadTask starts, so the track methods it triggers skip their service
		// commands, sounds and dialogs.
		loadingTrack = true;

		text_message.setText(progress.getMessage());
		text_counter.setText("00:00 h");

		new LoadTask(this, resume, courseFile, progress, progress_progress, text_counter, dialog).start();
	}

}
