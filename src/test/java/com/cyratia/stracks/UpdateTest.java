package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.dialog.DialogBuilder;

import com.cyratia.share.activity.FileViewerActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;
import support.ClickListener;

// Issue 21: the update check at the end of the start (WorkerTask 10, the stand-in's GET /update)
// and what follows it: update notice, release notes, power-save warning.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    static final long BUILD = 1796000000000L; // the installed build, 2026/11/30
    Application app;
    AppServer server;

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("update").toFile();
        for (int i = 0; server == null; i++) {
            try {
                server = new AppServer(root, 9667);
            } catch (java.net.BindException e) { // another run holds the port for a while
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
        server.start();
        server.setRelease("stracks", "1.850", "2026/12/10 08:00:00");
        server.setRelease("stracks_devel", "1.851", "2026/12/14 21:30:00");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = BUILD;
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("version_code", 1800)
            .putString("server_host", "127.0.0.1").putString("developer_host", "127.0.0.1").putString("user", "anna").commit();
    }

    @After
    public void tearDown() {
        server.close();
        sTracksRoot.selfUpdate = false;
        sTracksRoot.developerMode = false;
    }

    @Test
    public void startAsksTheServerAndShowsTheNewVersion() throws Exception {
        sTracksRoot.selfUpdate = true;
        sTracksActivity a = start();
        String log = read(a.logFile);
        assertTrue(log.contains("client_version = 1.8\nremote_version = 1.85\n"));
        assertTrue(log.contains("local_build_time  = " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(BUILD))
            + "\nremote_build_time = 2026/12/10 08:00:00\n"));
        assertEquals("A new version is available: 1.85", dialog(a, "Software Update").message);
    }

    @Test
    public void developerBuildsPlayVersionPowerSaveAndNoServer() throws Exception {
        // developer channel: a newer build at start, and on demand (ClickListener 4 -> WorkerTask 7)
        sTracksRoot.selfUpdate = true;
        sTracksRoot.developerMode = true;
        sTracksActivity a = start();
        assertTrue(read(a.logFile).contains("remote_build_time = 2026/12/14 21:30:00\n \ndeveloper update"));
        assertEquals("A new developer build is available:\n2026/12/14 21:30:00", dialog(a, "Software Update").message);
        dialog(a, "Software Update").dismiss();
        new ClickListener(a, 4).onClick(null, 0);
        settle();
        assertEquals("Developer version 1.851\nbuild 2026/12/14 21:30:00", dialog(a, "Software Update").message);
        server.setRelease("stracks_devel", "1.851", "2026/11/29 21:30:00");
        a = start();
        assertFalse(read(a.logFile).contains("developer update"));
        assertNull(dialog(a, "Software Update"));

        // play version, power-save mode on: no update notice, the warning instead
        sTracksRoot.selfUpdate = false;
        sTracksRoot.developerMode = false;
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        a = start();
        assertTrue(read(a.logFile).contains("remote_version = 1.85\n"));
        assertTrue(read(a.logFile).contains("No Software Update (play version)"));
        assertNull(dialog(a, "Software Update"));
        assertTrue(dialog(a, "Energiesparmodus").message.toString().startsWith("Ein aktivierter Energiespar-"));

        // server stopped: the start completes without an answer
        server.close();
        sTracksRoot.selfUpdate = true;
        a = start();
        String log = read(a.logFile);
        assertTrue(log.contains("update check: java.net.ConnectException"));
        assertTrue(log.contains("remote_version = 0.0\n"));
        assertTrue(log.contains("ACTIVITY START finished"));
        assertNull(dialog(a, "Software Update"));

        // after a version change with release notes flagged, the viewer opens them
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("version_code", 1790).putBoolean("release_notes", true).commit();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        org.robolectric.android.controller.ActivityController<sTracksActivity> c = Robolectric.buildActivity(sTracksActivity.class);
        c.get().serverHosts[0] = "127.0.0.1"; // the version change resets server_host to it
        a = c.setup().get();
        settle();
        assertNull(dialog(a, "Energiesparmodus"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(a.releaseNotesFile.getPath(), viewer.getStringExtra("file_name"));
        FileViewerActivity v = Robolectric.buildActivity(FileViewerActivity.class, viewer).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(read(a.releaseNotesFile), v.textView.getText().toString());
    }

    sTracksActivity start() throws Exception {
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        settle();
        return a;
    }

    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    static DialogBuilder dialog(Activity a, String title) {
        DialogBuilder found = null;
        for (Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof DialogBuilder && title.equals(((DialogBuilder) f).title) && ((DialogBuilder) f).isShowing()) found = (DialogBuilder) f;
        return found;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
