/*
 * Runs the recording as a foreground service that lives apart from the activity. Commands arrive
 * through onStartCommand and change the shared flags trackActive, timerRunning, indoorMode and
 * gpsEnabled. GPS fixes (onLocationChanged) and the one-second tick (run) both end in sendUpdate,
 * which broadcasts the point and appends it to the resume file through record. connect is guarded
 * so the tick starts once; begin opens the writer that record needs, and finish or shutdown close
 * it. The tick, the location callbacks and the commands all run on the main looper.
 */
package com.cyratia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.cyratia.stracks.sTracksActivity;

import compat.NotificationCompatFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import sensor.SensorConnection;
import tracker.ServiceHolder;

/**
 * The app's recording service, driven by the activity's commands (extras cmd, param1, param2):
 * connect, begin name, start [indoor speed m/s], stop, lap, finish, gps enable, sound uri volume,
 * update_config "key=value;...", crash. It takes the GPS fixes, counts the distance while the timer
 * runs and hands every fix to the activity as "STRACKS_UPDATE_TRACKPOINT" (extras time, distance,
 * speed and, with a position, longitude, latitude, altitude, accuracy). Without a new fix for a
 * second it sends the same as a tick; indoor it sends a tick every second with the distance of the
 * fixed speed, or without one (speed sensor mode) of the speed sensor's last report. News goes out
 * as "STRACKS_UPDATE_DEVICE_MESSAGE" (extra message).
 *
 * While a track is active every command and every update is appended to gps/current_track.gps:
 * "B time name", "S time [speed]", "E time" (stop), "L time" (lap), "P time lon lat alt acc speed
 * dist", "T time speed dist". Finish deletes it; if the app dies first, the file is what the next
 * start replays (core.LoadTask) and what a restarted service resumes from.
 */
public class DataService extends Service implements LocationListener, Runnable, TextToSpeech.OnInitListener {

	/**
	 * Used by both startForeground and notify, so every update replaces the text of the one
	 * foreground notification.
	 */
	public static final int NOTIFICATION_ID = 9663;

	public File gpsDir;
	public File resumeFile;
	public File logFile;
	/**
	 * Open only while a track is active (after begin or a resume); record writes nothing while it
	 * is null.
	 */
	public Writer resumeWriter;
	public Handler handler;
	public LocationManager locationManager;
	public NotificationManager notificationManager;
	public Notification.Builder notificationBuilder;
	/**
	 * Created by connect and null before, which is why ant_connect calls connect first.
	 */
	public ServiceHolder antHolder;
	/**
	 * Guards connect so the tick is scheduled once; shutdown resets it.
	 */
	public boolean connected = false;
	public boolean gpsEnabled = true;
	/**
	 * Whether updates are registered, so repeated requestGps or stopGps calls do nothing.
	 */
	public boolean gpsRequested = false;
	public boolean trackActive = false;
	public boolean timerRunning = false;
	/**
	 * Non-zero after an indoor start; run then counts distance from speed instead of from fixes.
	 */
	public int indoorMode = 0;
	// m/s
	public float indoorSpeed = 0.0f;
	// m/s, the speed sensor's last report ("spd <km/h>" of the ANT+ holder)
	public float sensorSpeed = 0.0f;
	public String trackName = "";
	/**
	 * The current fix: null before the first one and after ten seconds without one.
	 */
	public Location lastFix;
	// the last position counted into the distance; it stays through an outage
	public Location lastPosition;
	public long lastFixTime;
	/**
	 * lastUpdateTime lets the tick skip a second that a fix already covered; lastTickTime is the
	 * base of the indoor distance step.
	 */
	public long lastUpdateTime;
	public long lastTickTime;
	// metres since begin, counted while the timer runs
	public double distance;
	/**
	 * m/s.
	 */
	public float speed;
	/**
	 * 0 turns each filter off; update_config sets them.
	 */
	public float accuracyFilter = 0.0f;
	public float pointMinDist = 0.0f;
	/**
	 * Accumulates across update_config commands; each key keeps its last value.
	 */
	public final HashMap<String, String> config = new HashMap<String, String>();
	public TextToSpeech tts;
	public boolean ttsReady = false;
	/**
	 * Text asked for before the speech engine was ready. Only the latest is kept, and onInit
	 * speaks it.
	 */
	public String ttsPending;
	/**
	 * Default sound volume, 0 to 100, used when a sound command gives none.
	 */
	public int volume = 70;
	public ToneGenerator tone;
	/**
	 * The volume the current ToneGenerator was made with; a different level rebuilds it.
	 */
	public int toneLevel;
	/**
	 * Last GPS request error text, so a failure that repeats every second is logged once.
	 */
	public String gpsError = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// A main-looper handler puts the tick on the same thread as the location callbacks and the
		// commands.
		handler = new Handler(Looper.getMainLooper());
		gpsDir = new File(getFilesDir(), "gps");
		gpsDir.mkdirs();
		resumeFile = new File(gpsDir, "current_track.gps");
		File logDir = new File(getFilesDir(), "log");
		logDir.mkdirs();
		logFile = new File(logDir, "service_log.txt");
		// A blank line separates service starts in the log.
		log("");
		// A resume file that exists at creation means the previous run ended without finish.
		log(resumeFile.exists() ? "onCreate (RESTART)" : "onCreate");

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a notification channel must exist before anything is posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(NotificationCompatFactory.createChannel());
			notificationBuilder = NotificationCompatFactory.createBuilder(this);
		}
		else {
			notificationBuilder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, sTracksActivity.class);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setContentTitle("sTracks");
		// FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notificationBuilder.setContentText("");
		try {
			// Started with startForegroundService from API 26 on, so this must come at once.
			startForeground(NOTIFICATION_ID, notificationBuilder.build());
		}
		catch (RuntimeException e) {
			// The failure is only logged, so the service still starts.
			log("startForeground: " + e.toString());
		}

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Restores the interrupted track before any command arrives.
		if (resumeFile.exists()) resumeTrack();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart by the system (START_STICKY) brings no intent: it connects again.
		String cmd = intent == null ? "connect" : intent.getStringExtra("cmd");
		String param1 = intent == null ? null : intent.getStringExtra("param1");
		String param2 = intent == null ? null : intent.getStringExtra("param2");
		// An intent without cmd reaches the default case and is only logged.
		if (cmd == null) cmd = "";
		// A config string is logged as "..." rather than in full.
		log("cmd: " + cmd + (param1 == null ? "" : " " + (cmd.equals("update_config") ? "..." : param1)) + (param2 == null ? "" : " " + param2));
		long now = System.currentTimeMillis();

		switch (cmd) {
			case "connect":
				connect();
				break;

			case "begin":
				// begin connects as well, so a begin without an earlier connect still gets GPS and
				// the tick.
				connect();
				// A writer left from an earlier track is closed before the file is truncated.
				closeResumeFile();
				trackName = param1 == null ? "" : param1;
				trackActive = true;
				// A new track starts paused at zero distance.
				timerRunning = false;
				distance = 0.0;
				try {
					// FileWriter without append truncates, so each begin starts a fresh resume
					// file. If opening fails, record writes nothing for this track.
					resumeWriter = new FileWriter(resumeFile);
				}
				catch (IOException e) {
					log("resume file: " + e.toString());
				}
				// Must follow trackActive = true and the writer, or record would drop the line.
				record("B " + now + " " + trackName);
				showNotification(trackName);
				break;

			case "start":
				timerRunning = true;
				// The first indoor tick counts its distance from here.
				lastTickTime = now;
				if ("indoor".equals(param1)) {
					indoorMode = 1;
					try {
						// A missing or bad speed gives 0, and run then uses the speed sensor's
						// value instead.
						indoorSpeed = Float.parseFloat(param2);
					}
					catch (RuntimeException e) {
						indoorSpeed = 0.0f;
					}
					// Indoors the GPS is off until "gps enable".
					gpsEnabled = false;
					stopGps();
					// Two decimals, e.g. "S <time> 2.50" for 2.5 m/s; resumeTrack reads a third
					// field as indoor mode.
					record(String.format(Locale.US, "S %d %.2f", now, indoorSpeed));
				}
				else {
					record("S " + now);
				}
				showNotification(trackName + "  running");
				break;

			case "stop":
				timerRunning = false;
				// stop only pauses: trackActive stays true, so updates are still recorded as P or
				// T lines, but the distance stops growing.
				record("E " + now);
				showNotification(trackName + "  stopped");
				break;

			case "lap":
				record("L " + now);
				break;

			case "finish":
				trackActive = false;
				timerRunning = false;
				indoorMode = 0;
				// Closed before the delete; with trackActive false, record writes nothing more.
				closeResumeFile();
				// Without the file, a later restart does not resume.
				resumeFile.delete();
				trackName = "";
				showNotification("");
				break;

			case "gps":
				// Only "enable" is handled, and it ends indoor mode, so distance comes from fixes
				// again.
				if ("enable".equals(param1)) {
					gpsEnabled = true;
					indoorMode = 0;
					requestGps();
				}
				break;

			case "sound":
				playSound(param1, param2);
				break;

			case "update_config":
				updateConfig(param1);
				break;

			case "ant_connect":
				// "ant_connect type name" of menu -> ANT +: the chosen sensor replaces the one of its type
				connect();
				// param1 must be the sensor type as an integer and param2 its name.
				antHolder.connect(Integer.parseInt(param1), param2);
				break;

			case "crash":
				// Stops as a crash would: the resume file stays for the next start.
				log("crash");
				// shutdown closes the writer but leaves current_track.gps, so the next onCreate
				// resumes from it.
				shutdown();
				stopSelf();
				break;

			default:
				log("unknown command: " + cmd);
				break;
		}
		// START_STICKY: if the service is killed, the system recreates it and calls this with a
		// null intent.
		return START_STICKY;
	}

	public final void connect() {
		// Runs once per connection; each call posts a tick, so a second call would start a second
		// tick.
		if (connected) return;
		connected = true;
		requestGps();
		// The holder exists before its saved sensors connect and before any ant_connect.
		antHolder = new ServiceHolder(this);
		try {
			// Saved BLE and ANT+ sensors; their news comes as device messages.
			SensorConnection.connectSaved(this);
			antHolder.connectSaved();
		}
		catch (RuntimeException e) {
			// A sensor failure is only logged, and GPS and the tick still run.
			log("sensors: " + e.toString());
		}
		// The first tick measures its indoor step from connect time.
		lastTickTime = System.currentTimeMillis();
		handler.postDelayed(this, 1000L);
	}

	public final void requestGps() {
		// Skipped when GPS is disabled, already registered, or there is no manager.
		if (!gpsEnabled || gpsRequested || locationManager == null) return;
		try {
			// 1 s interval and 0 m minimum, with callbacks on the main looper like the tick;
			// jitter is filtered in onLocationChanged instead.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0f, this, Looper.getMainLooper());
			gpsRequested = true;
			log("gps: requested");
		}
		catch (RuntimeException e) {
			// No permission (yet) or no GPS provider; the tick tries again.
			if (!gpsError.equals(e.toString())) log("gps: " + e.toString());
			gpsError = e.toString();
		}
	}

	public final void stopGps() {
		if (!gpsRequested) return;
		locationManager.removeUpdates(this);
		gpsRequested = false;
		log("gps: removed");
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes are ignored while GPS is disabled, as it is indoors.
		if (!gpsEnabled) return;
		// Fixes worse than the accuracy filter (update_config accuracy_filter) are dropped.
		if (accuracyFilter > 0.0f && location.getAccuracy() > accuracyFilter) {
			// With a filter of 20, a fix of 35 m accuracy is dropped and counts nowhere, not even
			// as lastFix.
			log(String.format(Locale.US, "fix dropped: accuracy %.0f", location.getAccuracy()));
			return;
		}
		long now = System.currentTimeMillis();
		// step (to the previous fix) feeds only the speed estimate; move (to the last counted
		// position) feeds the distance.
		float step = lastFix == null ? 0.0f : lastFix.distanceTo(location);
		// A move shorter than point_mindist or the fix's accuracy is GPS jitter, not movement.
		float move = lastPosition == null ? 0.0f : lastPosition.distanceTo(location);
		if (lastPosition == null || move >= Math.max(pointMinDist, location.getAccuracy())) {
			// With point_mindist 5 and accuracy 8, a 6 m move is ignored and the next fix is
			// measured from the same lastPosition, so small steps add up until they reach 8 m.
			// While paused the position still advances but nothing is added. The first fix only
			// sets the position.
			if (timerRunning && lastPosition != null) distance += move;
			lastPosition = location;
		}
		if (location.hasSpeed()) speed = location.getSpeed();
		else if (lastFix != null && now > lastFixTime) speed = step * 1000.0f / (now - lastFixTime);
		else speed = 0.0f;
		lastFix = location;
		lastFixTime = now;
		// Every accepted fix is sent at once; the tick fills the gaps.
		sendUpdate(now);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Provider changes reach the activity as device messages.
		sendMessage("GPS enabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		sendMessage("GPS disabled");
	}

	// The one-second tick.
	@Override
	public final void run() {
		long now = System.currentTimeMillis();
		// Retries a failed or missing GPS registration every second.
		if (gpsEnabled && !gpsRequested) requestGps();
		if (indoorMode != 0) {
			// A fixed indoor speed wins, and 0 means the sensor's speed is used. 2.5 m/s over a
			// 1000 ms tick adds 2.5 m.
			float indoor = indoorSpeed != 0.0f ? indoorSpeed : sensorSpeed;
			if (timerRunning) distance += indoor * (now - lastTickTime) / 1000.0;
			// The speed is reported as 0 while paused, even with a sensor value.
			speed = timerRunning ? indoor : 0.0f;
			// Indoors every tick sends, since no fixes arrive.
			sendUpdate(now);
		}
		else {
			if (lastFix != null && now - lastFixTime > 10000L) {
				// Ten seconds without a fix: no current position and speed; lastPosition stays.
				lastFix = null;
				speed = 0.0f;
			}
			// Sends only if nothing went out in the last second, so a steady stream of fixes is
			// not doubled.
			if (now - lastUpdateTime >= 1000L) sendUpdate(now);
		}
		// Kept current in both modes, so an indoor step always spans one tick.
		lastTickTime = now;
		// Re-posts itself; shutdown removes it.
		handler.postDelayed(this, 1000L);
	}

	public final void sendUpdate(long time) {
		Location location = lastFix;
		if (indoorMode != 0) {
			// Indoors the track stays where the last fix was.
			location = new Location("gps");
			// Without any earlier fix the indoor point stays at Location's default 0,0.
			if (lastFix != null) {
				location.setLongitude(lastFix.getLongitude());
				location.setLatitude(lastFix.getLatitude());
				location.setAltitude(lastFix.getAltitude());
			}
			location.setAccuracy(0.0f);
		}
		Intent intent = new Intent("STRACKS_UPDATE_TRACKPOINT");
		// The broadcast is limited to this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra("time", time);
		intent.putExtra("distance", distance);
		intent.putExtra("speed", speed);
		// With a position a P line is written, otherwise a T line with only speed and distance;
		// resumeTrack takes the distance from either.
		if (location != null) {
			intent.putExtra("longitude", location.getLongitude());
			intent.putExtra("latitude", location.getLatitude());
			intent.putExtra("altitude", location.getAltitude());
			intent.putExtra("accuracy", location.getAccuracy());
			// e.g. "P <time> 8.5000000 47.2500000 450.0 5.0 3.20 1234.5": field 2 is the
			// longitude, field 3 the latitude and field 7 the distance, as resumeTrack reads them.
			record(String.format(Locale.US, "P %d %.7f %.7f %.1f %.1f %.2f %.1f", time, location.getLongitude(), location.getLatitude(),
				location.getAltitude(), location.getAccuracy(), speed, distance));
		}
		else {
			record(String.format(Locale.US, "T %d %.2f %.1f", time, speed, distance));
		}
		// Set before the broadcast, so the tick treats this second as covered.
		lastUpdateTime = time;
		sendBroadcast(intent);
	}

	public final void sendMessage(String message) {
		log("message: " + message);
		Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
		intent.setPackage(getPackageName());
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	// Appends one record to the resume file while a track is active.
	public final void record(String line) {
		// Nothing is written before begin, after finish, or when the writer failed to open.
		if (!trackActive || resumeWriter == null) return;
		try {
			resumeWriter.write(line);
			resumeWriter.write('\n');
			// Flushed after every line, so the file holds each update as soon as it is sent.
			resumeWriter.flush();
		}
		catch (IOException e) {
			log("resume file: " + e.toString());
		}
	}

	public final void closeResumeFile() {
		if (resumeWriter == null) return;
		try {
			resumeWriter.close();
		}
		catch (IOException e) {
			log("resume file: " + e.toString());
		}
		// Null afterwards, so a second close does nothing and record stops writing.
		resumeWriter = null;
	}

	// After a restart: the state of the interrupted track comes from its resume file, which then
	// grows on.
	public final void resumeTrack() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(resumeFile));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(" ");
				// Lines with fewer than two fields are skipped.
				if (fields.length < 2) continue;
				switch (fields[0]) {
					case "B":
						trackActive = true;
						// A limit of 3 keeps spaces in the name: "B <time> Morning ride" gives
						// "Morning ride".
						String[] begin = line.split(" ", 3);
						trackName = begin.length > 2 ? begin[2] : "";
						break;
					case "S":
						timerRunning = true;
						// A third field marks an indoor start; GPS stays off, as it did after the
						// original start.
						if (fields.length > 2) {
							indoorMode = 1;
							indoorSpeed = Float.parseFloat(fields[2]);
							gpsEnabled = false;
						}
						break;
					case "E":
						timerRunning = false;
						break;
					case "P":
						// The last P or T line wins, since each carries the running total.
						distance = Double.parseDouble(fields[7]);
						// Only the counted position is restored, not a current fix, so the first
						// new fix measures its move from here and the speed starts fresh.
						lastPosition = new Location("gps");
						lastPosition.setLongitude(Double.parseDouble(fields[2]));
						lastPosition.setLatitude(Double.parseDouble(fields[3]));
						break;
					case "T":
						distance = Double.parseDouble(fields[3]);
						break;
					default:
						break;
				}
			}
			// Append mode: the interrupted track's lines stay and new ones follow.
			resumeWriter = new FileWriter(resumeFile, true);
			log("resume: " + trackName + (timerRunning ? " running" : " stopped") + String.format(Locale.US, " %.1f m", distance));
			showNotification(trackName);
		}
		catch (IOException | RuntimeException e) {
			log("resume: " + e.toString());
		}
		finally {
			// The reader is closed in every case.
			if (reader != null) try { reader.close(); } catch (IOException e) { }
		}
	}

	// "key=value;key=value..." of the activity's writeConfig.
	public final void updateConfig(String text) {
		if (text == null) return;
		// Items without "=" or with an empty key are skipped; "a=b=c" stores key a with value
		// "b=c".
		for (String item : text.split(";")) {
			int i = item.indexOf('=');
			if (i > 0) config.put(item.substring(0, i), item.substring(i + 1));
		}
		// A bad number ends the parsing: a bad accuracy_filter leaves point_mindist and the volume
		// unchanged as well.
		try {
			// Values are read from the whole map, so keys from earlier commands still apply.
			if (config.containsKey("accuracy_filter")) accuracyFilter = Float.parseFloat(config.get("accuracy_filter"));
			if (config.containsKey("point_mindist")) pointMinDist = Float.parseFloat(config.get("point_mindist"));
			if (config.containsKey("acoustic_signals_volume")) volume = Integer.parseInt(config.get("acoustic_signals_volume"));
		}
		catch (NumberFormatException e) {
			log("update_config: " + e.toString());
		}
		log("config: " + config.size() + " values, accuracy_filter = " + accuracyFilter);
	}

	// uri: "tts:words:of:the:text", "ecg", "beep", "beep2" or a sound uri; volume 0..100.
	public final void playSound(String uri, String volumeText) {
		// An empty uri or "silent" plays nothing.
		if (uri == null || uri.equals("") || uri.equals("silent")) return;
		// Without a volume the default is used; "150" is capped to 100, and "0" or less plays
		// nothing.
		int level = volume;
		try {
			if (volumeText != null) level = Integer.parseInt(volumeText);
		}
		catch (NumberFormatException e) {
			log("sound: " + e.toString());
		}
		if (level <= 0) return;
		if (level > 100) level = 100;
		try {
			if (uri.startsWith("tts:")) {
				// "tts:turn:left" is spoken as "turn left".
				String text = uri.substring(4).replace(':', ' ');
				// The engine is made on first use. Until onInit reports success the text waits in
				// ttsPending, and a newer text replaces it.
				if (tts == null) tts = new TextToSpeech(this, this);
				if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "stracks");
				else ttsPending = text;
			}
			else if (uri.equals("ecg") || uri.equals("beep") || uri.equals("beep2")) {
				// The generator is kept and rebuilt only when the level changes, releasing the old
				// one.
				if (tone == null || toneLevel != level) {
					if (tone != null) tone.release();
					tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, level);
					toneLevel = level;
				}
				int type = uri.equals("ecg") ? ToneGenerator.TONE_SUP_PIP : uri.equals("beep") ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2;
				// Plays a 200 ms tone.
				tone.startTone(type, 200);
			}
			else {
				// Anything else is parsed as a ringtone URI; an unknown one gives null and nothing
				// plays.
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
				if (ringtone == null) return;
				// A per-ringtone volume exists from API 28; earlier versions play at the stream's
				// volume.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setVolume(level / 100.0f);
				ringtone.play();
			}
		}
		catch (RuntimeException e) {
			log("sound " + uri + ": " + e.toString());
		}
	}

	@Override
	public void onInit(int status) {
		// A failed engine leaves ttsReady false, and the pending text is dropped.
		ttsReady = status == TextToSpeech.SUCCESS;
		if (ttsReady && ttsPending != null) tts.speak(ttsPending, TextToSpeech.QUEUE_ADD, null, "stracks");
		ttsPending = null;
	}

	public final void showNotification(String text) {
		// Same id as startForeground, so this replaces that notification's text.
		notificationBuilder.setContentText(text);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	public final void shutdown() {
		// The pending tick is removed first, so no tick runs against closed resources.
		handler.removeCallbacks(this);
		if (gpsRequested) stopGps();
		closeResumeFile();
		// Sensors exist only after connect.
		if (connected) {
			SensorConnection.closeAll();
			antHolder.close();
		}
		connected = false;
		if (tts != null) tts.shutdown();
		// Set to null so a later sound command makes a new engine or generator.
		tts = null;
		if (tone != null) tone.release();
		tone = null;
		// true also removes the notification.
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		log("onDestroy");
		shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started, never bound: commands come only through intents.
		return null;
	}

	public final void log(String message) {
		Log.v("DataService", message.equals("") ? " " : message);
		try {
			// Opened and closed for each line; write errors go only to logcat.
			FileWriter writer = new FileWriter(logFile, true);
			// SimpleDateFormat without a locale uses the device default.
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  " + message + "\n");
			writer.close();
		}
		catch (IOException e) {
			Log.v("DataService", e.toString());
		}
	}
}
