/*
 * Holds the state that the start-up and page layers read and write, declares the screen hooks
 * those layers implement, and adds account and navigation actions on top of the settings screen.
 * The nine-area model is a set of arrays indexed by area 0..8, with twelve field slots per area.
 * areaAt maps the pager's endless positions onto only the areas marked visible. The account dialog
 * keeps its three edits in fields that outlive the dialog, and newServerClient reads userName and
 * password at the moment it is called. exitApp finishes any running recording before it stops the
 * data service and closes the activity.
 */
package com.cyratia.stracks;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.DialogBuilder;
import app.dialog.ItemPopupMenu;

import dialog.ProgressPopup;

import app.map.MapTimerTask;

import com.cyratia.activity.WayPointListActivity;
import com.cyratia.service.DataService;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share1.ant.AntSensorDialog;
import com.cyratia.share1.ant.AssetWrapper;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import java.io.File;

import support.ClickHandler;
import support.LocationReceiver;
import support.LocationState;
import support.MainMapView;
import support.MenuBuilder;
import support.PermissionChecker;
import support.ReleaseNotes;
import support.SensorListener;

import net.BackgroundTask;

import ui.DataFieldListener;

/**
 * Account layer of the main activity, and the state the start-up (sTracksInit) and the page
 * layout (sTracksLayout) share: views, the nine-area layout model, labels and live values.
 */
public abstract class sTracksAccount extends sTracksConfig {

    // account
    public String accountEmail = "";
    public String newPasswordText = "New password sent.";
    public String emailMissingText = "E-Mail address missing.";
    /**
     * Set anew each time showAccountDialog opens, so they always hold the inputs of the latest
     * account dialog.
     */
    public EditText accountUserEdit, accountPasswordEdit, accountEmailEdit;
    public Location pendingLocation;

    // version and start-up
    public long startTime, installTime, updateTime;
    /**
     * Both stay empty until onCreate reads the package info; a failed lookup leaves versionName
     * empty.
     */
    public String versionName = "", appPackageName = "";
    public int targetSdk;
    public Bundle savedState;

    // display (px / dp) and the heights of the screen parts
    public int displayHeightPx, realHeightPx;
    /**
     * The dp values are the pixel sizes divided by the display density, as computed in onCreate.
     */
    public float displayWidthDp, displayHeightDp, realHeightDp;
    public int statusBarHeight, screenMarginTop, titleHeight, buttonHeight, buttonTextSize;
    /**
     * applyLayout sets toolbarHeight to the sum of the title, status row and button heights, and
     * sets pagerHeight back to zero.
     */
    public int toolbarHeight, multiWindowInset, pagerHeight;
    public float statusTextSize = 40.0f;
    public float maxMemory;

    // folders and files
    public File sdRoot, filesDir, appExtFilesDir, secondaryFilesDir, programFolder, tmpDir, gpsDir, exportDir;
    public File tracksTrashDir, tracksServerDir, coursesTrashDir, coursesServerDir, photosDir;
    public File releaseNotesFile, currentCourseFile, logFile, logSaveFile, serviceLogFile, btDevicesFile;

    // environment
    public String antPluginsVersion, antRadioVersion, antHalVersion, antUsbVersion;
    public String userAgent, deviceModel, languageCode;
    public boolean installPackagesPermission, isEmulator;
    public AssetWrapper assetWrapper;
    public PermissionChecker permissionChecker;
    public ReleaseNotes releaseNotes;
    public SensorManager sensorManager;
    public Sensor orientationSensor;
    public SensorListener sensorListener;
    public LocationState locationState;
    public LocationManager locationManager;
    public LocationReceiver locationReceiver, updateReceiver;
    public Location lastKnownLocation;

    // settings only the start-up and the pages read
    public int updateInterval = 1000;
    public String mapUser = "", mapKey = "";
    public int overlayMode, tileCacheSize = 64, routeWidth = 8;
    public boolean showDirection = true, drawTrack = true, drawCourse = true;
    public float gpsMinDistance;
    public long gpsMinTime = 1000L;
    public int barChartMax = 50, snrLevels = 50;
    public int mapButtonsMode, mapMode, orientationMode, elevationSource = -1;
    public boolean antEnabled, gpsDisabled, alertActive;
    public long liveInterval = 30000L, lastLiveUpdate;
    public String liveSession = "", liveStatus = "", tagText = "";
    // update check (WorkerTask kind 10): ANT device and last status sent along, developer build found
    public String antDevice, statusMessage = "";
    public boolean developerUpdate;
    public ProgressPopup progressPopup;

    // main screen views
    public LayoutInflater inflater;
    public View mainView, overlayView, overlayFrame, touchOverlay, statusArea, pagerIndicator, alertView;
    public boolean touchDown;
    public LinearLayout titleBar;
    public TextView titleText, statusText, chartTitle;
    public ImageView titleIcon1, titleIcon2, titleIcon3, titleIcon4, titleIcon5;
    public ImageView heartrateIcon, powerIcon, cadenceIcon, speedIcon;
    public ProgressBar titleProgress, timerProgress;
    public ImageButton menuButton;
    public MenuBuilder mainMenu;
    public ItemPopupMenu searchHelper;
    public Button leftButton, centerButton, rightButton;
    public MyViewPager viewPager;

    // pages: map, satellites, charts
    public RelativeLayout mapLayout;
    public LinearLayout mapContainer, metricPanel, altitudePanel, heartRatePanel, powerPanel, speedPanel;
    public TextView mapInfoText, mapStatusText;
    public ImageView mapInfoIcon;
    public ImageButton mapWeatherButton, mapCenterButton, mapLayerButton, mapLockButton, mapOrientationButton;
    public ImageButton mapMenuButton, zoomOutButton, zoomInButton, zoomFitButton;
    public LineChartView chartView;
    public MyScrollView chartScroll;
    public TextView altitudeTitle, speedTitle, heartRateTitle;
    public BarChartView leftBarChart, rightBarChart;
    public TextView leftBarTitle, leftBarValue, rightBarTitle, rightBarValue;
    public DataView compassView;

    // layout model of the nine areas (pages); defaults are set by resetArea before start-up
    public View[] areaViews = new View[9];
    public ViewGroup[] areaGroups = new ViewGroup[9];
    /**
     * areaAt and visibleAreaCount read only this array, so hiding an area here removes it from the
     * pager positions.
     */
    public boolean[] areaVisible = new boolean[9];
    public boolean[] defaultAreaVisible = {true, true, true, true, true, true, true, true, true};
    public int[] areaLayouts = new int[9];
    /**
     * One layout number per area, in the same order as layoutNames, so index 3 belongs to the map
     * page.
     */
    public int[] defaultAreaLayouts = {10, 10, 11, 0, 2, 2, 2, 2, 2};
    public int[][] areaColors = new int[9][2];
    public int[][] defaultAreaColors = new int[9][2];
    /**
     * Twelve field slots per area, the same size as each row of fieldListeners and as rowHeights.
     */
    public int[][] areaFields = new int[9][12];
    public DataFieldListener[][] fieldListeners = new DataFieldListener[9][12];
    public boolean[] showFieldNames = {true, true, true, true, true, true, true, true, true};
    public int[] rowHeights = new int[12];
    public int fieldMargin, fieldRadius, fieldBorder = 2, defaultFieldBorder = 2;
    public int currentLayout;
    public boolean layoutReady;
    public Typeface fieldTypeface = Typeface.DEFAULT_BOLD;
    public boolean buttonsFrozen, statusFrozen, actionsDisabled, editMode, tileMode;
    /**
     * One name per area index, nine in all, matching the length of every per-area array above.
     */
    public String[] layoutNames = {"Page 1", "Page 2", "Page 3", "Map", "Satellites", "Altitude", "Heart Rate", "Power", "Speed"};

    // button actions: 0..2 tap left/center/right, 3..5 their long press, 6..10 further keys
    public int[] buttonActions = new int[11];
    /**
     * Has one entry for each of the eleven slots of buttonActions; onCreate copies it with clone,
     * so changing buttonActions never alters these defaults.
     */
    public int[] defaultButtonActions = {1, 14, 0, 11, 10, 5, 15, 14, 4, 4, 12};
    public String[] actionNames = {"Start / Stop", "Lap / Exit", "Search", "Settings", "None", "Waypoint", "None",
            "Tracks", "Web Page", "Confirm", "Layout", "Finish", "Alert", "Indoor", "Next Page", "Prev Page", "None"};

    public String[] fieldNames = {"", "Distance", "Time", "Break Time", "Clock", "Date", "Speed", "Avg Speed",
            "Max Speed", "Altitude", "Ascent", "Descent", "Grade", "Avg Grade", "Max Grade", "Latitude",
            "Longitude", "GPS Accuracy", "Pressure", "Sea Level Pressure", "Azimuth", "Compass", "Heart Rate",
            "Avg Heart Rate", "Max Heart Rate", "Lap Heart Rate", "Battery", "Total Distance", "Altitude Diff",
            "Torque", "Power", "Avg Power", "Max Power", "Cadence", "Avg Cadence", "Max Cadence", "Lap Moving Time",
            "Lap Distance", "Lap Ascent", "Lap Speed", "Lap Avg Heart Rate", "Lap Avg Power", "Lap Avg Cadence",
            "Live Tracking", "Heart Rate %", "Temperature", "Response Time", "Wind Speed", "Wind Direction",
            "Wind Bearing", "Tailwind", "Crosswind", "Countdown", "Clock Minutes", "Route Distance",
            "Remaining Distance", "Lap Time", "Last Lap Time", "Max Altitude", "Min Altitude", "Waypoint Distance",
            "Raw Speed", "GPS Distance", "Sensor X", "Filter X", "Fix Count", "GPS Speed", "Position", "Sensor Y",
            "Filter Y", "Magnitude", "Sensor Z", "Filter Z", "Event Count", "Timer"};

    // one character per 3.75 degrees; the character at offset 11 of a 23 character window is the heading
    public String compassScale = "...|...|...N...|...|...+...|...|...E...|...|...+...|...|...S...|...|...+...|...|...W...|...|...+...|...|...N...|...|...";

    // labels and texts
    public String helpLabel = "Help", coursesLabel = "Courses", waypointsLabel = "Waypoints";
    public String settingsLabel = "Settings", exitLabel = "Exit";
    public String altitudeLabel = "Altitude", speedLabel = "Speed", heartRateLabel = "Heart Rate", powerLabel = "Power";
    public String barChartLabel = "Satellites", elevationTitle = "Altitude";
    public String noneText = "None";
    public String fieldText = "Field", editCenterText = "Done", editRightText = "Layout";
    public String editModeText = "Edit", editModeMessage = "Edit Layout: select a field, then - / +";
    public String finishTitle = "Finish Track", uploadMessage = "Upload track to", emailLabel = "E-Mail";
    public String confirmTitle = "Confirm", confirmMessage = "Are you sure?", indoorText = "Recording without GPS";
    public String alertText = "ALERT", gpsText = "GPS", uploadingText = "Uploading";

    // live values shown by the data fields
    public double azimuth, heading;
    public double totalDistance, gpsDistance, routeDistance, waypointDistance = -9999.0, rawSpeed;
    public long timerStart, timerDuration;
    public double maxAltitude = -9999.0, minAltitude = -9999.0, averageGrade, pressure, seaLevelPressure;
    public double lapHeartrate, torque, magnitude;
    public float windSpeed = -1.0f, windDirection = -1.0f, windBearing, tailwind = -1.0f, crosswind = -1.0f, responseTime;
    public int countdown = -1, clockMinutes = -1, eventCount, waypointNumber = 1, segmentNumber;
    /**
     * sensorFilter.values has the same length as this array: three entries.
     */
    public double[] rawValues = new double[3];
    public Filter sensorFilter = new Filter();
    /**
     * updateTitle shows titleProgress exactly while this is non-null.
     */
    public BackgroundTask uploadTask;

    // sensor links of the status area
    public String antHeartrateId = "", antPowerId = "", antCadenceId = "", antSpeedId = "";
    public String antHeartrateState = "", antPowerState = "", antCadenceState = "", antSpeedState = "";
    public String btSpeedAddress = "";
    public int btHeartrateState, btPowerState, btCadenceState, btSpeedState;

    // satellites, filled by the GNSS status callback
    public int satelliteCount, usedSatellites, satelliteSystem = -1, barCount;
    public boolean gpsFix;
    /**
     * All six satellite arrays have length 255, so a single index addresses the same slot in each
     * one.
     */
    public int[] satelliteSystems = new int[255], satelliteIds = new int[255];
    public float[] satelliteSnr = new float[255];
    public boolean[] satelliteUsed = new boolean[255], satelliteAlmanac = new boolean[255], satelliteEphemeris = new boolean[255];

    // filtered sensor values (developer fields)
    public static final class Filter {
        public double[] values = new double[3];
    }

    /**
     * The page layer implements these. The activity's onCreate reaches resetArea, initPager and
     * initNavigationMenu through them, updateDisplay reaches updateCurrentLayout, and refresh
     * reaches updateStatusArea.
     */
    public abstract void updateStatusArea();
    public abstract void showLapButtonInactive();
    public abstract void showStopButtonInactive();
    public abstract void stopAlert();
    public abstract void lockPager();
    public abstract void unlockPager();
    public abstract void showPager();
    public abstract void initPager();
    public abstract void initNavigationMenu();
    public abstract void updateCurrentLayout();
    public abstract void onButtonAction(int button);
    public abstract void enterEditMode();
    public abstract void leaveEditMode();
    public abstract void resetLayout();
    public abstract void resetLayoutColors();
    public abstract void resetArea(int area);
    public abstract void saveLayout();
    public abstract void applyFieldColors(int area, int field);
    public abstract void setOrientationMode(int orientationMode);
    public abstract void setTileMode(boolean enabled);

    /**
     * The descent array is indexed by altitudeSource. saveSettings sets it to 2 when a pressure
     * sensor exists and barometer altitude is on, to 1 when SRTM3 altitude is on, and to 0
     * otherwise.
     */
    public final double getDescent() {
        return elevationStats.descent[altitudeSource];
    }

    /**
     * Counts the true entries of areaVisible. With all nine hidden it returns 0, which areaAt
     * handles as a special case.
     */
    public final int visibleAreaCount() {
        int count = 0;
        for (int area = 0; area < areaVisible.length; area++) {
            if (areaVisible[area]) {
                count++;
            }
        }
        return count;
    }

    // The area shown at a pager position: positions run over the visible areas again and again.
    public final int areaAt(int position) {
        // Example with areas 1 and 4 hidden: count is 7, position 9 gives index 2. Area 0 takes it
        // down to 1, area 2 takes it down to 0, and area 3 is returned.
        int count = visibleAreaCount();
        // This check prevents the modulo by zero below; with no visible area, every position maps
        // to area 0.
        if (count == 0) {
            return 0;
        }
        int index = position % count;
        for (int area = 0; area < areaVisible.length; area++) {
            // Because of the short-circuit, a hidden area never reaches the decrement, so only
            // visible areas use up the index.
            if (areaVisible[area] && index-- == 0) {
                return area;
            }
        }
        // Reached only by a negative position: its negative remainder never counts down to zero.
        return 0;
    }

    // Refreshes the screen after an account change (login).
    public final void refresh() {
        updateTitle();
        updateStatusArea();
    }

    public final void updateTitle() {
        // An empty user name shows only the app name; otherwise the name follows after two spaces.
        String title = userName.equals("") ? "sTracks" : "sTracks  " + userName;
        titleText.setText(title);
        titleProgress.setVisibility(uploadTask != null ? View.VISIBLE : View.GONE);
    }

    public final void exitApp() {
        logMessage("exit app");
        // a recording is finished (written and closed) before the service stops
        if (trackActive) {
            finishTrack(0, null, null);
        }
        stopService(new Intent(this, DataService.class));
        finish();
    }

    public final void addHelpButton(DialogBuilder dialog, String helpFile) {
        // Only when the Help Buttons setting is on (general group, checkbox at index 9); otherwise
        // the dialog gets no title button.
        if (showHelpButtons) {
            dialog.titleButtonRes = android.R.drawable.ic_menu_help;
            // ClickHandler kind 6 carries the help file name in its file field.
            ClickHandler help = new ClickHandler(this, 6);
            help.file = helpFile;
            dialog.titleButtonListener = help;
        }
    }

    // Called before the areas are built: the pager gets what the title bar, the status row
    // (32 dp in main.xml) and the buttons leave, measured again on the next build.
    public final void applyLayout() {
        // Example: titleHeight 48 and buttonHeight 56 give a toolbarHeight of 136.
        toolbarHeight = titleHeight + 32 + buttonHeight;
        pagerHeight = 0;
    }

    // The location permission is asked for at start; the answer arrives in onRequestPermissionsResult.
    public final void checkState() {
        // Uses request code 1. onRequestPermissionsResult does not check the code; it looks only
        // at the first grant result.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    // The account screen: user and password (OK logs in), e-mail; new password and password by
    // e-mail (ClickHandler kinds 3..5).
    public final void showAccountDialog() {
        DialogBuilder dialog = new DialogBuilder(this, "Accounts");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Each edit opens showing the stored value, so an unchanged dialog holds the current
        // account.
        accountUserEdit = addAccountField(form, "User", userName, InputType.TYPE_CLASS_TEXT);
        accountPasswordEdit = addAccountField(form, "Password", password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        accountEmailEdit = addAccountField(form, "E-Mail", accountEmail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String[] actions = {"New Password", "Send Password"};
        // i = 0 gives ClickHandler kind 4 (New Password) and i = 1 gives kind 5 (Send Password);
        // adding an action before these would shift their kinds.
        for (int i = 0; i < actions.length; i++) {
            Button button = new Button(this);
            button.setText(actions[i]);
            button.setOnClickListener(new ClickHandler(this, 4 + i));
            form.addView(button);
        }
        dialog.setContentView(form);
        // ClickHandler kind 3 sits on the okLabel button; the cancelLabel button gets a null
        // listener.
        dialog.setNegativeButton(okLabel, new ClickHandler(this, 3));
        dialog.setPositiveButton(cancelLabel, null);
        dialog.showDialog(false);
    }

    public final EditText addAccountField(LinearLayout form, String hint, String text, int inputType) {
        // The hint shows only while the text is empty, so a stored value hides the field's label.
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(text);
        edit.setInputType(inputType);
        form.addView(edit);
        return edit;
    }

    // A client for the app's server with the stored account.
    public final BackgroundTask newServerClient() {
        // The credentials are copied when the client is built, so a client made before an account
        // change keeps the old ones; the port is always 9667.
        BackgroundTask client = new BackgroundTask(this, this, versionNumber, 0);
        client.host = serverHost;
        client.port = 9667;
        client.user = userName;
        client.password = password;
        return client;
    }

    public final void showAntDialog() {
        new AntSensorDialog(this).show();
    }

    public final void startWayPointList() {
        Intent intent = new Intent(this, WayPointListActivity.class);
        // Receivers look up the waypoint folder under the extra key waypoint_folder;
        // waypointFolder must not be null here.
        intent.putExtra("waypoint_folder", waypointFolder.getPath());
        startActivity(intent);
    }

    public final void startFileExplorer(File folder) {
        Intent intent = new Intent(this, FileExplorerActivity.class);
        // folder must not be null, since getPath is called on it.
        intent.putExtra("folder", folder.getPath());
        startActivity(intent);
    }

    // A long press on the main map: in tile mode the SRTM3 tile is fetched, else the map centres
    // on the own position.
    public final void onLongPress() {
        // run is called directly, so the task runs at once on the calling thread and is never
        // scheduled.
        new MapTimerTask(1, mapView.press).run();
    }
}
