/*
 * Holds the activity's shared state as public fields that the subclasses read and write directly:
 * settings with their defaults, accounts, sound slots, sensors, folders, views, texts and the
 * running track's statistics. The abstract methods are the hooks the subclasses implement;
 * sTracksDialog supplies the message and display ones. A few final helpers format with a fixed
 * locale and choose which altitude source backs the altitude, ascent and incline values. Nothing
 * here synchronises access: work posted through handler runs on the main thread, the same thread
 * that runs the UI hooks.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.cyratia.share.chart.LineChartView;

import core.ElevationStats;
import data.WayPoint;
import support.DeviceManager;
import support.MainMapView;
import support.StravaClient;
import support.TrackOverlay;
import trackfile.TrackReader;
import trackfile.TrackWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Locale;

// Base of the activity chain: the state shared by the recording, settings and layout halves.
public abstract class sTracksRoot extends com.cyratia.share.compat.Activity {

    /**
     * Static, so both flags are shared by every instance of the activity in the process and
     * outlive a recreated activity.
     */
    public static boolean developerMode = false;
    public static boolean selfUpdate = false;

    // infrastructure
    public Context context = this;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public int serviceBlockCount = 0;
    public BufferedWriter logWriter;
    public boolean animationDone = true;

    // version, locale
    public int versionCode;
    public int versionCodeOld;
    public float versionNumber;
    public boolean softwareUpdated = false;
    public long buildTime;
    public boolean openReleaseNotes = false;
    /**
     * Only a German default locale selects "Deutsch"; every other language, for example "fr",
     * falls back to "English".
     */
    public String systemLanguage = Locale.getDefault().getLanguage().equals("de") ? "Deutsch" : "English";
    public String language = systemLanguage;
    public String countryCode = Locale.getDefault().getCountry();
    public int unitSystem = 0;

    // servers and accounts
    public String[] serverHosts = {"tracker.example", "www.tracker.example", "backup.tracker.example"};
    public String[] developerHosts = {"dev.tracker.example", "test.tracker.example", "local.tracker.example"};
    public String[] xserverHosts = {"http://tracker.example", "http://data.tracker.example", "http://backup.tracker.example"};
    /**
     * Each chosen host starts as the first entry of its list.
     */
    public String serverHost = serverHosts[0];
    public String developerHost = developerHosts[0];
    public String xserverHost = xserverHosts[0];
    public String serverPath = "log";
    public DeviceManager deviceManager;
    public String userName = "";
    public String password = "";
    public StravaClient strava;
    public String stravaUser = "";
    public String stravaAccessToken = "";
    public String stravaRefreshToken = "";
    public long stravaExpiresAt = 0;
    public String pendingUpload = "";

    // settings and their defaults
    public float accuracyFilter, accuracyFilterDefault = 30f;
    public float ascentEps, ascentEpsDefault = 5f;
    public float pointMinDist, pointMinDistDefault = 10f;
    public long breakLimit, breakLimitDefault = 10000L;
    public float trackSimplifyEps, trackSimplifyEpsDefault = 2f;
    public int trackSimplifyBound, trackSimplifyBoundDefault = 1000;
    public float srtm3CalibrationDist, srtm3CalibrationDistDefault = 1000f;
    public long displayTimeout = 0;
    public int displayBrightness = 0;
    public boolean trackAutoStart = false;
    public boolean useBarometerAltitude = true, useSrtm3Altitude = true, liveTracking = true, showHelpButtons = true;
    public boolean homeLocRemind = true, permissionsRemind = true;
    public int dialogStyle, dialogStyleDefault = 2;
    public int menuStyle, menuStyleDefault = 0;
    public int lapAutoMode = 0, lapAutoTime = 60, lapAutoDist = 10;
    public String trackLabels1, trackLabels1Default = "Bike MTB Run Walk";
    public String trackLabels2, trackLabels2Default = "Training Tour Race";
    public String trackLabels3, trackLabels3Default = "Solo Group";
    public String extraUrl = "";
    public String mapTileSource, mapTileSourceDefault = "OSM Road";
    public boolean mapShowWaypoints = false, mapSrtm3Points = false, mapCalibrationPoints = false, mapExternalSd = false;
    public int mapTrackWidth, mapTrackWidthDefault = 8;
    public int mapPointWidth, mapPointWidthDefault = 6;
    /**
     * Colours are ARGB ints: 0xFFFF0000 is opaque red and 0xFF0000FF below is opaque blue.
     */
    public int mapTrackColor, mapTrackColorDefault = 0xFFFF0000;
    public int mapCourseWidth, mapCourseWidthDefault = 8;
    public int mapCourseColor, mapCourseColorDefault = 0xFF0000FF;
    public boolean srtmDownloadEnabled = false;

    // acoustic signals: slot i plays soundUris[i] ("silent", "tts", "ecg", "beep", "beep2")
    public String[] signalNames = {"heart beat", "gps fix", "moved", "gps lost", "lap", "timer start", "timer stop", "break",
        "ascent limit", "distance", "ascent", "heart rate limit", "sensor lost", "sensor found", "waypoint", "alert"};
    /**
     * soundNamesDefault and soundUrisDefault have 16 entries each, index-aligned with the 16
     * signalNames.
     */
    public String[] soundNamesDefault = {"ECG", "Beep", "Speech", "Beep", "Speech", "Speech", "Speech", "Silent",
        "Speech", "Speech", "Speech", "Double Beep", "Double Beep", "Beep", "Speech", "Double Beep"};
    public String[] soundUrisDefault = {"ecg", "beep", "tts", "beep", "tts", "tts", "tts", "silent",
        "tts", "tts", "tts", "beep2", "beep2", "beep", "tts", "beep2"};
    /**
     * Working copies are cloned so that changing a slot leaves the default arrays untouched and
     * they can be copied again.
     */
    public String[] soundNames = soundNamesDefault.clone();
    public String[] soundUris = soundUrisDefault.clone();
    public int acousticSignalsVolume, acousticSignalsVolumeDefault = 70;
    public int[] ascentLimitsDefault = {500, 1000, 1500};
    /**
     * Cloned for the same reason as the sound arrays: edits to the limits never reach
     * ascentLimitsDefault.
     */
    public int[] ascentLimits = ascentLimitsDefault.clone();
    public int ascentNotifyInterval, ascentNotifyIntervalDefault = 100;
    public int distanceNotifyInterval, distanceNotifyIntervalDefault = 5;

    // devices and body
    public boolean btHrateAutoConnect = true, btPowerAutoConnect = true, btCadenceAutoConnect = true, btTempAutoConnect = true, btFitnessAutoConnect = true;
    public String btHrateConnectName = "", btPowerConnectName = "", btCadenceConnectName = "", btTempConnectName = "", btFitnessConnectName = "";
    public String btHrateConnectAddress = "", btPowerConnectAddress = "", btCadenceConnectAddress = "", btTempConnectAddress = "", btFitnessConnectAddress = "";
    public String antHrateConnectName = "", antPowerConnectName = "", antCadenceConnectName = "", antTempConnectName = "";
    public long userBirthDate = 0;
    public float userBodyHeight = 180f, userBodyWeight = 70f;
    public int userHrateMax = 180, userHrateLimit = 160, hrvRecordingInterval = 120;
    public Sensor pressureSensor;
    public BluetoothAdapter bluetoothAdapter;

    // folders and files (set by initActivity)
    public File srtm3Folder, mapsFolder, externalMapsFolder, waypointFolder, courseFolder, trackFolder, externalSdFolder;
    public File logDir, resumeFile, crashReportFile, sentCrashReportFile;

    // waypoints and positions
    public WayPoint[] waypoints = new WayPoint[256];
    public int numWaypoints = 0;
    public Location homeLocation;
    public Location currentLocation, lastLocation, pauseLocation;
    public int fixCount = 0;
    public double[] fixPosition = new double[3];
    public double fixTime, fixAccuracy, fixUnset;

    // views
    public View mainLayout, buttonLayout, statusLayout, progressPanel, progressFrame, progressLabel, progressLayout;
    public ProgressBar progressBar;
    public int displayWidth;
    public float displayScale;
    public MainMapView mapView;
    public TrackOverlay trackOverlay;
    public LineChartView altitudeChart, speedChart, heartRateChart, powerChart;

    // texts (setLanguage)
    public String yesLabel, noLabel, okLabel, cancelLabel, dontAskAgainText, noGpsTitle, noGpsText, resumeTitle, loadTitle;
    public String movedTitle, autoStartText, continueQuestion, startQuestion, breakText, distanceLabel;

    // track state
    public boolean trackActive = false, timerRunning = false, loadingTrack = false, timerEnabled = true;
    public int indoorMode = 0;
    public float indoorSpeed = 0f;
    public boolean[] options = new boolean[4];
    public TrackReader courseTrack;
    public double courseDistance, courseAscent, remainingDistance, remainingAscent;
    public long courseDuration;
    public String trackName = "", fullTrackName = "", headerInfo = "";
    public TrackWriter trackWriter;
    public int calibrationCount = 0;
    public long trackBeginTime, trackEndTime, currentTime, lastUpdateTime, movingTime, breakTime, totalBreakTime;
    /**
     * Starting at construction time keeps the interaction timeout from counting from zero on the
     * first tick.
     */
    public long lastInteractionTime = System.currentTimeMillis();
    public int interactionTimeout = 0;
    public int trackPointCount = 0;
    public double trackDistance, currentDistance, currentSpeed, avgSpeed, maxSpeed;
    public int heartRate, cadence, maxHeartRate, minHeartRate, maxCadence;
    public float power, temperature = -100f, maxPower, minTemperature, maxTemperature;
    public double heartRateSum, cadenceSum, powerSum, avgHeartRate, avgCadence, avgPower;
    public ElevationStats elevationStats = new ElevationStats();
    public int altitudeSource = 0;
    /**
     * Indexed by altitudeSource (0 gps, 1 srtm3, 2 barometer); -9999.0 means no value and is
     * compared exactly in getAltitude.
     */
    public double[] altitudes = {-9999.0, -9999.0, -9999.0};
    public double startAltitude = -9999.0, maxIncline, minIncline;
    public int lapCount = 0;
    public long lapMovingTime, lapTime;
    public double lapDistance, lapAscent, lapHeartRateSum, lapCadenceSum, lapPowerSum;
    public int homePositionAsked = 0;

    /**
     * The hooks the subclasses must implement; the final helpers below are the only behaviour this
     * class supplies itself.
     */
    public abstract void initWindow();
    public abstract void vibrate();
    public abstract void onTick(long time);
    public abstract void loadGpsTrack(File file, File courseFile, boolean resume);
    public abstract void updateButtons();
    public abstract void updateDisplay();
    public abstract void updateLapInfo();
    public abstract void setTrackMode(int mode);
    public abstract void showToast(String text);
    public abstract void showNotification(String title, String text, long time);
    public abstract void onDisplayTimeout(String reason);
    public abstract void setLanguage(String language);
    public abstract void resetSettings(int mode);

    /**
     * For example, format("%.2f", 2.5) gives "2.50" even on a German device, where the default
     * locale would give "2,50".
     */
    public final String format(String format, Object... args) {
        // Locale.US keeps the decimal point in values sent to the service and written to files.
        return String.format(Locale.US, format, args);
    }

    // Altitude of the chosen source (0 gps, 1 srtm3, 2 barometer), gps while the chosen one has
    // no value yet (no SRTM3 tile); -9999 when unknown.
    public final double getAltitude() {
        // Example: source 1 with altitudes {412.0, -9999.0, 405.3} returns 412.0 from gps. If gps
        // is also -9999.0, that value is returned unchanged.
        return altitudes[altitudeSource] != -9999.0 ? altitudes[altitudeSource] : altitudes[0];
    }

    public final double getAscent() {
        // The chosen source's ascent counts only when elevationStats.anchored is true for it; with
        // altitudeSource 2 and anchored[2] false, ascent[0] is returned.
        return elevationStats.ascent[elevationStats.anchored[altitudeSource] ? altitudeSource : 0];
    }

    public final double getIncline() {
        // Uses the same anchored rule as getAscent, so the incline and the ascent always come from
        // the same index.
        return elevationStats.incline[elevationStats.anchored[altitudeSource] ? altitudeSource : 0];
    }
}
