/*
 * Gathers the package, display and log-file facts the start-up needs, puts the default layout in
 * place and binds the fixed views of main.xml before handing over to the start-up chain. Later
 * results arrive through callbacks. A granted location permission rebuilds the whole activity. A
 * saved waypoint moves the waypoint counter on, and a chosen track or course is loaded. A new
 * launch intent is passed to handleIntent.
 */
package com.cyratia.stracks;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cyratia.share1.ant.AssetWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import support.PermissionChecker;

/**
 * The launcher activity. onCreate fills what the start-up reads, then runs initActivity,
 * setupLayout, initPager and initNavigationMenu in that order.
 */
public class sTracksActivity extends sTracksInit {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // every timing log of the start-up subtracts startTime
        startTime = System.currentTimeMillis();
        savedState = savedInstanceState;

        appPackageName = getPackageName();
        targetSdk = getApplicationInfo().targetSdkVersion;
        // On any failure the version fields keep their previous values, and versionName stays
        // empty.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(appPackageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            installTime = info.firstInstallTime;
            updateTime = info.lastUpdateTime;
            // the installed build's time: the developer channel offers builds newer than this
            buildTime = info.lastUpdateTime;
        } catch (Exception e) {}
        // version code 1793 is version 1.793
        versionNumber = versionCode / 1000F;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeightPx = metrics.heightPixels;
        // Example: 1080 px at a density of 2.625 gives 411.4 dp.
        displayWidthDp = metrics.widthPixels / metrics.density;
        displayHeightDp = metrics.heightPixels / metrics.density;
        // getRealMetrics overwrites the same object, so the usable sizes above must be copied
        // first. The real height can include system bars that getMetrics leaves out.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        realHeightPx = metrics.heightPixels;
        realHeightDp = metrics.heightPixels / metrics.density;

        assetWrapper = new AssetWrapper(this);
        permissionChecker = new PermissionChecker(this);

        // the previous run's log is kept as logfile_save.txt
        File logFolder = new File(getFilesDir(), "log");
        logFolder.mkdirs();
        File log = new File(logFolder, "logfile.txt");
        // The rename must come before the FileWriter, which empties or creates logfile.txt. A
        // failed rename is ignored.
        log.renameTo(new File(logFolder, "logfile_save.txt"));
        try {
            logWriter = new BufferedWriter(new FileWriter(log));
        } catch (IOException e) {}

        // default layout and button actions; setupLayout replaces them with the stored ones
        for (int area = 0; area < areaViews.length; area++) {
            resetArea(area);
        }
        // The clone lets later edits to buttonActions leave the defaults unchanged.
        buttonActions = defaultButtonActions.clone();

        // Must come before the findViewById calls; otherwise they find no views.
        setContentView(R.layout.main);
        mainView = getWindow().getDecorView();
        overlayFrame = findViewById(R.id.overlayFrame);
        statusArea = findViewById(R.id.statusArea);
        statusText = findViewById(R.id.statusText);
        timerProgress = findViewById(R.id.timerProgress);
        heartrateIcon = findViewById(R.id.heartrateIcon);
        powerIcon = findViewById(R.id.powerIcon);
        cadenceIcon = findViewById(R.id.cadenceIcon);
        speedIcon = findViewById(R.id.speedIcon);
        pagerIndicator = findViewById(R.id.pagerIndicator);
        alertView = findViewById(R.id.alertView);

        initActivity();
        setupLayout();
        // after setupLayout: showPager needs the overlay, the handler and the area views
        initPager();
        initNavigationMenu();
        // the saved waypoints on the map; Home.wpt is the home position
        readWaypoints();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // With the location permission granted the start-up runs again, now with GNSS status and
        // the last known position.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate runs onCreate again from the start; a denial leaves the running activity
            // unchanged.
            recreate();
        }
    }

    @Override
    public void updateDisplay() {
        // saveSettings ends here, so every stored settings group redraws the current layout.
        updateCurrentLayout();
    }

    // 9003: a waypoint was saved (the next new one gets the next free number); 9002/9008: the
    // chosen track or course is shown on the map and the altitude chart.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == 9003) {
            readWaypoints();
            // After the sound, the counter skips every number whose file already exists: with
            // Waypoint 3.wpt and Waypoint 4.wpt present and waypointNumber 3, it ends at 5.
            playSound(14);
            while (new File(waypointFolder, "Waypoint " + waypointNumber + ".wpt").exists()) waypointNumber++;
        } else if ((requestCode == 9002 || requestCode == 9008) && data.getStringExtra("extra_file_path") != null) {
            // Any other request code, or a result without a file path, is ignored.
            loadCourse(new File(data.getStringExtra("extra_file_path")), false);
        }
    }

    // singleTask: the Strava redirect reaches the running app here.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }
}
