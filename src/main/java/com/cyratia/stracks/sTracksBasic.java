/*
 * Base activity layer that holds configuration persistence, logging, service messaging, activity
 * launching, unit conversion and time formatting for the app's activities. All of its state lives
 * in fields inherited from sTracksRoot, so each method reads or changes that shared state instead
 * of passing values around. readConfig loads every setting from the private preferences file. When
 * the stored version code differs from the running one, it hands over to resetConfig, which ends
 * in writeConfig. writeConfig(true) also packs the service-relevant settings into one
 * semicolon-separated string and sends it to DataService through sendServiceCommand. logMessage is
 * the common sink that every other method reports through, writing to logcat and, when open, to
 * the log file.
 */
package com.cyratia.stracks;

import app.dialog.DispatchRunnable;
import app.dialog.ThemedDialogFragment;
import data.WayPoint;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.service.DataService;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity1;
import com.cyratia.share.activity.IntentHandler;

import compat.NotificationCompatFactory;

import app.util.TextUtils;
import core.TrackAnimation;
import core.AnimationEndListener;
import core.WayPointFileFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Declares no fields of its own; every host, folder, view, location, setting and default array
 * used below is inherited, so subclasses and this class share one copy of that state.
 */
public abstract class sTracksBasic extends sTracksRoot{

    // Stores "first|second|key" in the file, replacing any line with the same key (third field)
    public static void writeEntry(File file, String first, String second, String key) {
        // Entries are keyed by the third field, so while reading, a later line with the same key
        // replaces an earlier one and the rewritten file keeps one line per key.
        HashMap<String, String> entries = new HashMap<>();
        // Lines with fewer than three fields are dropped.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The pipe is escaped because split takes a regex. Trailing empty strings are
                // dropped, so a line such as "a|b|" gives two fields and is skipped by the length
                // check.
                String[] fields = line.split("\\|");
                if (fields.length > 2) entries.put(fields[2], line);
            }
        }
        catch (IOException e) {}
        // Added after reading, so it replaces any stored line with the same key. A first or second
        // value containing '|' would shift the fields when the line is read back.
        entries.put(key, first + "|" + second + "|" + key);
        try {
            // FileWriter without append truncates the file. Lines are then written in HashMap
            // iteration order, so the original order of lines is not preserved.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for (String line : entries.values()) {
                writer.write(line);
                writer.newLine();
            }
            // Closing flushes the buffered lines; until then nothing written above is guaranteed
            // to be on disk.
            writer.close();
        }
        catch (IOException e) {}
    }

    @Override
    public void initWindow() {
        getWindow();
    }

    @Override
    public final void vibrate() {        
        // Both branches request the same 50 ms pulse; only the call form differs by API level.
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        // From API 26 the vibrate call takes a one-shot effect object, built here by
        // NotificationCompatFactory; older releases use the millisecond overload below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {        vibrator.vibrate(NotificationCompatFactory.createOneShot(50));
        }
        else {
            vibrator.vibrate(50);
              
        }    
    
    
    }



    /**
     * Scales by densityDpi/160 (160 dpi is the baseline where 1 dp equals 1 px) and adds 0.5
     * before the int cast to round. Example: 10 dp at 480 dpi gives 10 * 3 + 0.5 = 30.5, so 30 px.
     * Because the cast truncates toward zero, negative inputs do not round symmetrically.
     */
    public final int dpToPx(float dp) {
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        return (int)((dp * (densityDpi / 160f)) + 0.5);
    }

    /**
     * Inverse of dpToPx with the same rounding. Example: 31 px at 480 dpi gives 31 / 3 + 0.5 ≈
     * 10.83, so 10 dp.
     */
    public final int pxToDp(float px) {
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        return (int)((px / (densityDpi / 160f)) + 0.5);
    }


    /**
     * Scans the services reported by ActivityManager and returns true only when one has exactly
     * the DataService class name.
     */
    public final boolean isDataServiceRunning() {
        logMessage("");
        logMessage("checkDataService");            
        String service_name = DataService.class.getName();
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. From API 26 the platform returns only the
        // caller's own services, which still covers DataService.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        logMessage("services: " + services.size());

        boolean service_running = false;
        for (ActivityManager.RunningServiceInfo service : services) 
        {
            String name = service.service.getClassName();
            // This prefix match only adds log lines and has no effect on the result.
            if (name.startsWith("com.dsi.ant")) logMessage(name);
            if (service_name.equals(name)) 
            { 
                service_running = true;
                // Stops at the first match; later entries are not examined.
                break;
            }
        }
        logMessage("service_running = " + service_running);
        return service_running;
    }




    /**
     * Returns false without doing anything when the intent carries no data URI. True only means a
     * worker was started, not that the URI was handled successfully.
     */
    public final boolean handleIntent(Intent intent) {
        logMessage("hendleActivityIntent");            

        Uri data_uri = intent.getData();
        String action = intent.getAction();
        if (data_uri == null) {
            logMessage("data_uri = null");
            logMessage("");
            return false;
        }
        // The cast requires the runtime object to be an sTracksInit; any other subclass would
        // throw ClassCastException here.
        new IntentHandler((sTracksInit) this, data_uri, action, 3).startWorker();

        return true;
    }

    public final void logMessage(String message) {
        // Null and empty messages become a single space, so logcat never receives empty text and
        // the file still gets a visible line. As a result, the length check below always passes.
        if (message == null || message.equals("")) message = " ";
        Log.v("sTracks", message); 

        // Logcat output always happens; the file copy happens only while logWriter is open.
        if (logWriter == null) return;
        try {
            if (message.length() > 0) logWriter.write(message);	    
            logWriter.newLine();
            // Flushing after every line keeps the file current if the process dies; write errors
            // are swallowed so logging never throws to callers.
            logWriter.flush();
        }
        catch (IOException e) {}
    }

    /**
     * Uses the inherited format helper, then passes the result through logMessage, so the same
     * null and empty rules apply.
     */
    public final void logFormatted(String format, Object ... objects) {
        String text = format(format, objects);
        logMessage(text);
    }

    /**
     * The name must be non-null in both branches; a null file logs as "name: null".
     */
    public final void logFilePath(File file, String name) {
        if (file == null) logMessage(name.concat(": null"));
        else logMessage(TextUtils.newBuilderWith(name, ": ").append(file.getPath()).toString()); 
    }

    /**
     * Any app that handles ACTION_VIEW for the parsed URI may open it. If none exists,
     * startActivity throws ActivityNotFoundException, which this method does not catch.
     */
    public final void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns the parsed value, or the given default after showing a toast. Float.parseFloat trims
     * surrounding whitespace and also accepts forms such as "NaN" or "1e3", so these pass without
     * a toast.
     */
    public final float parseFloatOr(CharSequence seq, float value) {
        String text = seq.toString();
        try { 
            value = Float.parseFloat(text); 
        } catch(NumberFormatException e) { 
            showToast("INVALID VALUE   '" + text + "'"); 
        }
        return value;
    }

    /**
     * Integer.parseInt does not trim, so an input of " 5" fails. It shows the toast and returns
     * the default, unlike the float variant, which accepts the same text.
     */
    public final int parseIntOr(CharSequence seq, int value) {
        String text = seq.toString();
        try { 
            value = Integer.parseInt(text); 
        } catch(NumberFormatException e) { 
            showToast("INVALID VALUE   '" + text + "'"); 
        }
        return value;
    }
        
    /**
     * Gathers the map settings, credentials and positions into a Bundle and opens the waypoint map
     * for a result.
     */
    public final void startWayPointMap(String name, boolean new_waypoint) {        
        // Prefers the live fix and falls back to lastLocation. Both may be null, in which case no
        // position extras are added.
        Location location = currentLocation != null ? currentLocation : lastLocation;
        // The waypoint named "Home" opens one zoom level closer (16) than any other name (15).
        int zoom_level = name.equals("Home") ? 16 : 15;
        String srtm3_path = srtm3Folder.getPath();
        String maps_path = mapsFolder.getPath();
        // The external maps folder is used only when the setting is on and that folder exists;
        // otherwise the internal maps path stays.
        if (mapExternalSd && externalMapsFolder != null) maps_path = externalMapsFolder.getPath();
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("waypoint_developer_mode", developerMode);
        bundle.putString("waypoint_language", language);
        // The elevation data URL follows xserverHost, which readConfig limits to one of the known
        // host entries.
        bundle.putString("waypoint_srtm3_url", xserverHost + "/local/data/SRTM3/all");
        bundle.putString("waypoint_srtm3_path", srtm3_path);
        bundle.putString("waypoint_maps_path", maps_path);
        bundle.putString("waypoint_name", name);
        bundle.putString("waypoint_user", userName);
        bundle.putString("waypoint_password", password);
        bundle.putBoolean("waypoint_new", new_waypoint);
        bundle.putInt("waypoint_zoom", zoom_level);

        bundle.putString("waypoint_xserver_host", xserverHost);

        // Position keys are present only when a location is known, so the receiving activity must
        // handle their absence.
        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            double altitude = location.getAltitude();

            bundle.putDouble("waypoint_latitude", latitude);
            bundle.putDouble("waypoint_longitude", longitude);
            bundle.putDouble("waypoint_altitude", altitude);
        }

        // Home coordinates are added only after readWaypoints has found a waypoint named "Home"
        // and set homeLocation.
        if (homeLocation != null) {
            double longitude = homeLocation.getLongitude();
            double latitude = homeLocation.getLatitude();
            double altitude = homeLocation.getAltitude();

            bundle.putDouble("waypoint_home_latitude", latitude);
            bundle.putDouble("waypoint_home_longitude", longitude);
            bundle.putDouble("waypoint_home_altitude", altitude);
        }

        // Старт активити с параметрами из bundle
        Intent intent = new Intent(this, WayPointMapActivity.class);
        intent.putExtras(bundle);
        // The result comes back to this activity under request code 9003.
        startActivityForResult(intent, 9003);
    }

    /**
     * The index selects both the sound uri and the signal name; the load loops fill 16 slots, and
     * an index outside the arrays throws.
     */
    public final void playSound(int index) {
        String sound = soundUris[index];
        // A uri of "tts" becomes a speech request from the signal name, with spaces turned into
        // colons. A name such as "Lap Time" is sent as "tts:Lap:Time"; any other uri is passed
        // through unchanged.
        String signal = sound.equals("tts") ? "tts:" + signalNames[index].replace(" ", ":") : sound;
        playAcousticSignal(signal, acousticSignalsVolume);
    }
    
    public final void playAcousticSignal(String sound, int volume) {
        // The gate reads the stored acousticSignalsVolume; the volume argument is only forwarded
        // in the command.
        if (acousticSignalsVolume <= 0) return;
        
        // "silent" and the empty string both mean no sound, so nothing is sent to the service.
        if (sound.equals("silent") || sound.equals(""))
        {
            
        }
        else
        {
            // The volume travels as a decimal string in param2, since sendServiceCommand only
            // carries strings.
            sendServiceCommand("sound", sound, "" + volume);
        }
    }
        
    /**
     * Loads every setting from the private preferences file into the inherited fields and logs
     * each one, masking secrets. After all values are loaded, it may hand over to resetConfig.
     */
    public final void readConfig() {
        logMessage("");
        logMessage("read_config");            

        // Same file name as writeConfig, so every key read here must match the key written there.
        SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);

        // The release-notes flag is one-shot: it is read here and immediately stored as false.
        openReleaseNotes = prefs.getBoolean("release_notes", false);
        logMessage("open_release_notes = " + openReleaseNotes);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("release_notes", false);
        // commit writes synchronously, so the flag is cleared on disk before the rest of the
        // method runs.
        editor.commit();

        // Each host defaults to the first entry of its list when nothing is stored.
        serverHost = prefs.getString("server_host", serverHosts[0]);
        TextUtils.appendAndLog(new StringBuilder("server_host = "), serverHost, this);
        developerHost = prefs.getString("developer_host", developerHosts[0]);
        TextUtils.appendAndLog(new StringBuilder("developer_host = "), developerHost, this);
        // The device manager gets the developer host in developer mode and the normal server host
        // otherwise.
        if (deviceManager != null) { if (developerMode) { deviceManager.setServer(developerHost); } else { deviceManager.setServer(serverHost); }}
        xserverHost = prefs.getString("xserver_host", xserverHosts[0]);

        int xserver = 0;    
        // Maps the stored host back to one of the first three entries; an unknown value keeps
        // index 0. For example, a stored host equal to xserverHosts[2] keeps index 2, while any
        // other text falls back to xserverHosts[0]. The list needs at least three entries.
        for(int i = 0; i < 3; i++) if (xserverHosts[i].equals(xserverHost)) xserver = i;   
        xserverHost = xserverHosts[xserver]; // Скорректировать имя
        TextUtils.appendAndLog(new StringBuilder("xserver_host = "), xserverHost, this);

        userName = prefs.getString("user", "");                  
        TextUtils.appendAndLog(new StringBuilder("stracks_user_name = "), userName, this);
        // An empty stored user name leaves the device manager's user unchanged.
        if (deviceManager != null && !userName.equals("")) deviceManager.user = userName;
        password = prefs.getString("password", "");         
        // Only the presence of a password is logged, never its text.
        logMessage("password = " + (password.equals("") ? "" : "********"));
        logMessage("");

        stravaUser = prefs.getString("strava_user", "");                 
        TextUtils.appendAndLog(new StringBuilder("strava_user = "), stravaUser, this);
        stravaAccessToken = prefs.getString("strava_access_token", "");                 
        // Tokens are masked in the log the same way as the password.
        TextUtils.appendAndLog(new StringBuilder("strava_access_token = "), stravaAccessToken.equals("") ? "" : "********", this);
        stravaRefreshToken = prefs.getString("strava_refresh_token", ""); 
        TextUtils.appendAndLog(new StringBuilder("strava_refresh_token = "), stravaRefreshToken.equals("") ? "" : "********", this);
        stravaExpiresAt = prefs.getLong("strava_expires_at", 0); 
        // The stored expiry is in seconds, so it is multiplied by 1000 for the millisecond-based
        // formatter; zero or negative prints as empty.
        String expiresAt = stravaExpiresAt <= 0 ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(stravaExpiresAt * 1000L);
        TextUtils.appendAndLog(new StringBuilder("strava_expires_at = "), expiresAt, this);

        // Without a refresh token, all Strava fields are cleared together, and the strava client
        // then receives those cleared values on the next line.
        if (stravaRefreshToken.equals("")) { stravaUser = stravaAccessToken = stravaRefreshToken = ""; stravaExpiresAt = 0; }
        strava.accessToken = stravaAccessToken; strava.refreshToken = stravaRefreshToken; strava.expiresAt = stravaExpiresAt;
        // StravaClient keeps a track whose upload failed here until it is sent.
        pendingUpload = prefs.getString("strava_pending_upload", "");
        TextUtils.appendAndLog(new StringBuilder("strava_pending_upload = "), pendingUpload, this);

        // Falls back to the system language when none has been saved.
        setLanguage(prefs.getString("language", systemLanguage));
        // A missing version code reads as 0; resetConfig treats that value as a first run.
        versionCodeOld = prefs.getInt("version_code", 0);
        logMessage("");
        logMessage("version_code_old = " + versionCodeOld);
        long build_time_value = prefs.getLong("build_time", 0);
        String build_time = build_time_value <= 0 ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(build_time_value * 1000L);
        TextUtils.appendAndLog(new StringBuilder("build_time = "), build_time, this);

        accuracyFilter = prefs.getFloat("accuracy_filter", accuracyFilterDefault);
        logMessage("accuracy_filter = " + accuracyFilter);
        ascentEps = prefs.getFloat("ascent_eps", ascentEpsDefault);
        logMessage("ascent_eps = " + ascentEps);
        pointMinDist = prefs.getFloat("point_mindist", pointMinDistDefault);
        logMessage("point_mindist = " + pointMinDist);
        breakLimit = prefs.getLong("break_limit", breakLimitDefault);
        logMessage("break_limit = " + breakLimit);
        trackSimplifyEps = prefs.getFloat("track_simplify_eps", trackSimplifyEpsDefault);
        logMessage("track_simplify_eps = " + trackSimplifyEps);
        trackSimplifyBound = prefs.getInt("track_simplify_bound", trackSimplifyBoundDefault);
        logMessage("track_simplify_bound = " + trackSimplifyBound);
        displayTimeout = prefs.getLong("display_timeout", 0);
        logMessage("display_timeout = " + displayTimeout);
        interactionTimeout = prefs.getInt("interaction_timeout", 0);
        logMessage("interaction_timeout = " + interactionTimeout);
        displayBrightness = prefs.getInt("display_brightness", 0);
        logMessage("display_brightness = " + displayBrightness);
        trackAutoStart = prefs.getBoolean("track_auto_start", false);
        logMessage("track_auto_start = " + trackAutoStart);
        // The default here is whatever srtm3CalibrationDist already holds, not a separate default
        // constant.
        srtm3CalibrationDist = prefs.getFloat("srtm3_calibration_dist", srtm3CalibrationDist);
        logMessage("srtm3_calibration_dist = " + srtm3CalibrationDist);
        dialogStyle = prefs.getInt("dialog_style", dialogStyleDefault);
        // Also sets the static default theme so dialogs created after this call use the stored
        // style.
        ThemedDialogFragment.defaultThemeIndex = dialogStyle;
        logMessage("dialog_style = " + dialogStyle);
        menuStyle = prefs.getInt("menu_style", menuStyleDefault);
        logMessage("menu_style = " + menuStyle);
        unitSystem = prefs.getInt("unit_system", 0);
        logMessage("unit_system = " + unitSystem);
        useBarometerAltitude = prefs.getBoolean("use_barometer_altitude", true);
        logMessage("use_barometer_altitude = " + useBarometerAltitude);
        useSrtm3Altitude = prefs.getBoolean("use_srtm3_altitude", true);
        logMessage("use_srtm3_altitude = " + useSrtm3Altitude);
        liveTracking = prefs.getBoolean("live_tracking", true);
        logMessage("live_tracking = " + liveTracking);
        showHelpButtons = prefs.getBoolean("show_help_buttons", true);
        logMessage("show_help_buttons = " + showHelpButtons);
        mapTileSource = prefs.getString("map_tile_source", mapTileSourceDefault);
        TextUtils.appendAndLog(new StringBuilder("map_tile_source = "), mapTileSource, this);
        mapShowWaypoints = prefs.getBoolean("map_show_waypoints", false); 
        logMessage("map_show_waypoints = " + mapShowWaypoints);
        mapSrtm3Points = prefs.getBoolean("map_srtm3_points", false); 
        logMessage("map_srtm3_points = " + mapSrtm3Points);
        mapCalibrationPoints = prefs.getBoolean("map_calibration_points", false); 
        logMessage("map_calibration_points = " + mapCalibrationPoints);
        mapTrackWidth = prefs.getInt("map_track_width", mapTrackWidthDefault);
        logMessage("map_track_width = " + mapTrackWidth);
        mapPointWidth = prefs.getInt("map_point_width", mapPointWidthDefault); 
        logMessage("map_point_width = " + mapPointWidth);
        mapTrackColor = prefs.getInt("map_track_color", mapTrackColorDefault); 
        logMessage("map_track_color = " + mapTrackColor);
        mapCourseWidth = prefs.getInt("map_course_width", mapCourseWidthDefault);
        logMessage("map_course_width = " + mapCourseWidth);
        mapCourseColor = prefs.getInt("map_course_color", mapCourseColorDefault);
        logMessage("map_course_color = " + mapCourseColor);
        mapExternalSd = prefs.getBoolean("map_external_sd", false); 
        logMessage("map_external_sd = " + mapExternalSd);

        logMessage("");
        acousticSignalsVolume = prefs.getInt("acoustic_signals_volume", acousticSignalsVolumeDefault);
        logMessage("acoustic_signals_volume = " + acousticSignalsVolume);
        // Loads 16 signal slots; each falls back to its own entry in the default arrays, and both
        // key forms come from TextUtils.indexedKey.
        for(int i = 0; i < 16; i++) {
            soundNames[i] = prefs.getString(TextUtils.indexedKey("sound_name", i), soundNamesDefault[i]);
            soundUris[i] = prefs.getString(TextUtils.indexedKey("sound_uri", i), soundUrisDefault[i]);
            logMessage(format("%2d %s  %s/%s", i, signalNames[i], soundNames[i], soundUris[i]));
        }
        logMessage("");
        for(int i = 0; i < 3; i++) {
            ascentLimits[i] = prefs.getInt(TextUtils.indexedKey("ascent_limit", i), ascentLimitsDefault[i]);
            logMessage("ascent_limit" + i + " = " + ascentLimits[i]);
        }
        ascentNotifyInterval = prefs.getInt("ascent_notify_interval", ascentNotifyIntervalDefault); 
        logMessage("ascent_notify_interval = " + ascentNotifyInterval);
        distanceNotifyInterval = prefs.getInt("distance_notify_interval", distanceNotifyIntervalDefault); 
        logMessage("distance_notify_interval = " + distanceNotifyInterval);
        logMessage("");
        // Runs after loading, so slot 0 ends up either "silent" or the ECG sound; any other stored
        // choice for that slot is replaced.
        if (!soundUris[0].equals("silent"))
        {
            soundNames[0] = "ECG"; 
            soundUris[0] = "ecg";
        }
        // The lap defaults are the values the fields already hold.
        lapAutoMode = prefs.getInt("lap_auto_mode", lapAutoMode);
        logMessage("lap_auto_mode = " + lapAutoMode);
        lapAutoTime = prefs.getInt("lap_auto_time", lapAutoTime); 
        logMessage("lap_auto_time = " + lapAutoTime);
        lapAutoDist = prefs.getInt("lap_auto_dist", lapAutoDist); 
        logMessage("lap_auto_dist = " + lapAutoDist);
        trackLabels1 = prefs.getString("track_labels1", trackLabels1Default); 
        TextUtils.appendAndLog(new StringBuilder("track_labels1 = "), trackLabels1, this);
        trackLabels2 = prefs.getString("track_labels2", trackLabels2Default);
        TextUtils.appendAndLog(new StringBuilder("track_labels2 = "), trackLabels2, this);
        trackLabels3 = prefs.getString("track_labels3", trackLabels3Default); 
        TextUtils.appendAndLog(new StringBuilder("track_labels3 = "), trackLabels3, this);
        homeLocRemind = prefs.getBoolean("home_loc_remind", true);
        logMessage("home_loc_remind = " + homeLocRemind);
        permissionsRemind = prefs.getBoolean("permissions_remind", true);
        logMessage("permissions_remind = " + permissionsRemind);
        btHrateAutoConnect = prefs.getBoolean("bt_hrate_auto_connect", true);
        logMessage("bt_hrate_auto_connect = " + btHrateAutoConnect);
        btPowerAutoConnect = prefs.getBoolean("bt_power_auto_connect", true);
        logMessage("bt_power_auto_connect = " + btPowerAutoConnect);
        btCadenceAutoConnect = prefs.getBoolean("bt_cadence_auto_connect", true);
        logMessage("bt_cadence_auto_connect = " + btCadenceAutoConnect);
        btTempAutoConnect = prefs.getBoolean("bt_temp_auto_connect", true);
        logMessage("bt_temp_auto_connect = " + btTempAutoConnect);
        btFitnessAutoConnect = prefs.getBoolean("bt_fitness_auto_connect", true);
        logMessage("bt_fitness_auto_connect = " + btFitnessAutoConnect);
        // BT
        btHrateConnectName = prefs.getString("bt_hrate_connect_name", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_hrate_connect_name = "), btHrateConnectName, this);
        btPowerConnectName = prefs.getString("bt_power_connect_name", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_power_connect_name = "), btPowerConnectName, this);
        btCadenceConnectName = prefs.getString("bt_cadence_connect_name", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_cadence_connect_name = "), btCadenceConnectName, this);
        btTempConnectName = prefs.getString("bt_temp_connect_name", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_temp_connect_name = "), btTempConnectName, this);
        btFitnessConnectName = prefs.getString("bt_fitness_connect_name", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_fitness_connect_name = "), btFitnessConnectName, this);

        btHrateConnectAddress = prefs.getString("bt_hrate_connect_address", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_hrate_connect_address = "), btHrateConnectAddress, this);
        btPowerConnectAddress = prefs.getString("bt_power_connect_address", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_power_connect_address = "), btPowerConnectAddress, this);
        btCadenceConnectAddress = prefs.getString("bt_cadence_connect_address", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_cadence_connect_address = "), btCadenceConnectAddress, this);
        btTempConnectAddress = prefs.getString("bt_temp_connect_address", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_temp_connect_address = "), btTempConnectAddress, this);
        btFitnessConnectAddress = prefs.getString("bt_fitness_connect_address", ""); 
        TextUtils.appendAndLog(new StringBuilder("bt_fitness_connect_address = "), btFitnessConnectAddress, this);
        // ANT
        antHrateConnectName = prefs.getString("ant_hrate_connect_name", "");
        TextUtils.appendAndLog(new StringBuilder("ant_hrate_connect_name  = "), antHrateConnectName, this); 
        antPowerConnectName = prefs.getString("ant_power_connect_name", "");
        TextUtils.appendAndLog(new StringBuilder("ant_power_connect_name  = "), antPowerConnectName, this); 
        antCadenceConnectName = prefs.getString("ant_cadence_connect_name", "");
        TextUtils.appendAndLog(new StringBuilder("ant_cadence_connect_name  = "), antCadenceConnectName, this); 
        antTempConnectName = prefs.getString("ant_temp_connect_name", ""); 
        TextUtils.appendAndLog(new StringBuilder("ant_temp_connect_name  = "), antTempConnectName, this); 
        
        extraUrl = prefs.getString("extra_url", ""); 
        TextUtils.appendAndLog(new StringBuilder("extra_url  = "), extraUrl, this); 
        
        userBirthDate = prefs.getLong("user_birth_date", 0); 
        // The birth date is stored as a long and logged as a raw number.
        logFormatted("user_birth_date = %d", userBirthDate);

        userBodyHeight = prefs.getFloat("user_body_height", 180f);
        logFormatted("user_body_height = %.2f", userBodyHeight);

        userBodyWeight = prefs.getFloat("user_body_weight", 70f); 
        logFormatted("user_body_weight = %.2f", userBodyWeight);

        userHrateMax = prefs.getInt("user_hrate_max", 180);
        logFormatted("user_hrate_max = %d", userHrateMax);

        userHrateLimit = prefs.getInt("user_hrate_limit", 160); 
        logFormatted("user_hrate_limit = %d", userHrateLimit);

        hrvRecordingInterval = prefs.getInt("hrv_recording_interval", 120); 
        logFormatted("hrv_recording_interval = %d", hrvRecordingInterval);

        // Runs after every field is loaded, so resetConfig overrides only what it resets. The user
        // name, password, Strava tokens, and BT and ANT device names keep their loaded values.
        // resetConfig ends by writing the config, which also stores the new version code.
        if (versionCode != versionCodeOld) { softwareUpdated = true; logMessage("software_update: reset_config"); resetConfig(versionCodeOld); }
        logMessage("");
    }        
        
    /**
     * Rebuilds the waypoint array and the overlay's name and point lists from the files in the
     * waypoint folder, and sets homeLocation from the waypoint named "Home".
     */
    public final void readWaypoints() {
        logMessage("read_waypoints");
        int file_count;

        File[] file_list = waypointFolder.listFiles(new WayPointFileFilter(0));
        // listFiles returns null when the folder cannot be listed. A status is shown and the
        // existing waypoints and numWaypoints stay as they were.
        if (file_list == null) { ((sTracksDialog)this).showStatus("wp_files: null", false); return; }    
        file_count = file_list.length;
        // The array grows only when too small, with 256 spare slots. For example, 300 files with a
        // 100-slot array give 556 slots. Old contents are not copied because every used slot is
        // refilled below.
        if (file_count > waypoints.length) waypoints = new WayPoint[file_count + 256];

        // Очистить перед заполнением
        if (trackOverlay != null) { trackOverlay.points.clear(); trackOverlay.names.clear(); }

        for (int i = 0; i < file_count; i++) {
            WayPoint waypoint = new WayPoint();
            // Files are read in listFiles order, which the platform does not sort, so waypoint
            // indices can change between calls.
            waypoint.read(file_list[i]);								

            // Определить домашнюю точку
            if (waypoint.name.equals("Home")) 
            { 
                logMessage("Home Waypoint found");
                // The coordinates are copied into a new Location, so later changes to this
                // waypoint do not move homeLocation. Any other fields of the waypoint's location
                // are not carried over.
                homeLocation = new Location("gps");
                homeLocation.setLongitude(waypoint.location.getLongitude());
                homeLocation.setLatitude(waypoint.location.getLatitude());
                homeLocation.setAltitude(waypoint.location.getAltitude());
                // postInvalidate schedules a redraw and can be called from any thread.
                if (mapView != null) { trackOverlay.home = homeLocation; mapView.postInvalidate(); }
            }
            if (trackOverlay != null) {
                trackOverlay.names.add(waypoint.name);
                trackOverlay.addPoint(trackOverlay.points, waypoint.location, false, false);
            }
            // Slots from index file_count onward may still hold older entries; numWaypoints is the
            // bound that readers must use.
            waypoints[i] = waypoint;
        }
        numWaypoints = file_count;
        logMessage("num_waypoints = " + numWaypoints);
    }
        
    /**
     * Restores the 16 signal slots, the volume and the ascent notification settings to their
     * defaults, then saves them and pushes them to the service.
     */
    public final void resetAcousticSignals() { 
        logMessage("");
        logMessage("reset acoustic signals");            

        for(int i = 0; i < 16; i++) 
        {
            soundNames[i] = soundNamesDefault[i];
            soundUris[i] = soundUrisDefault[i];
        }
        acousticSignalsVolume = acousticSignalsVolumeDefault;
        // Cloned so that later edits to ascentLimits cannot change the default array.
        ascentLimits = ascentLimitsDefault.clone();
        ascentNotifyInterval = ascentNotifyIntervalDefault;
        distanceNotifyInterval = distanceNotifyIntervalDefault;
        // Passing true also sends the updated values to DataService.
        writeConfig(true);
    }

    /**
     * Restores hosts, display, filter, map and UI settings to their defaults. Credentials, Strava
     * tokens, device names and, unless the old version is 0, lap settings and labels are kept.
     */
    public final void resetConfig(int version_code_old) {
        logMessage("");
        logMessage("reset config: old_code = " + version_code_old);            

        serverHost = serverHosts[0];
        xserverHost = xserverHosts[0];
        developerHost = developerHosts[0];
        // Same server choice as in readConfig, so the device manager follows the reset hosts
        // immediately.
        if (deviceManager != null) { if (developerMode) { deviceManager.setServer(developerHost); } else { deviceManager.setServer(serverHost); }}
        permissionsRemind = true;
        useSrtm3Altitude = true;
        useBarometerAltitude = true;
        homeLocRemind = true;
        showHelpButtons = true;
        liveTracking = true;
        btHrateAutoConnect = true;
        btPowerAutoConnect = true;
        btCadenceAutoConnect = true;
        btTempAutoConnect = true;
        btFitnessAutoConnect = true;
        displayTimeout = 0;
        interactionTimeout = 0;
        displayBrightness = 0;
        accuracyFilter = accuracyFilterDefault;
        ascentEps = ascentEpsDefault; 
        breakLimit = breakLimitDefault;
        pointMinDist = pointMinDistDefault;
        trackSimplifyEps = trackSimplifyEpsDefault;
        trackSimplifyBound = trackSimplifyBoundDefault;
        trackAutoStart = false;
        srtm3CalibrationDist = srtm3CalibrationDistDefault;
        menuStyle = menuStyleDefault;
        dialogStyle = dialogStyleDefault;
        // The static dialog theme must follow dialogStyle, or dialogs created later would keep the
        // old style.
        ThemedDialogFragment.defaultThemeIndex = dialogStyle;
        menuStyle = menuStyleDefault;
        setLanguage(systemLanguage); // language
        // Country code "US" selects unit system 1; every other code selects 0.
        unitSystem = countryCode.equalsIgnoreCase("US") ? 1 : 0;     
        mapTileSource = mapTileSourceDefault;
        mapExternalSd = false;
        mapShowWaypoints = false;
        mapCalibrationPoints = false;
        mapSrtm3Points = false;
        mapTrackWidth = mapTrackWidthDefault;
        mapCourseWidth = mapCourseWidthDefault;
        mapPointWidth = mapPointWidthDefault;
        mapTrackColor = mapTrackColorDefault;        
        mapCourseColor = mapCourseColorDefault;

        // The overlay draws at half the stored widths. For example, a mapTrackWidth of 6 gives a
        // trackWidth of 3.0f.
        if (trackOverlay != null) {
            trackOverlay.pointWidth = mapPointWidth * 0.5f;
            trackOverlay.trackWidth = mapTrackWidth * 0.5f;
            trackOverlay.courseWidth = mapCourseWidth * 0.5f;
            trackOverlay.showWaypoints = false;
            trackOverlay.courseColor = mapCourseColor;
            trackOverlay.trackColor = mapTrackColor;
            trackOverlay.showSrtm3Points = false;
            trackOverlay.showCalibrationPoints = false;
        }

        // The two blocks are independent checks. An old version of 0 matches both, so
        // resetAcousticSignals, and with it writeConfig(true), runs twice before the final write.
        if (version_code_old <= 1780) {
            resetSettings(2);
            resetAcousticSignals();
            
        }
        // Lap settings and track labels are reset only when no version code was ever stored.
        if (version_code_old == 0) {
            lapAutoMode = 0;
            lapAutoTime = 60;
            lapAutoDist = 10;
            trackLabels1 = trackLabels1Default;
            trackLabels2 = trackLabels2Default;
            trackLabels3 = trackLabels3Default;
            resetAcousticSignals();
            
        }
        // Saves the reset values together with the current version code, so the next readConfig
        // does not reset again.
        writeConfig(true);
    }
                
    /**
     * Records the latest fix into shared fields; fixCount grows by one per call and fixPosition
     * holds longitude, latitude and altitude in that order.
     */
    public final void storeFix(Location location, double longitude, double latitude, double altitude, double speed, double distance, double unset, double time, double accuracy) {
        currentLocation = location;
        fixCount++;
        fixPosition[0] = longitude;
        fixPosition[1] = latitude;
        fixPosition[2] = altitude;
        currentSpeed = speed;
        currentDistance = distance;
        fixTime = time;
        fixAccuracy = accuracy;
        fixUnset = unset;
    }

    public final void startFileViewer(File file) {
        logMessage("");
        logMessage("Start FileViewer: " + file.getPath());

        Bundle bundle = new Bundle();
        bundle.putString("file_name", file.getPath());
        // The viewer receives the file path and a menu icon resource through the Bundle.
        bundle.putInt("menu_image", R.drawable.gear);
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends one command with up to two string parameters to DataService as intent extras.
     */
    public final void sendServiceCommand(String cmd, String param1, String param2) {

        // While serviceBlockCount is above zero, commands are dropped silently, not queued.
        if (serviceBlockCount > 0) return;
        
        Intent intent = new Intent(context, DataService.class);
        intent.putExtra("cmd", cmd); 
        // A null parameter is left out of the intent, so the service sees the extra as absent
        // rather than as an empty value.
        if (param1 != null) intent.putExtra("param1", param1);
        if (param2 != null) intent.putExtra("param2", param2);    
        try { 
            // Below API 26 a plain startService is used. From API 26 the foreground variant goes
            // through NotificationCompatFactory, since background service starts can be refused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
            else NotificationCompatFactory.startForegroundService(this, intent);
        }
        catch (Exception e) 
        {
            // Every failure to start is logged and not rethrown, so callers cannot tell whether
            // the command arrived.
            logMessage("ERROR: CANNOT START SERVICE");
            logMessage(e.toString());
            
        }
    }

    /**
     * Swaps the main screen for the progress panel, sizes it from displayWidth, and either runs
     * the progress animation or only schedules the runnable.
     */
    public final void animateProgress(int amount, DispatchRunnable runnable)  { 
        mainLayout.setVisibility(View.GONE);     
        buttonLayout.setVisibility(View.GONE);     
        statusLayout.setVisibility(View.GONE); 
        progressPanel.setVisibility(View.VISIBLE); 
        progressFrame.setVisibility(View.VISIBLE); 
        progressBar.setVisibility(View.VISIBLE);      
        progressLabel.setVisibility(View.VISIBLE);     
        progressLayout.setVisibility(View.VISIBLE); 

        // With displayWidth 1080: title 162, button 540, panel 540 wide and 81 + 540 = 621 high.
        int title_height = (int)(0.15f * displayWidth); 
        int button_size  = displayWidth / 2; 
        int panel_width  = button_size;
        int panel_height = title_height / 2 + button_size;
        progressPanel.getLayoutParams().width  = panel_width;
        progressPanel.getLayoutParams().height = panel_height;
        progressFrame.getLayoutParams().width  = panel_width;
        progressFrame.getLayoutParams().height = panel_height;
        // With a 540 panel: border 64 and scale (540 - 128) / 256 ≈ 1.61. The padding is then 63
        // left, 65 top, 65 right and 63 bottom, so each opposite pair still adds up to twice the
        // border.
        int panel_border = (int)(0.12f * panel_width);
        float border_scale = (panel_width - 2*panel_border) / 256.0f;
        progressPanel.setPadding((int)(panel_border - 0.5 * border_scale), (int)(panel_border + border_scale), panel_border * 2 - (int)(panel_border - 0.5 * border_scale), panel_border * 2 - (int)(panel_border + border_scale));
        progressFrame.setPadding(panel_border, title_height + panel_border, panel_border, panel_border);

        // With zero amount nothing is animated; the runnable, if any, runs after the same 500 ms
        // the animation would wait.
        if (amount == 0) { 
            if (runnable != null) handler.postDelayed(runnable, 500); 
            return;
        } 

        // Cleared before the animation is built; the end listener receives this activity and the
        // runnable.
        animationDone = false;        

        TrackAnimation animation = new TrackAnimation(this, amount); 
        animation.setAnimationListener(new AnimationEndListener(this, runnable));    
        animation.setStartOffset(500);
        animation.setInterpolator(new LinearInterpolator());
        // Duration and progress maximum both equal amount, so one progress unit corresponds to one
        // millisecond of animation.
        animation.setDuration(amount);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        progressBar.setMax(amount);
        progressBar.setProgress(0);
        // Animation starten
        progressPanel.setAnimation(animation);          
    }

    /**
     * Opens the same list activity as startTrackList but on the course folder, optionally
     * preselecting one entry, and waits for a result under request code 9008.
     */
    public final void startCourseList(String track_name_selected) {
        logMessage("Start Course List");

        Intent intent = new Intent(this, TrackListActivity.class);

        if (track_name_selected != null) 
            intent.putExtra("extra_selected_track", track_name_selected);
        intent.putExtra("extra_server_host", serverHost);
        // The list activity receives the server host and a fixed port 9667.
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", courseFolder.getPath());
        // The external SD path is added only when such a folder was found; the list activity must
        // handle its absence.
        if (externalSdFolder != null) intent.putExtra("sd_external_path", externalSdFolder.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unitSystem);
        intent.putExtra("extra_dialog_style", dialogStyle);
        intent.putExtra("extra_show_help", showHelpButtons);
        startActivityForResult(intent, 9008);
    }

    public final void startHelpWebView (String filename) {
        // The file name is relative to the help folder in the app assets.
        String url = "file:///android_asset/help/".concat(filename);
        logMessage("Start WebView");
        logMessage("url = " + url);            

        Intent intent = new Intent(this, WebViewActivity1.class);
        intent.putExtra("url", url);
        // The page scale is passed as a quarter of displayScale.
        intent.putExtra("scale", displayScale / 4);
        startActivity(intent);
    }

    public final void startStravaAuth() {
        Intent strava_authorize = new Intent(Intent.ACTION_VIEW);   
        // Client_ID
        String authorizeUrl = "https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=http://tracker.example/android/app/strava_redirect.html&state=mystate&approval_prompt=auto&scope=activity:write,activity:read";      
        strava_authorize.setData(Uri.parse(authorizeUrl));
        // setPackage limits the view intent to one browser package, so no chooser is shown and
        // other browsers are not used.
        strava_authorize.setPackage("com.android.chrome");
        // Any failure to start, including a missing package, is caught and shown as a toast.
        try { startActivity(strava_authorize); } catch (Exception e) { showToast("Google Chrome not available.");} 
    }


    public final String formatHourMinute(long time) {
        // Seconds are dropped by truncation. For example, 3,725,000 ms is 3725 s, which gives hour
        // 1 and minute 2, shown as "01:02".
        int total_seconds = (int)(time / 1000L);
        int hour = total_seconds / 3600;
        int minute = (total_seconds - hour * 3600) / 60;
        return format("%02d:%02d", hour, minute);
    }

    public final String formatHourMinuteSecond(long time) {
        // Same split plus seconds: 3725 s gives 1 h, 2 min and 5 s, shown as "01:02:05". Hours
        // above 99 simply print more digits.
        int total_seconds = (int)(time / 1000L);
        int hour = total_seconds / 3600;
        int minute = (total_seconds - hour * 3600) / 60;
        int second = total_seconds - hour * 3600 - minute * 60;
        return format("%02d:%02d:%02d", hour, minute, second);
    }

    public final String formatMinuteSecond(long time) {
        // Minutes are not wrapped into hours: 3725 s gives 62 min and 5 s, shown as "62:05".
        int total_seconds = (int)(time / 1000L);
        int minute = total_seconds / 60;
        int second = total_seconds - minute * 60;
        return format("%02d:%02d", minute ,second);
    }

    /**
     * Opens the track list on the track folder for a result under request code 9002, naming the
     * active track when one has a file.
     */
    public final void startTrackList() {
        logMessage("Start Track List");

        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("extra_server_host", serverHost);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", trackFolder.getPath());
        if (externalSdFolder != null) intent.putExtra("sd_external_path", externalSdFolder.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unitSystem);
        intent.putExtra("extra_dialog_style", dialogStyle);
        intent.putExtra("extra_show_help", showHelpButtons);
        // trackWriter.file is null for a loaded track whose timer never started.
        if (trackActive && trackWriter.file != null) intent.putExtra("extra_current_track", trackWriter.file.getName());
        startActivityForResult(intent, 9002);
    }

   /**
    * Starts the list activity in upload mode for one file; track_file must be non-null, and no
    * result is requested.
    */
   public final void startTrackUpload(int upload_mask, File track_file) {
        logMessage(format("Start Track List: Upload (mask = %d)", upload_mask));

        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("extra_server_host", serverHost);
        intent.putExtra("extra_server_port", 9667);
        intent.putExtra("extra_track_folder", trackFolder.getPath());
        intent.putExtra("extra_file_path", track_file.getPath()); // File to upload
        if (externalSdFolder != null) intent.putExtra("sd_external_path", externalSdFolder.getPath());
        intent.putExtra("extra_language", language);
        intent.putExtra("extra_unit_system", unitSystem);
        intent.putExtra("extra_dialog_style", dialogStyle);
        // The upload mask is passed on unchanged to the list activity.
        intent.putExtra("extra_upload_mask", upload_mask);
        startActivity(intent);    
        }
        
        /**
         * Saves every setting to the preferences file. When update is true, it first sends the
         * service-relevant settings to DataService as one string.
         */
        public final void writeConfig(boolean update)  { 
        logMessage("");
        logMessage("write_config");            
        
        if (update)  
        {
            logMessage("update service configuration");            
            // The first pair has no leading semicolon; each later pair starts with one, so the
            // string has the form "language=..;server_host=..;...".
            String message = format("language=%s", language).concat(format(";server_host=%s", serverHost));
            message = TextUtils.appendFormat(this, ";xserver_host=%s", new Object[]{xserverHost}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";use_srtm3_altitude=%b", new Object[]{useSrtm3Altitude}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";use_barometer_altitude=%b", new Object[]{useBarometerAltitude}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";accuracy_filter=%f", new Object[]{accuracyFilter}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";ascent_eps=%f", new Object[]{ascentEps}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";srtm3_calibration_dist=%f", new Object[]{srtm3CalibrationDist}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";point_mindist=%f", new Object[]{pointMinDist}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";break_limit=%d", new Object[]{breakLimit}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";acoustic_signals_volume=%d", new Object[]{acousticSignalsVolume}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";user=%s", new Object[]{userName}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";live_tracking=%b", new Object[]{liveTracking}, TextUtils.newBuilder(message));
            // One pair per signal slot, keyed sound_uri0 to sound_uri15.
            for(int i = 0; i < 16; i++) message = TextUtils.appendFormat(this, ";sound_uri%d=%s", new Object[]{i, soundUris[i]}, TextUtils.newBuilder(message)); 
            message = TextUtils.appendFormat(this, ";user_hrate_limit=%d", new Object[]{userHrateLimit}, TextUtils.newBuilder(message));
            // The three ascent limits go in one pair separated by spaces.
            message = TextUtils.appendFormat(this, ";ascent_limits=%d %d %d", new Object[]{ascentLimits[0], ascentLimits[1], ascentLimits[2]}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";ascent_notify_interval=%d", new Object[]{ascentNotifyInterval}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";distance_notify_interval=%d", new Object[]{distanceNotifyInterval}, TextUtils.newBuilder(message));
            // BT
            message = TextUtils.appendFormat(this, ";bt_hrate_auto_connect=%b", new Object[]{btHrateAutoConnect}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";bt_power_auto_connect=%b", new Object[]{btPowerAutoConnect}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";bt_cadence_auto_connect=%b", new Object[]{btCadenceAutoConnect}, TextUtils.newBuilder(message));
            message = TextUtils.appendFormat(this, ";bt_temp_auto_connect=%b", new Object[]{btTempAutoConnect}, TextUtils.newBuilder(message));
            // The final pair is appended inside the call, and the whole string travels as param1
            // with no param2.
            sendServiceCommand("update_config", TextUtils.appendFormat(this, ";bt_fitness_auto_connect=%b", new Object[]{btFitnessAutoConnect}, TextUtils.newBuilder(message)), null); 
        }    
        
        // Same file name as readConfig, so the two must keep matching keys.
        SharedPreferences profile = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = profile.edit();
            
        editor.putString("server_host", serverHost);
        editor.putString("developer_host", developerHost);
        editor.putString("xserver_host", xserverHost);     
        editor.putString("user", userName);
        // Saving also pushes a non-empty user name into deviceManager, as readConfig does.
        if (deviceManager != null && !userName.equals("")) deviceManager.user = userName;
        editor.putString("password", password);

        editor.putString("strava_access_token", stravaAccessToken);
        editor.putString("strava_refresh_token", stravaRefreshToken);
        editor.putLong("strava_expires_at", stravaExpiresAt);
        editor.putString("strava_user", stravaUser);
        
        // Storing the running version code is what stops readConfig from calling resetConfig again
        // on the next start.
        editor.putLong("build_time", buildTime);
        editor.putInt("version_code", versionCode);
        editor.putFloat("accuracy_filter", accuracyFilter);
        editor.putFloat("ascent_eps", ascentEps);
        editor.putLong("break_limit", breakLimit);
        editor.putFloat("point_mindist", pointMinDist);
        editor.putFloat("track_simplify_eps", trackSimplifyEps);
        editor.putInt("track_simplify_bound", trackSimplifyBound);
        editor.putLong("display_timeout", displayTimeout);
        editor.putInt("interaction_timeout", interactionTimeout);
        editor.putInt("display_brightness", displayBrightness);
        editor.putBoolean("track_auto_start", trackAutoStart);
        editor.putFloat("srtm3_calibration_dist", srtm3CalibrationDist);
        editor.putString("language", language);
        editor.putInt("dialog_style", dialogStyle);
        editor.putInt("menu_style", menuStyle);
        editor.putInt("unit_system", unitSystem);
        editor.putBoolean("use_barometer_altitude", useBarometerAltitude);
        editor.putBoolean("use_srtm3_altitude", useSrtm3Altitude);
        editor.putBoolean("live_tracking", liveTracking);
        editor.putBoolean("show_help_buttons", showHelpButtons);
        editor.putString("map_tile_source", mapTileSource);
        editor.putBoolean("map_show_waypoints", mapShowWaypoints);
        editor.putBoolean("map_srtm3_points", mapSrtm3Points);
        editor.putBoolean("map_calibration_points", mapCalibrationPoints);
        editor.putInt("map_track_width", mapTrackWidth);
        editor.putInt("map_point_width", mapPointWidth);
        editor.putInt("map_track_color", mapTrackColor);
        editor.putInt("map_course_width", mapCourseWidth);
        editor.putInt("map_course_color", mapCourseColor);
        editor.putBoolean("map_external_sd", mapExternalSd);
        editor.putInt("acoustic_signals_volume", acousticSignalsVolume);
        for(int i = 0; i < 16; i++) 
        {
            editor.putString(TextUtils.indexedKey("sound_name", i), soundNames[i]);
            // The name keys go through TextUtils.indexedKey, but the uri keys are built by plain
            // concatenation, while readConfig reads both through indexedKey. The two forms must
            // produce the same string, or stored uris are not read back.
            editor.putString("sound_uri" + i, soundUris[i]);
        }
        // These keys use indexedKey, the same as readConfig uses when reading them back.
        for(int i = 0; i < 3; i++) editor.putInt(TextUtils.indexedKey("ascent_limit", i), ascentLimits[i]);
        editor.putInt("ascent_notify_interval", ascentNotifyInterval);
        editor.putInt("distance_notify_interval", distanceNotifyInterval);
        editor.putInt("lap_auto_mode", lapAutoMode); 
        editor.putInt("lap_auto_time", lapAutoTime);
        editor.putInt("lap_auto_dist", lapAutoDist);
        editor.putString("track_labels1", trackLabels1);
        editor.putString("track_labels2", trackLabels2);
        editor.putString("track_labels3", trackLabels3);

        editor.putBoolean("home_loc_remind", homeLocRemind);
        editor.putBoolean("permissions_remind", permissionsRemind);

        // BT
        editor.putString("bt_hrate_connect_name", btHrateConnectName); 
        editor.putString("bt_hrate_connect_address", btHrateConnectAddress);
        editor.putBoolean("bt_hrate_auto_connect", btHrateAutoConnect);
        editor.putString("bt_power_connect_name", btPowerConnectName);
        editor.putString("bt_power_connect_address", btPowerConnectAddress);
        editor.putBoolean("bt_power_auto_connect", btPowerAutoConnect);
        editor.putString("bt_cadence_connect_name", btCadenceConnectName);
        editor.putString("bt_cadence_connect_address", btCadenceConnectAddress);
        editor.putBoolean("bt_cadence_auto_connect", btCadenceAutoConnect);
        editor.putString("bt_temp_connect_name", btTempConnectName);
        editor.putString("bt_temp_connect_address", btTempConnectAddress);
        editor.putBoolean("bt_temp_auto_connect", btTempAutoConnect);
        editor.putString("bt_fitness_connect_name", btFitnessConnectName);
        editor.putString("bt_fitness_connect_address", btFitnessConnectAddress);
        editor.putBoolean("bt_fitness_auto_connect", btFitnessAutoConnect);
        // ANT
        editor.putString("ant_hrate_connect_name", antHrateConnectName);
        editor.putString("ant_power_connect_name", antPowerConnectName);
        editor.putString("ant_cadence_connect_name", antCadenceConnectName);
        editor.putString("ant_temp_connect_name", antTempConnectName);
        editor.putString("extra_url", extraUrl);
        editor.putLong("user_birth_date", userBirthDate);
        editor.putFloat("user_body_height", userBodyHeight);
        editor.putFloat("user_body_weight", userBodyWeight);
        editor.putInt("user_hrate_max", userHrateMax);
        editor.putInt("user_hrate_limit", userHrateLimit);
        editor.putInt("hrv_recording_interval", hrvRecordingInterval);
        // apply writes in the background, unlike the synchronous commit used for the release-notes
        // flag in readConfig.
        editor.apply();
    }

    
}
