package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import app.dialog.DialogBuilder;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.service.DataService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

// Issue 14: the app's server (stubs/standin/AppServer on 127.0.0.1:9667) for accounts, track
// upload, crash report and log upload.
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    Application app;
    File root;
    AppServer server;
    ServiceController<DataService> service;
    int starts;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("appserver").toFile();
        for (int i = 0; server == null; i++) {
            try {
                server = new AppServer(root, 9667);
            } catch (java.net.BindException e) { // another run holds the port for a while
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
        server.addUser("anna", "secret", "anna@example.org");
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putInt("version_code", 1800)
            .putString("server_host", "127.0.0.1").putString("user", "anna").putString("password", "secret").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void crashReportLoginTrackAndLogsReachTheServer() throws Exception {
        File crash = new File(app.getFilesDir(), "crash_report.txt");
        Files.write(crash.toPath(), "java.lang.IllegalStateException: at DataService.onTick\n".getBytes());
        sTracksActivity a = start();
        assertEquals("java.lang.IllegalStateException: at DataService.onTick\n", read(new File(root, "anna/log/crash_report.txt")));
        assertFalse(crash.exists());
        assertTrue(new File(app.getFilesDir(), "log/crash_report.txt").exists());

        login(a, "anna", "wrong");
        assertTrue(log(a).contains("status: Wrong password for 'anna'"));
        login(a, "anna", "secret");
        assertTrue(log(a).contains("status: 'anna'  logged in."));
        assertEquals("sTracks  anna", a.titleText.getText().toString());

        // 12 fixes 55 m apart, stop, finish with the sTracks box checked
        services();
        a.rightButton.performClick();
        idle();
        services();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 12; i++) {
            Location l = new Location("gps");
            l.setLatitude(48.1 + i * 0.0005);
            l.setLongitude(11.5);
            l.setAltitude(520 + i);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            services();
        }
        assertEquals(12, a.trackPointCount);
        a.rightButton.performClick();
        idle();
        a.leftButton.performClick();
        idle();
        DialogBuilder finish = dialog(a, a.finishTitle);
        finish.findCheckBox(2131100110).setChecked(true);
        finish.negativeButton.performClick();
        settle();

        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(1, upload.getIntExtra("extra_upload_mask", 0));
        File track = new File(upload.getStringExtra("extra_file_path"));
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, upload).setup().get();
        settle();
        assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(new File(root, "anna/" + track.getName()).toPath()));
        assertEquals("Uploaded: " + track.getName(), dialog(list, "sTracks").message);
        String logs = read(new File(root, "anna/log/" + a.trackName + ".log"));
        assertTrue(logs.contains("ACTIVITY START finished"));
        assertTrue(logs.contains("gps: requested"));
    }

    @Test
    public void passwordsAndAFailingServer() throws Exception {
        sTracksActivity a = start();
        // New Password: the server mails a new one, which then logs in
        accountButton(a, 0);
        assertTrue(log(a).contains("status: " + a.newPasswordText));
        String mail = read(new File(root, "anna/mail.txt"));
        String password = mail.substring(mail.indexOf("New password: ") + 14).trim();
        assertFalse(password.equals("secret"));
        login(a, "anna", "secret");
        assertTrue(log(a).contains("status: Wrong password for 'anna'"));
        login(a, "anna", password);
        assertTrue(log(a).contains("status: 'anna'  logged in."));

        // Send Password: no address, an unknown address, the account's address (OK mails anew)
        accountButton(a, 1);
        assertTrue(log(a).contains("status: " + a.emailMissingText));
        a.accountEmailEdit.setText("bob@example.org");
        accountButton(a, 1);
        assertNull(dialog(a, "sTracks"));
        a.accountEmailEdit.setText("Anna@Example.org");
        accountButton(a, 1);
        DialogBuilder sent = dialog(a, "sTracks");
        assertTrue(sent.message.toString().contains("\n\nanna@example.org\n"));
        sent.positiveButton.performClick();
        settle();
        assertEquals(2, read(new File(root, "anna/mail.txt")).split("New password").length - 1);

        // the server stopped: each job says so
        server.close();
        login(a, "anna", password);
        assertTrue(log(a), log(a).contains("status: Server not reachable: 127.0.0.1:9667"));
        int n = log(a).split("Server not reachable").length;
        accountButton(a, 0);
        assertTrue(log(a), log(a).split("Server not reachable").length > n);
        Intent intent = new Intent(app, TrackListActivity.class).putExtra("extra_server_host", "127.0.0.1")
            .putExtra("extra_track_folder", a.trackFolder.getPath()).putExtra("extra_upload_mask", 1)
            .putExtra("extra_file_path", new File(a.trackFolder, "none.trk").getPath());
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
        settle();
        assertEquals("Server not reachable: 127.0.0.1:9667", dialog(list, "Error").message);
        File crash = new File(app.getFilesDir(), "crash_report.txt");
        Files.write(crash.toPath(), "crash\n".getBytes());
        a = start();
        assertTrue(crash.exists());
        assertTrue(log(a).contains("Server not reachable: 127.0.0.1:9667"));
        assertTrue(log(a).contains("ACTIVITY START finished"));
    }

    sTracksActivity start() throws Exception {
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        settle();
        return a;
    }

    void login(sTracksActivity a, String user, String password) throws Exception {
        a.titleText.performClick();
        idle();
        DialogBuilder accounts = dialog(a, "Accounts");
        a.accountUserEdit.setText(user);
        a.accountPasswordEdit.setText(password);
        accounts.negativeButton.performClick();
        settle();
    }

    // 0 New Password, 1 Send Password of the account dialog
    void accountButton(sTracksActivity a, int button) throws Exception {
        if (dialog(a, "Accounts") == null) {
            a.titleText.performClick();
            idle();
        }
        ((ViewGroup) a.accountUserEdit.getParent()).getChildAt(3 + button).performClick();
        settle();
    }

    void services() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DataService.class, i).create();
            else service.withIntent(i);
            service.startCommand(0, ++starts);
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // Workers finish within the socket's time; their results arrive through the main looper.
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    static DialogBuilder dialog(Activity a, String title) {
        DialogBuilder found = null;
        for (Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof DialogBuilder && title.equals(((DialogBuilder) f).title) && ((DialogBuilder) f).isShowing()) found = (DialogBuilder) f;
        return found;
    }

    static String log(sTracksActivity a) throws Exception {
        return read(a.logFile);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
