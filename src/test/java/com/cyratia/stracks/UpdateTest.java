/*
 * Checks the update check that runs at the end of the start against appServer, and what follows
 * from its answer. setUp publishes a release build and a developer build, sets the installed
 * package's lastUpdateTime to BUILD and points both server hosts at loopback. The static switches
 * on sTracksRoot pick the channel before each launchSettled(). The tests read the log file and the
 * shown dialogs to follow the paths: release notice, developer build found or not, play version
 * with the power-save warning, server down, and release notes after a version change.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.cyratia.share.activity.FileViewerActivity;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import support.ClickListener;

// Issue 21: the update check at the end of the start (WorkerTask 10, the stand-in's GET /update)
// and what follows it: update notice, release notes, power-save warning.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppRun {

    /**
     * Epoch milliseconds that the log reports as local_build_time. Remote builds are compared
     * against it.
     */
    static final long BUILD = 1796000000000L; // the installed build, 2026/11/30

    @Before
    public void setUp() throws Exception {
        appServer(Files.createTempDirectory("update").toFile());
        // Release "1.850" must appear in the log as remote_version 1.85, just as version_code 1800
        // appears as client_version 1.8.
        appServer.setRelease("stracks", "1.850", "2026/12/10 08:00:00");
        appServer.setRelease("stracks_devel", "1.851", "2026/12/14 21:30:00");
        // The shadow package info's lastUpdateTime is the build time the app reads for itself.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = BUILD;
        prefs("version_code", 1800, "server_host", "127.0.0.1", "developer_host", "127.0.0.1", "user", "anna");
    }

    @Test
    public void startAsksTheServerAndShowsTheNewVersion() throws Exception {
        sTracksRoot.selfUpdate = true;
        sTracksActivity a = launchSettled();
        String log = read(a.logFile);
        assertTrue(log.contains("client_version = 1.8\nremote_version = 1.85\n"));
        // The local time is formatted with the same pattern and time zone as the log, so the two
        // lines compare as text.
        assertTrue(log.contains("local_build_time  = " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(BUILD))
            + "\nremote_build_time = 2026/12/10 08:00:00\n"));
        assertEquals("A new version is available: 1.85", shown(a, "Software Update").message);
    }

    @Test
    public void developerBuildsPlayVersionPowerSaveAndNoServer() throws Exception {
        // developer channel: a newer build at start, and on demand (ClickListener 4 -> WorkerTask 7)
        sTracksRoot.selfUpdate = true;
        sTracksRoot.developerMode = true;
        sTracksActivity a = launchSettled();
        // The developer build is later than BUILD, so the log follows the build times with
        // "developer update" and the notice shows that build's time.
        assertTrue(read(a.logFile).contains("remote_build_time = 2026/12/14 21:30:00\n \ndeveloper update"));
        assertEquals("A new developer build is available:\n2026/12/14 21:30:00", shown(a, "Software Update").message);
        shown(a, "Software Update").dismiss();
        // ClickListener 4 asks again on demand, and the answer names the developer version and its
        // build.
        new ClickListener(a, 4).onClick(null, 0);
        settle();
        assertEquals("Developer version 1.851\nbuild 2026/12/14 21:30:00", shown(a, "Software Update").message);
        // Moving the developer build before BUILD makes the next start find no developer update
        // and show no notice.
        appServer.setRelease("stracks_devel", "1.851", "2026/11/29 21:30:00");
        a = launchSettled();
        assertFalse(read(a.logFile).contains("developer update"));
        assertNull(shown(a, "Software Update"));

        // play version, power-save mode on: no update notice, the warning instead
        sTracksRoot.selfUpdate = false;
        sTracksRoot.developerMode = false;
        // With power save on and self-update off, the start still logs the remote version. It logs
        // the play version instead of a notice, and the power-save warning shows in German.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        a = launchSettled();
        assertTrue(read(a.logFile).contains("remote_version = 1.85\n"));
        assertTrue(read(a.logFile).contains("No Software Update (play version)"));
        assertNull(shown(a, "Software Update"));
        assertTrue(shown(a, "Energiesparmodus").message.toString().startsWith("Ein aktivierter Energiespar-"));

        // server stopped: the start completes without an answer
        appServer.close();
        sTracksRoot.selfUpdate = true;
        a = launchSettled();
        String log = read(a.logFile);
        assertTrue(log.contains("update check: java.net.ConnectException"));
        assertTrue(log.contains("remote_version = 0.0\n"));
        assertTrue(log.contains("ACTIVITY START finished"));
        assertNull(shown(a, "Software Update"));

        // after a version change with release notes flagged, the viewer opens them
        prefs("version_code", 1790, "release_notes", true);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        org.robolectric.android.controller.ActivityController<sTracksActivity> c = Robolectric.buildActivity(sTracksActivity.class);
        c.get().serverHosts[0] = "127.0.0.1"; // the version change resets server_host to it
        a = c.setup().get();
        settle();
        assertNull(shown(a, "Energiesparmodus"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(a.releaseNotesFile.getPath(), viewer.getStringExtra("file_name"));
        FileViewerActivity v = Robolectric.buildActivity(FileViewerActivity.class, viewer).setup().get();
        ShadowLooper.idleMainLooper();
        // The viewer must show exactly the text of the release notes file it was given.
        assertEquals(read(a.releaseNotesFile), v.textView.getText().toString());
    }
}
