/*
 * Builds the activity's startup state in two stages and also fills the navigation popup menu.
 * initActivity logs build, device and storage details and lays out the app's folder tree under the
 * internal files directory. It also probes installed services, sensors, Bluetooth and location,
 * loads settings through readConfig, and stores title views, receivers and helper objects in
 * shared fields. setupLayout then uses those fields to size the title and buttons, build the chart
 * panels and the map with its track overlay, and restore per-area preferences. It finishes by
 * resuming a saved track file, handling the launch intent or starting a worker task, returning
 * early in the first two cases.
 */
package com.cyratia.stracks;

import app.dialog.ItemPopupMenu;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.task.TypedTask;

import app.map.BaseMapView;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartView;
import com.cyratia.share.chart.ChartViewVerticalLabels;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share1.ant.AssetWrapper;

import compat.NotificationCompatFactory;

import app.dialog.TouchHandler;
import support.UiVisibilityListener;
import support.StravaClient;
import support.ClickHandler;
import support.LongClickHandler;
import support.ActionClickListener;
import support.LongPressHandler;
import support.MainMapView;
import support.TrackOverlay;
import support.NotificationStyleHelper;
import support.PermissionChecker;
import support.TouchFeedback;
import app.util.TextUtils;
import support.StrictModeHelper;
import support.DeviceManager;
import support.ReleaseNotes;
import support.SensorListener;
import support.LocationState;
import support.GpsStatusHandler;
import support.GpsStatusListener;
import support.LocationReceiver;
import support.MenuBuilder;
import support.StrictModeHandler;

import net.BackgroundTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;


/**
 * Startup code for the activity. initActivity must run before setupLayout: setupLayout reads
 * inflater, the title views, mapsFolder, srtm3Folder, userAgent, unitSystem, maxMemory and
 * lastKnownLocation, and initActivity is what sets all of these.
 */
public abstract class sTracksInit extends sTracksTimer {

  /**
   * Fills mainMenu with a fixed list of labelled entries, each with an icon resource and a numeric
   * id, and anchors it at the title menu button. Developer mode adds one more entry. popup.height
   * is only assigned when the estimated list height exceeds the available display height;
   * otherwise it is left as ItemPopupMenu holds it.
   */
  @Override
  public final void initNavigationMenu() {

    mainMenu = new MenuBuilder((sTracksActivity) this, this, 0);

    // menuButton can still be null if this runs before initActivity assigns it, so the view is
    // looked up here as well.
    if (menuButton == null) {
      menuButton = (ImageButton) findViewById(2131100101);
    }

    // Menu settings are written straight into ItemPopupMenu fields: no check marks, centred
    // gravity and 6 dp padding converted with the menu's own dpToPx.
    ItemPopupMenu menu = mainMenu;
    menu.anchor = menuButton;
    menu.showChecks = false;
    menu.gravity = Gravity.CENTER;
    menu.padding = menu.dpToPx(6);
    mainMenu.setWidthDp(205);

    // Entries appear in the order they are added. The third argument is a numeric id that does not
    // follow display order, for example help is 9 and home is 2.
    mainMenu.addItem(helpLabel, 2131034182, 9);

    mainMenu.addItem(coursesLabel, 2131034116, 12);

    mainMenu.addItem(waypointsLabel, 2131034116, 16);

    mainMenu.addItem("Tracks", 2131034116, 11);

    mainMenu.addItem("ANT +", 2131034114, 13);

    mainMenu.addItem("Bluetooth", 2131034127, 14);

    mainMenu.addItem(settingsLabel, 2131034172, 10);

    mainMenu.addItem("Home", 2131034214, 2);

    mainMenu.addItem("Accounts", 2131034236, 15);

    mainMenu.addItem("App Folder", 2131034116, 18);

    mainMenu.addItem("App Info", 2131034298, 17);

    mainMenu.addItem(exitLabel, 2131034258, 6);

    // With developerMode set the list has 13 entries instead of 12, which raises the height
    // estimate below.
    if (sTracksRoot.developerMode) {
      mainMenu.addItem("Developer", 2131034274, 8);
    }

    // limit the menu height to the display height
    float menuHeight = 45.7f * mainMenu.labels.size();
    // Each entry is estimated at 45.7 dp, so 12 entries need about 548 dp. On a display 480 dp
    // tall the cap is 450 dp, the test below is true, and the popup height becomes dpToPx(450).
    float maxHeight = displayHeightDp - 30.0F;
    if (menuHeight > maxHeight) {
      ItemPopupMenu popup = mainMenu;
      // The cast drops the fractional dp, so 449.6 becomes 449.
      int maxHeightDp = (int) maxHeight;
      // If the limit truncates to 0, WRAP_CONTENT is stored instead of a zero height.
      int height = maxHeightDp != 0 ? popup.dpToPx(maxHeightDp) : ListPopupWindow.WRAP_CONTENT;
      popup.height = height;
    }
  }

  /**
   * Runs once at activity start and assigns most of the shared fields that later code reads. Its
   * order matters: folders come before the strava client and DeviceManager that receive them, and
   * readConfig comes before the altitude source and LocationState that use its values.
   */
  public final void initActivity() {

    logMessage("");
    // startTime is the reference for the elapsed milliseconds that setupLayout also prints, so the
    // log shows how long each stage took.
    logMessage(format("ACTIVITY INIT  t = %d msec", System.currentTimeMillis() - startTime));

    String now = TextUtils.formatDate("dd.MM.yyyy HH:mm:ss", (new GregorianCalendar()).getTime());
    String buildTimeText = TextUtils.formatDate("dd.MM.yyyy HH:mm:ss", new Date(buildTime));
    // installTime and updateTime are boxed as Long, and DateFormat.format accepts a Number as
    // epoch milliseconds.
    String installedText = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(Long.valueOf(installTime));
    String updatedText = (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(Long.valueOf(updateTime));

    logMessage("");
    logMessage(now);
    logMessage("-------------------------------");
    logFormatted("sTracks  %.3f / %s", versionNumber, versionName);
    logMessage("-------------------------------");
    logMessage(appPackageName);
    logMessage("");
    logMessage(((new StringBuilder()).append("Target SDK: ").append(targetSdk).toString()));
    logMessage("");
    logMessage(((new StringBuilder()).append("Build Time: ").append(buildTimeText).toString()));
    logMessage(((new StringBuilder()).append("Installed:  ").append(installedText).toString()));
    logMessage(((new StringBuilder()).append("Updated:    ").append(updatedText).toString()));

    logMessage("");
    logMessage("FOLDER INIT");

    // In this method every working path hangs off programFolder, which is the internal files
    // directory. sdRoot and the external directories are only logged or used for the optional
    // external maps folder.
    sdRoot = Environment.getExternalStorageDirectory();
    filesDir = getFilesDir();
    appExtFilesDir = getExternalFilesDir(null);
    // Both are reset before the scan, so a device with a single storage volume leaves them null.
    externalSdFolder = null;
    secondaryFilesDir = null;

    // first external files dir that is not the primary one
    for (File file : getExternalFilesDirs(null)) {
      // getExternalFilesDirs can return null entries for volumes that are not mounted.
      if (file == null) {
        continue;
      }
      String path = file.getPath();
      if (appExtFilesDir != null && appExtFilesDir.getPath().equals(path)) {
        continue;
      }
      secondaryFilesDir = file;
      // The volume root is the part of the path before /Android/. For example,
      // /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1. If the marker is absent,
      // externalSdFolder stays null even though secondaryFilesDir is set.
      int i = path.indexOf("/Android/");
      if (i != -1) {
        externalSdFolder = (new File(path.substring(0, i)));
      }
      // Only the first qualifying directory is taken, even if more volumes exist.
      break;
    }

    programFolder = filesDir;
    mapsFolder = (new File(programFolder, "maps"));
    externalMapsFolder = null;

    if (secondaryFilesDir != null) {
      externalMapsFolder = (new File(secondaryFilesDir, "maps"));
    }

    tmpDir = new File(programFolder, "tmp");
    logDir = new File(programFolder, "log");

    gpsDir = new File(programFolder, "gps");
    exportDir = new File(programFolder, "export");
    trackFolder = new File(programFolder, "Tracks");
    tracksTrashDir = new File(trackFolder, "Trash");
    tracksServerDir = new File(trackFolder, "Server");
    courseFolder = new File(programFolder, "Courses");
    coursesTrashDir = new File(courseFolder, "Trash");
    coursesServerDir = new File(courseFolder, "Server");
    waypointFolder = new File(programFolder, "WayPoints");
    photosDir = new File(programFolder, "Fotos");
    srtm3Folder = new File(programFolder, "srtm3");

    // mkdir creates a single level, so each parent must exist before its children. trackFolder is
    // created before its Trash and Server folders, and courseFolder before its own.
    if (!trackFolder.exists())
      trackFolder.mkdir();
    if (!tracksTrashDir.exists())
      tracksTrashDir.mkdir();
    if (!tracksServerDir.exists())
      tracksServerDir.mkdir();
    if (!courseFolder.exists())
      courseFolder.mkdir();
    if (!coursesTrashDir.exists())
      coursesTrashDir.mkdir();
    if (!coursesServerDir.exists())
      coursesServerDir.mkdir();
    if (!exportDir.exists())
      exportDir.mkdir();
    if (!waypointFolder.exists())
      waypointFolder.mkdir();
    if (!mapsFolder.exists())
      mapsFolder.mkdir();
    if (!logDir.exists())
      logDir.mkdir();
    if (!gpsDir.exists())
      gpsDir.mkdir();
    if (!srtm3Folder.exists())
      srtm3Folder.mkdir();
    if (!photosDir.exists())
      photosDir.mkdir();
    if (!tmpDir.exists())
      tmpDir.mkdir();
    // The external maps folder exists only when a secondary volume was found above.
    if (externalMapsFolder != null && !externalMapsFolder.exists())
      externalMapsFolder.mkdir();

    // These are only File handles. Of them, only releaseNotesFile is passed to copyAssetToFile
    // further down.
    releaseNotesFile = (new File(programFolder, "Release-Notes.txt"));
    resumeFile = (new File(gpsDir, "current_track.gps"));
    currentCourseFile = (new File(programFolder, "current_course.trk"));
    logFile = (new File(logDir, "logfile.txt"));
    logSaveFile = (new File(logDir, "logfile_save.txt"));
    serviceLogFile = (new File(logDir, "service_log.txt"));
    crashReportFile = (new File(programFolder, "crash_report.txt"));
    sentCrashReportFile = (new File(logDir, "crash_report.txt"));
    btDevicesFile = (new File(programFolder, "bt_devices.txt"));

    logMessage("");
    logFilePath(sdRoot, "sd_root");
    logMessage("");
    logFilePath(filesDir, "files_dir");
    logMessage("");
    logFilePath(appExtFilesDir, "ext_files_dir");
    logMessage("");
    logFilePath(externalSdFolder, "external_sd_root");
    logMessage("");
    logFilePath(secondaryFilesDir, "external_files_dir");
    logMessage("");
    logFilePath(programFolder, "program_folder");
    logMessage("");

    // VM-wide StrictMode is switched on only for package names ending in devel and on API 28 or
    // later, where a penalty listener can be set. Violations are logged and also handed to
    // StrictModeHandler on its own single-thread executor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && appPackageName.endsWith("devel")) {
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      builder.detectAll();
      builder.penaltyLog();
      StrictModeHelper.setPenaltyListener(builder, Executors.newSingleThreadExecutor(), new StrictModeHandler((sTracksActivity) this));
      StrictMode.setVmPolicy(builder.build());
    }

    inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));

    overlayView = findViewById(2131100129);
    // overlayView starts INVISIBLE and so keeps its space in the layout, while touchOverlay starts
    // GONE and takes none.
    overlayView.setVisibility(View.INVISIBLE);

    touchOverlay = findViewById(2131099718);
    touchOverlay.setVisibility(View.GONE);
    sTracksActivity activity = (sTracksActivity) this;
    touchOverlay.setOnTouchListener(new TouchHandler(3, activity));

    mainView.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener());

    PackageManager packagemanager = getPackageManager();

    // Each lookup has its own try block because getPackageInfo throws when a package is not
    // installed. A missing package leaves its version field unchanged, and the remaining packages
    // are still probed.
    try {
      PackageInfo packageinfo = packagemanager.getPackageInfo("com.dsi.ant.plugins.antplus", 0);
      if (packageinfo != null) {
        antPluginsVersion = packageinfo.versionName;
      }
    } catch (Exception exception) {
    }

    try {
      PackageInfo packageinfo = packagemanager.getPackageInfo("com.dsi.ant.service.socket", 0);
      if (packageinfo != null) {
        antRadioVersion = packageinfo.versionName;
      }
    } catch (Exception exception) {
    }

    try {
      PackageInfo packageinfo = packagemanager.getPackageInfo("com.dsi.ant.server", 0);
      if (packageinfo != null) {
        antHalVersion = packageinfo.versionName;
      }
    } catch (Exception exception) {
    }

    try {
      PackageInfo packageinfo = packagemanager.getPackageInfo("com.dsi.ant.usbservice", 0);
      if (packageinfo != null) {
        antUsbVersion = packageinfo.versionName;
      }
    } catch (Exception exception) {
    }

    logMessage("ANT SERVICES");
    logMessage("ant_radio_version = " + antRadioVersion);
    logMessage("ant_hal_version = " + antHalVersion);
    logMessage("ant_usb_version = " + antUsbVersion);
    logMessage("ant_plugins_version = " + antPluginsVersion);
    // Only the plugins package decides antEnabled. The radio, HAL and USB versions are only logged
    // here.
    antEnabled = antPluginsVersion != null;

    logMessage("");

    // The strava client receives tmpDir, so it must be created after the folder setup above.
    strava = new StravaClient(activity, 0);
    strava.tmpDir = tmpDir;

    // The title height in dp scales with display height and is clamped to 35..50. A 640 dp display
    // gives 640/17 = 37, while 1000 dp gives 58, which is clamped to 50.
    titleHeight = (int) (displayHeightDp / 17f);
    if (titleHeight < 35)
      titleHeight = 35;
    if (titleHeight > 50)
      titleHeight = 50;

    titleBar = (LinearLayout) findViewById(2131100094);
    // The title bar height is written into its existing LayoutParams after conversion from dp to
    // pixels.
    titleBar.getLayoutParams().height = dpToPx(titleHeight);

    titleText = (TextView) findViewById(2131100103);
    titleText.setClickable(true);

    titleIcon1 = (ImageView) findViewById(2131100096);
    titleIcon2 = (ImageView) findViewById(2131100097);
    titleIcon3 = (ImageView) findViewById(2131100098);
    titleIcon4 = (ImageView) findViewById(2131100099);
    titleIcon5 = (ImageView) findViewById(2131100100);
    titleIcon5.setClickable(false);

    titleProgress = (ProgressBar) findViewById(2131100102);

    menuButton = (ImageButton) findViewById(2131100101);

    // The title text and the menu button share handler classes that are told apart by their mode
    // argument, 1 or 0 for the title and 1 for the button.
    titleText.setOnTouchListener(new TouchHandler(1, activity));

    titleText.setOnClickListener(new ClickHandler(activity, 0));
    titleText.setOnLongClickListener(new LongClickHandler(0, activity));

    menuButton.setOnClickListener(new ClickHandler(activity, 1));
    menuButton.setOnLongClickListener(new LongClickHandler(1, activity));

    // updateInterval is scaled by 0.001 before it is passed on, so 1000 becomes 1.0.
    deviceManager = new DeviceManager(activity, activity, programFolder, 0.001F * updateInterval);

    // Developer mode changes both the server host and the app name given to deviceManager.
    if (sTracksRoot.developerMode) {
      deviceManager.setServer(developerHost);
      deviceManager.setAppName("stracks_devel");
    } else {
      deviceManager.setServer(serverHost);
      deviceManager.setAppName("stracks");
    }

    deviceManager.versionName = versionName;
    // The same sTracksPrefsFile is read again by setupLayout for the layout settings.
    deviceManager.prefs = deviceManager.context.getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
    releaseNotes = new ReleaseNotes();
    assetWrapper.copyAssetToFile(releaseNotesFile, "Release-Notes.txt");

    Typeface.createFromAsset((AssetManager) assetWrapper.source, "fonts/Roboto-Regular.ttf");

    // The literal is a fallback that stays in place when getDefaultUserAgent throws. The value is
    // logged and later handed to the map view in setupLayout.
    userAgent = "Mozilla/5.0 (Linux; Android 13; Pixel 5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/104.0.0.0 Mobile Safari/537.36";
    try {
      userAgent = WebSettings.getDefaultUserAgent(this);
    } catch (Exception exception) {}

    logMessage("");
    logMessage(((new StringBuilder()).append("user agent: ").append(userAgent).toString()));
    logMessage("");
    logMessage("Manifest Permissions");

    try {
      // requestedPermissions lists what the manifest declares, not what has been granted, so
      // installPackagesPermission reflects the declaration alone. This loop only ever sets it to
      // true.
      String permissions[] = packagemanager.getPackageInfo(appPackageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
      if (permissions != null) {
        int j = 0;
        while (j < permissions.length) {
          String permission = permissions[j];
          // Entries outside the android.permission prefix are skipped and not logged.
          if (permission.startsWith("android.permission.")) {
            String name = permission.replace("android.permission.", "");
            logMessage(name);

            if (name.equals("INSTALL_PACKAGES")) {
              installPackagesPermission = true;
            }
          }

          j++;
        }
      }
    } catch (Exception exception) {
    }

    logMessage("");

    if (installPackagesPermission) {
      logMessage("INSTALL_PACKAGES = YES");
    } else {
      logMessage("INSTALL_PACKAGES = NO");
    }

    logMessage("");

    PermissionChecker checker = permissionChecker;
    // Unlike the loop above, this asks the package manager whether the permission is actually
    // granted.
    if (checker.packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, checker.packageName) == PackageManager.PERMISSION_GRANTED) {
      logMessage("WRITE_EXTERNAL_STORAGE: YES");
    } else {
      logMessage("WRITE_EXTERNAL_STORAGE: NO");
    }

    logMessage("");
    logFilePath(programFolder, "program_folder");

    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    logMessage("");
    logMessage(((new StringBuilder()).append("developer mode = ").append(sTracksRoot.developerMode).toString()));
    logMessage("");
    logMessage(((new StringBuilder()).append("ANDROID     ").append(Build.VERSION.RELEASE).toString()));
    logMessage(((new StringBuilder()).append("SDK         ").append(Build.VERSION.SDK_INT).toString()));
    logMessage(((new StringBuilder()).append("BOARD       ").append(Build.BOARD).toString()));
    logMessage(((new StringBuilder()).append("BRAND       ").append(Build.BRAND).toString()));
    logMessage(((new StringBuilder()).append("DEVICE      ").append(Build.DEVICE).toString()));
    logMessage(((new StringBuilder()).append("DISPLAY     ").append(Build.DISPLAY).toString()));
    logMessage(((new StringBuilder()).append("ID          ").append(Build.ID).toString()));
    logMessage(((new StringBuilder()).append("MODEL       ").append(Build.MODEL).toString()));
    logMessage(((new StringBuilder()).append("PRODUCT     ").append(Build.PRODUCT).toString()));
    logMessage(((new StringBuilder()).append("TAGS        ").append(Build.TAGS).toString()));
    logMessage(((new StringBuilder()).append("TIME        ").append(Build.TIME).toString()));

    logMessage("");
    logMessage(((new StringBuilder()).append("ANDROID_ID  ").append(androidId).toString()));
    logMessage("");
    logMessage(((new StringBuilder()).append("saved state =  ").append(savedState).toString()));
    logMessage("");
    logFormatted("Display Width  %4d px / %3.0f dp", displayWidth, displayWidthDp);
    logFormatted("Display Height %4d px / %3.0f dp", displayHeightPx, displayHeightDp);
    logFormatted("Real    Height %4d px / %3.0f dp", realHeightPx, realHeightDp);
    logMessage("");
    logFormatted("fontScale = %.2f", getResources().getConfiguration().fontScale);
    logMessage("");

    Runtime runtime = Runtime.getRuntime();

    // Bytes divided by 1048576 give MB. maxMemory keeps this MB value because setupLayout compares
    // it with 32 to decide the tile cache size.
    maxMemory = runtime.maxMemory() / 1048576F;
    logFormatted("Max  Memory: %5.2f MB", maxMemory);
    logFormatted("Free Memory: %5.2f MB", runtime.freeMemory() / 1048576F);
    logMessage("");

    logMessage("Free Space");

    {
      File internalDir = getFilesDir();
      StatFs statfs = new StatFs(internalDir.getPath());
      // Block count times block size gives bytes. The long multiplication happens before the float
      // division into MB.
      long total = statfs.getBlockCountLong() * statfs.getBlockSizeLong();
      long available = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();

      logFormatted("internal : %.0f / %.0f MB", available / 1048576F, total / 1048576F);
    }

    {
      File externalDirs[] = getExternalFilesDirs(null);
      int i = 0;
      // i only advances for non-null entries, so the sdcard numbering skips unmounted volumes.
      for (File dir : externalDirs) {
        if (dir != null) {
          StatFs statfs = new StatFs(dir.getPath());
          long total = statfs.getBlockCountLong() * statfs.getBlockSizeLong();
          long available = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();

          logFormatted("sdcard-%d : %.0f / %.0f MB", i, available / 1048576F, total / 1048576F);
          i++;
        }
      }
    }

    logMessage("");

    deviceModel = Build.MODEL;

    ULocale ulocale = ULocale.getDefault();
    // countryCode starts from the default locale and may be replaced by the SIM country below.
    countryCode = ulocale.getCountry();
    logMessage("Locale Country Code: " + countryCode);
    languageCode = ulocale.getLanguage();
    logMessage("Locale Language Code: " + languageCode);

    TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A ready SIM's country replaces the locale country.
    if (telephonymanager.getSimState() == TelephonyManager.SIM_STATE_READY) {
      countryCode = telephonymanager.getSimCountryIso();
      logMessage("Simcard Country Code: " + countryCode);
    }

    // unitSystem is 1 for locales that use the US measurement system and 0 otherwise. The charts
    // in setupLayout switch their axis factors when it is 1.
    if (LocaleData.getMeasurementSystem(ulocale).equals(LocaleData.MeasurementSystem.US))
      unitSystem = 1;
    else
      unitSystem = 0;

    String product = Build.PRODUCT;
    // This is a plain string match, so only products named exactly google_sdk or sdk count as
    // emulators.
    isEmulator = product.equals("google_sdk") || product.equals("sdk");

    logMessage("");
    logMessage("EMULATOR = " + isEmulator);
    logMessage("");

    sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));

    logMessage("Sensors:");

    List sensorlist = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (int i = 0; i < sensorlist.size(); i++) {
      // Indexes are zero-padded to two digits, for example Sensor-03.
      logMessage(format("Sensor-%02d: ", i) + ((Sensor) sensorlist.get(i)).getName());
    }

    logMessage("");

    // When there is no pressure sensor, the barometer altitude source can never be selected.
    pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    if (pressureSensor == null) {
      logMessage("NO BAROMETER SENSOR");
    }

    orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

    sensorListener = new SensorListener(activity, 0);

    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    // bluetoothAdapter stays null when the device lacks the Bluetooth LE feature or no
    // BluetoothManager is returned. The status message below covers both cases.
    bluetoothAdapter = null;
    if (packagemanager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      BluetoothManager bluetoothmanager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
      if (bluetoothmanager != null) {
        bluetoothAdapter = bluetoothmanager.getAdapter();
      }
    }

    if (bluetoothAdapter == null) {
      showStatus("Bluetooth not supported.", false);
    }


    // Settings must be loaded first. useBarometerAltitude, useSrtm3Altitude, gpsMinDistance,
    // gpsMinTime and pendingUpload all come from readConfig.
    readConfig();
    // The barometer (2) needs both a pressure sensor and the setting. Otherwise SRTM3 (1) is used
    // if enabled, else 0. For example, useBarometerAltitude with no sensor and useSrtm3Altitude
    // set gives 1.
    if (pressureSensor != null && useBarometerAltitude)
      altitudeSource = 2;
    else if (useSrtm3Altitude)
      altitudeSource = 1;
    else
      altitudeSource = 0;
    locationState = new LocationState();
    locationState.minDistance = gpsMinDistance;
    locationState.minTime = gpsMinTime;
    // pendingUpload is filled by readConfig. A non-empty value starts a WorkerTask with mode 14 on
    // the strava client.
    if (!pendingUpload.equals(""))
      new WorkerTask(14, strava).startWorker();

    locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
    // Without fine location permission no status callback is registered, and both last-known
    // lookups below yield null, so lastKnownLocation ends up null.
    boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!granted) {
      logMessage("ACCESS_FINE_LOCATION: NO");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NotificationStyleHelper.registerGnssStatusCallback(locationManager, new GpsStatusHandler(activity));
    } else {
      locationManager.addGpsStatusListener(new GpsStatusListener(activity));
    }

    // Both receivers are LocationReceiver instances told apart by their mode argument. Only
    // updateReceiver is registered here, for the two STRACKS_UPDATE actions.
    locationReceiver = new LocationReceiver(activity, 0);
    updateReceiver = new LocationReceiver(activity, 1);

    IntentFilter intentfilter = new IntentFilter();
    intentfilter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
    intentfilter.addAction("STRACKS_UPDATE_TRACKPOINT");

    // From API 26 registration goes through NotificationCompatFactory; older releases use the
    // plain registerReceiver call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompatFactory.registerReceiver(activity, updateReceiver, intentfilter);
    } else {
      registerReceiver(updateReceiver, intentfilter);
    }

    String last_loc_provider = "gps";
    Location loc_gps = granted ? locationManager.getLastKnownLocation(last_loc_provider) : null;
    Location loc_net = granted ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

    // A missing fix counts as time 0. The switch below needs the network time to be strictly
    // greater, so a tie keeps the gps fix. For example, gps 1000 and net 1000 keep gps, while gps
    // null and net 5 pick net.
    long netTime;
    if (loc_net == null)
      netTime = 0L;
    else
      netTime = loc_net.getTime();

    long gpsTime;
    if (loc_gps == null)
      gpsTime = 0L;
    else
      gpsTime = loc_gps.getTime();

    lastKnownLocation = loc_gps;

    // prefer the more recent of the two providers
    if (netTime > gpsTime) {
      lastKnownLocation = loc_net;
      last_loc_provider = "net";
    }

    logMessage("");

    if (lastKnownLocation == null)
      logMessage("Last Known Location: null");
    else {
      logMessage("Last Known Location: ".concat(last_loc_provider));
      logMessage(format("%.6f / %.6f / %3.0f acc: %.0f",
          lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), lastKnownLocation.getAltitude(), lastKnownLocation.getAccuracy()));
    }
  }

  /**
   * Builds the visible screen from the fields initActivity prepared. It measures the top margin,
   * creates the nine area views, configures four line charts and two bar charts, creates the map
   * and its overlay, and sizes the three bottom buttons. It then restores per-area preferences
   * before setting layoutReady, connects to the data service if needed, and may upload a crash
   * report. Finally it resumes a saved track, handles the launch intent or starts a worker task.
   */
  public final void setupLayout() {

    logMessage("");
    logMessage(format("ACTIVITY START  t = %d msec", System.currentTimeMillis() - startTime));

    logMessage("");
    logMessage("layout_init ");
    logMessage("");

    // Reset here so that a value left from an earlier run cannot short-circuit the fallback chain
    // below.
    statusBarHeight = 0;

    Window window = getWindow();
    int contentTop = window.findViewById(android.R.id.content).getTop();
    logMessage("contentViewTop:    " + contentTop);

    Rect rect = new Rect();
    window.getDecorView().getWindowVisibleDisplayFrame(rect);
    logMessage("frameRect.top:     " + rect.top);

    Resources resources = getResources();
    // getIdentifier returns 0 when the resource does not exist, which leaves resourceHeight at 0.
    int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
    int resourceHeight = 0;
    if (identifier > 0) {
      resourceHeight = resources.getDimensionPixelSize(identifier);
    }
    logMessage("resource_height:   " + resourceHeight);

    // Each source is used only if the ones before it gave 0: the content view top, then the
    // visible frame top, then the system dimension. For example, contentTop 0, rect.top 63 and a
    // resource of 72 give 63.
    if (statusBarHeight == 0)
      statusBarHeight = contentTop;
    if (statusBarHeight == 0)
      statusBarHeight = rect.top;
    if (statusBarHeight == 0)
      statusBarHeight = resourceHeight;

    // status bar hidden
    if ((mainView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
      statusBarHeight = 0;
    }

    logMessage("status_bar_height: " + statusBarHeight);
    logMessage("");
    logMessage("title_height: dip = " + titleHeight);
    logMessage("title_height: pix = " + dpToPx(titleHeight));
    // screenMarginTop is in pixels. For example, a 63 px status bar plus a title for which dpToPx
    // returns 74 gives 137.
    screenMarginTop = statusBarHeight + dpToPx(titleHeight);
    logMessage("screen_margin_top: " + screenMarginTop);

    titleIcon1.setVisibility(View.GONE);
    titleIcon2.setVisibility(View.GONE);
    titleIcon3.setVisibility(View.GONE);
    titleIcon4.setVisibility(View.GONE);
    titleIcon5.setVisibility(View.GONE);
    // Areas 0 to 2 are empty LinearLayouts, 3 holds the map layout and 4 the metric panel. Areas 5
    // to 8 inflate one layout resource four times, for the altitude, heart rate, power and speed
    // panels.
    areaViews[0] = new LinearLayout(this);
    areaViews[1] = new LinearLayout(this);
    areaViews[2] = new LinearLayout(this);
    areaViews[3] = inflater.inflate(2131230781, null);
    areaViews[4] = inflater.inflate(2131230760, null);
    areaViews[5] = inflater.inflate(2131230780, null);
    areaViews[6] = inflater.inflate(2131230780, null);
    areaViews[7] = inflater.inflate(2131230780, null);
    areaViews[8] = inflater.inflate(2131230780, null);

    mapLayout = ((RelativeLayout) areaViews[3].findViewById(2131099927));

    mapInfoText = ((TextView) mapLayout.findViewById(2131099841));
    mapInfoText.setOnTouchListener(new TouchFeedback(5));
    sTracksActivity activity = (sTracksActivity) this;
    mapInfoText.setOnClickListener(new ActionClickListener(activity, 0));
    mapStatusText = ((TextView) mapLayout.findViewById(2131099842));
    mapStatusText.setOnTouchListener(new TouchFeedback(3));
    mapStatusText.setOnClickListener(new ActionClickListener(activity, 1));
    mapInfoIcon = ((ImageView) mapLayout.findViewById(2131099840));
    mapInfoIcon.setOnTouchListener(new TouchFeedback(4));
    mapInfoIcon.setOnClickListener(new ActionClickListener(activity, 2));

    metricPanel = ((LinearLayout) areaViews[4]);
    altitudePanel = ((LinearLayout) areaViews[5]);
    heartRatePanel = ((LinearLayout) areaViews[6]);
    powerPanel = ((LinearLayout) areaViews[7]);
    speedPanel = ((LinearLayout) areaViews[8]);

    // Charts are 30 dp narrower than the display width in pixels.
    int chartWidth = displayWidth - dpToPx(30F);

    // Views are looked up inside each panel rather than on the activity, because panels 5 to 8
    // come from one layout and share the same child ids.
    altitudeChart = ((LineChartView) altitudePanel.findViewById(2131099923));
    altitudeChart.setContentDescription(altitudeLabel);
    altitudeTitle = ((TextView) altitudePanel.findViewById(2131099756));
    altitudeTitle.setText(altitudeLabel);
    ImageButton imagebutton = (ImageButton) altitudePanel.findViewById(2131099761);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 3));
    // On every chart panel this button is hidden outside developer mode. Only on the altitude
    // panel does it also get a click handler.
    if (!sTracksRoot.developerMode)
      imagebutton.setVisibility(View.GONE);
    altitudeChart.getLayoutParams().width = chartWidth;
    ChartViewVerticalLabels altitudeLabels = (ChartViewVerticalLabels) altitudePanel.findViewById(2131100117);
    imagebutton = (ImageButton) altitudePanel.findViewById(2131099755);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 4));
    imagebutton = (ImageButton) altitudePanel.findViewById(2131099754);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 5));
    altitudeChart.verticalLabels = altitudeLabels;
    altitudeTitle.setText(altitudeLabel);
    altitudeChart.marginLeft = 0.1F;
    altitudeChart.marginBottom = 0.06F;
    altitudeChart.gridColor = -5592406;
    // Line widths scale with display width. At 1080 px the altitude series are 4.5 px wide, while
    // the other charts use 1080/360 = 3 px for their first series and 6 px for the wider second
    // one.
    altitudeChart.addSeries(displayWidth / 240F, -43691, 0);
    altitudeChart.addSeries(displayWidth / 240F, -11184641, 0);
    altitudeChart.addSeries(displayWidth / 240F, -137, 0);
    altitudeChart.addSeries(displayWidth / 240F, -1, -2130706433);
    altitudeChart.showLegend = true;
    altitudeChart.gridLines = 9;
    altitudeChart.gridStep = 100;
    altitudeChart.labelSize = 11;

    // Only the first three altitude series are smoothed and filled; the fourth keeps its defaults.
    for (int i = 0; i < 3; i++) {
      altitudeChart.series.get(i).smooth = true;
      altitudeChart.series.get(i).filled = true;
    }

    // In US units the x axis uses the kilometre-to-mile factor and the y axis the metre-to-foot
    // factor.
    if (unitSystem == 1) {
      ChartView chartview = altitudeChart;
      chartview.xFactor = 0.621371192D;
      chartview.yFactor = 3.280839895D;
    }

    speedChart = ((LineChartView) speedPanel.findViewById(2131099923));
    speedChart.setContentDescription(speedLabel);
    speedTitle = ((TextView) speedPanel.findViewById(2131099756));
    speedTitle.setText(speedLabel);
    imagebutton = (ImageButton) speedPanel.findViewById(2131099761);
    if (!sTracksRoot.developerMode)
      imagebutton.setVisibility(View.GONE);
    speedChart.getLayoutParams().width = chartWidth;
    ChartViewVerticalLabels speedLabels = (ChartViewVerticalLabels) speedPanel.findViewById(2131100117);
    imagebutton = (ImageButton) speedPanel.findViewById(2131099755);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 6));
    imagebutton = (ImageButton) speedPanel.findViewById(2131099754);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 7));
    speedChart.verticalLabels = speedLabels;
    speedTitle.setText(speedLabel);
    speedChart.marginLeft = 0.1F;
    speedChart.marginBottom = 0.06F;
    speedChart.gridColor = -5592406;
    float lineWidth = displayWidth / 360F;
    speedChart.addSeries(lineWidth, -14659344, -2130706433);
    float wideLineWidth = 2.0F * lineWidth;
    speedChart.addSeries(wideLineWidth, Color.YELLOW, 0);
    speedChart.showLegend = true;
    speedChart.series.get(0).filled = true;
    speedChart.gridLines = 12;
    speedChart.gridStep = 5;
    speedChart.labelSize = 12;
    // Speed has a fixed 0..60 y range with autoRangeY off, so the axis does not rescale to the
    // data.
    speedChart.minY = 0.0F;
    speedChart.maxY = 60.0F;
    speedChart.autoRangeY = false;

    // Speed converts both axes with the kilometre-to-mile factor.
    if (unitSystem == 1) {
      ChartView chartview = speedChart;
      chartview.xFactor = 0.621371192D;
      chartview.yFactor = 0.621371192D;
    }

    heartRateChart = ((LineChartView) heartRatePanel.findViewById(2131099923));
    heartRateChart.setContentDescription(heartRateLabel);
    heartRateTitle = ((TextView) heartRatePanel.findViewById(2131099756));
    heartRateTitle.setText(heartRateLabel);
    imagebutton = (ImageButton) heartRatePanel.findViewById(2131099761);
    if (!sTracksRoot.developerMode)
      imagebutton.setVisibility(View.GONE);
    heartRateChart.getLayoutParams().width = chartWidth;
    ChartViewVerticalLabels heartRateLabels = (ChartViewVerticalLabels) heartRatePanel.findViewById(2131100117);
    imagebutton = (ImageButton) heartRatePanel.findViewById(2131099755);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 8));
    imagebutton = (ImageButton) heartRatePanel.findViewById(2131099754);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 9));
    heartRateChart.verticalLabels = heartRateLabels;
    heartRateTitle.setText(heartRateLabel);
    heartRateChart.marginLeft = 0.1F;
    heartRateChart.marginBottom = 0.06F;
    heartRateChart.gridColor = -5592406;
    heartRateChart.addSeries(lineWidth, -14659344, -2130706433);
    heartRateChart.addSeries(wideLineWidth, Color.YELLOW, 0);
    heartRateChart.gridLines = 12;
    heartRateChart.gridStep = 5;
    heartRateChart.labelSize = 11;
    heartRateChart.showLegend = true;
    heartRateChart.series.get(0).smooth = true;
    heartRateChart.series.get(0).filled = true;

    // Heart rate keeps yFactor 1.0, so only the distance axis is converted.
    if (unitSystem == 1) {
      ChartView chartview = heartRateChart;
      chartview.xFactor = 0.621371192D;
      chartview.yFactor = 1.0D;
    }

    powerChart = ((LineChartView) powerPanel.findViewById(2131099923));
    powerChart.setContentDescription(powerLabel);
    TextView powerTitle = (TextView) powerPanel.findViewById(2131099756);
    powerTitle.setText(powerLabel);
    imagebutton = (ImageButton) powerPanel.findViewById(2131099761);
    if (!sTracksRoot.developerMode) {
      imagebutton.setVisibility(View.GONE);
    }
    powerChart.getLayoutParams().width = chartWidth;
    ChartViewVerticalLabels powerLabels = (ChartViewVerticalLabels) powerPanel.findViewById(2131100117);
    imagebutton = (ImageButton) powerPanel.findViewById(2131099755);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 10));
    imagebutton = (ImageButton) powerPanel.findViewById(2131099754);
    imagebutton.setOnClickListener(new ActionClickListener(activity, 11));
    powerChart.verticalLabels = powerLabels;
    powerTitle.setText(powerLabel);
    powerChart.marginLeft = 0.1F;
    powerChart.marginBottom = 0.06F;
    powerChart.gridColor = Color.GRAY;
    powerChart.addSeries(lineWidth, -14659344, -2130706433);
    powerChart.addSeries(wideLineWidth, Color.YELLOW, 0);
    powerChart.minY = 0.0F;
    // Power is fixed at 0..300 with gridStep 50. In US units only its x axis is converted.
    powerChart.maxY = 300.0F;
    powerChart.autoRangeY = false;
    powerChart.gridLines = 12;
    powerChart.gridStep = 50;
    powerChart.labelSize = 11;
    powerChart.showLegend = true;
    powerChart.series.get(0).filled = true;

    if (unitSystem == 1) {
      ChartView chartview = powerChart;
      chartview.xFactor = 0.621371192D;
      chartview.yFactor = 1.0D;
    }

    leftBarChart = ((BarChartView) metricPanel.findViewById(2131099713));
    leftBarTitle = ((TextView) metricPanel.findViewById(2131099757));
    leftBarValue = ((TextView) metricPanel.findViewById(2131099758));
    leftBarTitle.setText(barChartLabel);
    leftBarChart.addSeries(lineWidth, -3407753, 0);
    int barMax = barChartMax;
    leftBarChart.minY = 0.0F;
    leftBarChart.maxY = barMax;
    leftBarChart.autoRangeY = false;
    leftBarChart.marginTop = 0.14F;
    leftBarChart.marginBottom = 0.075F;
    leftBarChart.marginLeft = 0.11F;
    leftBarChart.gridColor = Color.GRAY;

    // label every second step of 5
    int steps = barMax / 5;
    for (int i = 0; i <= steps; i++) {
      if (i % 2 == 0) {
        String label = format("%d", barMax - i * 5);
        leftBarChart.yLabels.add(label);
      } else {
        leftBarChart.yLabels.add("");
      }
    }

    rightBarChart = ((BarChartView) metricPanel.findViewById(2131099714));
    rightBarTitle = ((TextView) metricPanel.findViewById(2131099759));
    rightBarValue = ((TextView) metricPanel.findViewById(2131099760));
    rightBarTitle.setText(barChartLabel);
    rightBarTitle.setText(barChartLabel);
    rightBarChart.addSeries(lineWidth, -3407753, 0);
    rightBarChart.minY = 0.0F;
    rightBarChart.maxY = barMax;
    rightBarChart.autoRangeY = false;
    rightBarChart.marginTop = 0.14F;
    rightBarChart.marginBottom = 0.075F;
    rightBarChart.marginLeft = 0.11F;
    rightBarChart.gridColor = Color.GRAY;
    // The right chart gets the same labels, built from the same steps and barMax.
    for (int i = 0; i <= steps; i++)
      if (i % 2 == 0) {
        String label = format("%d", barMax - i * 5);
        rightBarChart.yLabels.add(label);
      } else {
        rightBarChart.yLabels.add("");
      }

    rightBarChart.setOnClickListener(new ActionClickListener(activity, 12));
    mapContainer = ((LinearLayout) mapLayout.findViewById(2131099928));

    // The local variable shadows the field and points at the external maps folder only when
    // mapExternalSd is set and a secondary volume was found. The field itself is not changed.
    File mapsFolder = this.mapsFolder;
    if (mapExternalSd && externalMapsFolder != null)
      mapsFolder = externalMapsFolder;
    logMessage("setup_map");
    logMessage("maps_dir = " + mapsFolder.getPath());
    mapView = new MainMapView(activity, activity, mapTileSource, mapsFolder);
    setMapType(mapTileSource);
    MainMapView mainmapview = mapView;
    mainmapview.debugOverlay = sTracksRoot.developerMode;
    String agent = userAgent;
    mainmapview.log("MapView: user_agent = " + agent);
    mainmapview.userAgent = agent;
    BaseMapView basemapview = mapView;
    basemapview.user = mapUser;
    basemapview.key = mapKey;
    // The map starts at zoom 14. It is centred on the last known fix only when one exists;
    // otherwise setCenter is not called.
    basemapview.setZoom(14);
    Location location = lastKnownLocation;
    if (location != null)
      mapView.setCenter(location.getLatitude(), location.getLongitude());
    mapContainer.addView(mapView, 0);
    // The overlay and the map view hold references to each other, so both links are set before
    // postInvalidate schedules a redraw.
    TrackOverlay overlay = new TrackOverlay(activity, activity);
    trackOverlay = overlay;
    overlay.srtmDir = srtm3Folder;
    MainMapView view = mapView;
    view.overlay = overlay;
    overlay.mapView = view;
    view.postInvalidate();
    setMapType(mapTileSource);
    // The overlay receives the last known fix, or homeLocation when there is none.
    if (lastKnownLocation != null)
      trackOverlay.setLocation(lastKnownLocation, true);
    else
      trackOverlay.setLocation(homeLocation, true);
    trackOverlay.overlayMode = overlayMode;
    // A heap limit below 32 MB turns the tile cache off. For example, maxMemory 24 gives 0, while
    // 256 gives tileCacheSize.
    if (maxMemory >= 32F)
      trackOverlay.tileCacheSize = tileCacheSize;
    else
      trackOverlay.tileCacheSize = 0;
    // The three stored widths are halved before use, so 8 becomes 4.0.
    trackOverlay.trackWidth = 0.5F * mapTrackWidth;
    trackOverlay.courseWidth = 0.5F * mapCourseWidth;
    trackOverlay.routeWidth = 0.5F * routeWidth;
    trackOverlay.showDirection = showDirection;
    // On satellite maps the track is drawn yellow whatever mapTrackColor holds. The course colour
    // is not switched.
    if (mapView.isSatellite())
      trackOverlay.trackColor = Color.YELLOW;
    else
      trackOverlay.trackColor = mapTrackColor;
    trackOverlay.courseColor = mapCourseColor;
    trackOverlay.drawTrack = drawTrack;
    trackOverlay.drawCourse = drawCourse;
    trackOverlay.home = homeLocation;
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 2131034212);
    trackOverlay.positionBitmap = bitmap;
    bitmap = BitmapFactory.decodeResource(getResources(), 2131034303);
    trackOverlay.markerBitmap = bitmap;
    // Button height in dp is a ninth of the display height. For example, 640 dp gives 71, which
    // the cap below reduces to 70.
    buttonHeight = (int) (displayHeightDp / 9F);

    // In multi-window mode a height below 48 is raised to 48, and a height from 48 to 57 is raised
    // to 58. Outside multi-window there is no minimum. The cap of 70 below applies in both cases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
      if (buttonHeight < 48)
        buttonHeight = 48;
      else
      if (buttonHeight < 58)
        buttonHeight = 58;
    }

    if (buttonHeight > 70)
      buttonHeight = 70;
    // Text size is the height divided by 2.5, with a floor of 23. For example, height 70 gives 28,
    // and height 48 gives 19, which is raised to 23.
    buttonTextSize = (int) (buttonHeight / 2.5F);
    if (buttonTextSize < 23)
      buttonTextSize = 23;
    logMessage("button_height  = " + buttonHeight);
    logMessage("button_text_sz  = " + buttonTextSize);
    leftButton = (Button) findViewById(2131099726);
    leftButton.setContentDescription("Button 1");
    leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    leftButton.getLayoutParams().height = dpToPx(buttonHeight);
    leftButton.setOnClickListener(new ActionClickListener(activity, 13));
    leftButton.setOnLongClickListener(new LongPressHandler(activity, 0));

    centerButton = (Button) findViewById(2131099727);
    centerButton.setContentDescription("Button 2");
    centerButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    centerButton.getLayoutParams().height = dpToPx(buttonHeight);
    centerButton.setOnClickListener(new ActionClickListener(activity, 14));
    centerButton.setOnLongClickListener(new LongPressHandler(activity, 1));

    rightButton = (Button) findViewById(2131099728);
    rightButton.setContentDescription("Button 3");
    rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    rightButton.getLayoutParams().height = dpToPx(buttonHeight);
    rightButton.setOnClickListener(new ActionClickListener(activity, 15));
    rightButton.setOnLongClickListener(new LongPressHandler(activity, 2));
    // updateButtons runs here and twice more below: after the saved button actions are applied and
    // after currentLayout is reset.
    updateButtons();
    mapWeatherButton = (ImageButton) mapLayout.findViewById(2131099744);
    mapWeatherButton.setImageBitmap(tintBitmap(2131034265, 80, 80, 80, 1.0F));
    mapWeatherButton.setContentDescription("Wetter");
    mapWeatherButton.setOnClickListener(new ActionClickListener(activity, 16));
    mapCenterButton = (ImageButton) mapLayout.findViewById(2131099733);
    mapCenterButton.setContentDescription("Home");
    mapCenterButton.setOnClickListener(new ActionClickListener(activity, 17));
    mapLayerButton = ((ImageButton) mapLayout.findViewById(2131099749));
    mapLayerButton.setContentDescription("Suche");
    mapLayerButton.setOnClickListener(new ActionClickListener(activity, 18));
    mapLockButton = (ImageButton) mapLayout.findViewById(2131099736);
    mapLockButton.setContentDescription("Lock");
    mapLockButton.setOnClickListener(new ActionClickListener(activity, 19));
    mapOrientationButton = ((ImageButton) mapLayout.findViewById(2131099742));
    mapOrientationButton.setContentDescription("Modus");
    mapOrientationButton.setOnClickListener(new ActionClickListener(activity, 20));
    mapMenuButton = ((ImageButton) mapLayout.findViewById(2131099741));
    mapMenuButton.setContentDescription("Menu");
    mapMenuButton.setOnClickListener(new ActionClickListener(activity, 21));
    zoomOutButton = (ImageButton) mapLayout.findViewById(2131099755);
    zoomOutButton.setContentDescription("Zoom Out");
    zoomOutButton.setOnClickListener(new ActionClickListener(activity, 22));
    zoomInButton = ((ImageButton) mapLayout.findViewById(2131099754));
    zoomInButton.setContentDescription("Zoom In");
    zoomInButton.setOnClickListener(new ActionClickListener(activity, 23));
    zoomFitButton = (ImageButton) mapLayout.findViewById(2131099753);
    zoomFitButton.setContentDescription("Zoom Fit");
    zoomFitButton.setOnClickListener(new ActionClickListener(activity, 24));
    updateCurrentLayout();

    logMessage("load layout");

    SharedPreferences sharedpreferences = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
    // Margin and radius default to 0 when their keys are absent. The border falls back to
    // defaultFieldBorder.
    fieldMargin = sharedpreferences.getInt("data_field_margin", 0);
    fieldRadius = sharedpreferences.getInt("data_field_radius", 0);
    fieldBorder = sharedpreferences.getInt("data_field_border", defaultFieldBorder);
    int v = 0;
    while (v < areaViews.length) {
      // Per-area keys are built by TextUtils.indexedKey from a prefix and the area index v.
      // Visibility is always read, with defaultAreaVisible[v] as the fallback.
      boolean visible = sharedpreferences.getBoolean(TextUtils.indexedKey("view_visible_", v), defaultAreaVisible[v]);
      areaVisible[v] = visible;
      logMessage(format("view  %d  visible = %b", v, areaVisible[v]));

      // Layout and colour keys are read on a normal start and after updates from version code 1670
      // or later. An update from an older version skips these keys and keeps whatever the arrays
      // already hold.
      if (!softwareUpdated || versionCodeOld >= 1670) {
        areaLayouts[v] = sharedpreferences.getInt(TextUtils.indexedKey("data_fields_", v), defaultAreaLayouts[v]);
        int color1 = sharedpreferences.getInt(TextUtils.indexedKey("data_bg_clr1_", v), defaultAreaColors[v][0]);
        int color2 = sharedpreferences.getInt(TextUtils.indexedKey("data_bg_clr2_", v), defaultAreaColors[v][1]);
        areaColors[v][0] = color1;
        areaColors[v][1] = color2;
      }

      int f = 0;
      while (f < 12) {
        // Up to 12 field slots per area are read under keys such as field-3-0. A missing key
        // returns -1 and leaves areaFields[v][f] as it was.
        int type = sharedpreferences.getInt(format("field-%d-%d", v, f), -1);
        if (type >= 0)
          areaFields[v][f] = type;
        f++;
      }

      v++;
    }

    // Saved actions are applied unless this is an update from a version code below 1690. Only
    // values 0 to 16 are accepted, so a stored 17 or a missing key leaves buttonActions[b]
    // unchanged.
    if (!softwareUpdated || versionCodeOld >= 1690) {
      for (int b = 0; b < buttonActions.length; b++) {
        int action = sharedpreferences.getInt((new StringBuilder()).append("button_action_").append(b).toString(), -1);
        if (action >= 0 && action < 17) {
          buttonActions[b] = action;
        }
      }
    }

    // An update from below 1793 writes action 12 into slot 10 after the saved values were applied,
    // so this value overrides whatever was stored for that slot.
    if (softwareUpdated && versionCodeOld < 1793)
      buttonActions[10] = 12;

    updateButtons();
    applyLayout();

    // buildArea runs for every non-null area view; indexes 0 to 8 were assigned earlier in this
    // method.
    for (int i = 0; i < areaViews.length; i++)
      if (areaViews[i] != null) {
        buildArea(i);
      }
    currentLayout = 0;
    updateButtons();
    updateDisplay();

    // layoutReady is set only after the areas are built and the display is updated, and before
    // updateTitle runs.
    layoutReady = true;
    updateTitle();

    // A data service that is not running is sent a connect command. An existing resume file only
    // adds a status message first.
    if (!isDataServiceRunning()) {
      if (resumeFile.exists()) {
        showStatus("Restart Service", false);
      }
      logMessage("startDataService: connect");
      sendServiceCommand("connect", null, null);
    }

    checkState();
    // A crash report is uploaded only when a user name is set and crash_report.txt exists in
    // programFolder. It runs as a TypedTask with mode 3 on a BackgroundTask aimed at serverHost
    // and serverPath.
    if (!userName.equals("") && crashReportFile.exists()) {
      showStatus("Sending Crash Report", false);
      BackgroundTask uploadrequest = new BackgroundTask(activity, activity, versionNumber, 0);
      uploadrequest.host = serverHost;
      uploadrequest.port = 9667;
      uploadrequest.setDirectory(serverPath);
      uploadrequest.user = userName;
      uploadrequest.password = "no_check";
      (new TypedTask(activity, uploadrequest, 3)).startWorker();
    }

    // A saved current track takes priority. It is reloaded together with the current course file,
    // and the method returns without handling the intent, starting the worker or writing the final
    // timing log.
    if (resumeFile.exists()) {
      loadGpsTrack(resumeFile, currentCourseFile, true);
      return;
    }

    // With no track to resume, a leftover current course file is deleted.
    if (currentCourseFile.exists())
      currentCourseFile.delete();
    // If handleIntent reports the intent as handled, the method returns before starting WorkerTask
    // 10 and before the closing log lines.
    if (handleIntent(getIntent()))
      return;
    (new WorkerTask(10, activity)).startWorker();
    logMessage("");
    logMessage(format("ACTIVITY START finished t = %d msec", System.currentTimeMillis() - startTime));
    logMessage("");
  }
}
