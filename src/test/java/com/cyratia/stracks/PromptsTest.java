package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.dialog.ThemedDialogFragment;

import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.service.DataService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    Application app;
    sTracksActivity a;
    ServiceController<DataService> service;
    List<String> commands = new ArrayList<>();

    // action >= 0: the center button is mapped to it in the stored settings (same version, so read)
    void start(int action) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (action >= 0)
            app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
                    .putInt("version_code", 1800).putInt("button_action_1", action).commit();
        a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        pump(0);
    }

    // Hands the activity's service intents to the DataService as Android would, then runs the main
    // looper for the given seconds (the service ticks every second).
    void pump(int seconds) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!DataService.class.getName().equals(intent.getComponent().getClassName())) continue;
            commands.add(intent.getStringExtra("cmd"));
            if (service == null) service = Robolectric.buildService(DataService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(400);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        pump(0);
    }

    // One service tick: the service sends an update only when a second has passed on the wall
    // clock, which the looper's clock does not move.
    void tick() {
        try { Thread.sleep(1001); } catch (InterruptedException e) { }
        pump(1);
    }

    ThemedDialogFragment dialog() {
        return (ThemedDialogFragment) a.getFragmentManager().findFragmentByTag("MyDialogFragment");
    }

    // A recording left alone: two minutes after the last touch the timeout dialog counts down from
    // 15 s; Cancel stops it, the next one runs out, finishes the track and closes the app.
    @Test
    public void interactionTimeoutFinishesTheRecording() {
        start(-1);
        a.interactionTimeout = 1;
        a.rightButton.performClick();
        pump(4);    // the "No GPS" note closes itself after 3 s
        assertTrue(a.timerRunning);
        assertNull(dialog());
        // the last touch 50 s, then 2 min before the tick
        a.lastInteractionTime = System.currentTimeMillis() - 50000;
        tick();
        assertNull(dialog());
        a.lastInteractionTime = System.currentTimeMillis() - 120000;
        tick();
        ThemedDialogFragment d = dialog();
        assertEquals("Interaction Timeout", d.title);
        TextView text = (TextView) d.contentLayout.getChildAt(0);
        pump(5);
        String left = text.getText().toString();
        assertTrue(left, left.matches("Finish sTracks in (9|10|11) sec."));
        d.negativeButton.performClick();
        pump(20);
        assertEquals(left, text.getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(a.dialogCancelTime > 0);

        // the back key (cancel) stops it too
        a.lastInteractionTime = System.currentTimeMillis() - 120000;
        tick();
        d = dialog();
        text = (TextView) d.contentLayout.getChildAt(0);
        pump(3);
        left = text.getText().toString();
        d.getDialog().cancel();
        pump(20);
        assertEquals(left, text.getText().toString());
        assertFalse(a.isFinishing());

        a.lastInteractionTime = System.currentTimeMillis() - 120000;
        tick();
        d = dialog();
        assertNotNull(d);
        pump(16);
        pump(0);
        assertTrue(a.isFinishing());
        assertFalse(a.trackActive);
        assertTrue(commands.contains("finish"));
        assertEquals(new File(app.getFilesDir(), "Tracks"), a.trackWriter.file.getParentFile());
        assertTrue(a.trackWriter.file.exists());
    }

    // With a barometer and no home position the first fix asks once; "don't ask again" is stored;
    // Yes opens the home waypoint map.
    @Test
    public void homePositionPrompt() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        start(-1);
        assertNotNull(a.pressureSensor);
        fix(47.0, 8.0);
        ThemedDialogFragment d = dialog();
        assertEquals("Home Position", d.title);
        CheckBox again = IndoorTest.find(d.contentLayout, CheckBox.class, new ArrayList<>()).get(0);
        again.performClick();
        assertFalse(app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).getBoolean("home_loc_remind", true));
        d.negativeButton.performClick();
        Intent map = null;
        for (int i = 0; i < 50 && map == null; i++) {
            Thread.sleep(100);
            pump(0);
            map = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(WayPointMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Home", map.getStringExtra("waypoint_name"));
        assertEquals(47.0, map.getDoubleExtra("waypoint_latitude", 0), 1e-6);
        assertNull(dialog());
        a.homeLocRemind = true;
        a.lastLocation = null;
        fix(47.0001, 8.0);
        assertNull(dialog());
    }

    // Stopped and moved 150 m: the prompt asks, Yes starts the timer; with auto start the timer
    // starts by itself and says so.
    @Test
    public void movedPromptAndAutoStart() {
        start(-1);
        fix(47.0, 8.0);
        pump(2);
        fix(47.00135, 8.0);
        ThemedDialogFragment d = dialog();
        assertEquals(a.movedTitle, d.title);
        assertEquals("Start recording ?", d.message.toString());
        d.negativeButton.performClick();
        pump(0);
        assertTrue(a.timerRunning);
        assertTrue(commands.toString(), commands.contains("sound") && commands.contains("start"));
        tick();     // the new track's first point: the stop position comes from it

        a.rightButton.performClick();
        pump(0);
        assertFalse(a.timerRunning);
        a.trackAutoStart = true;
        commands.clear();
        pump(2);
        fix(47.0027, 8.0);
        pump(0);
        assertTrue(a.timerRunning);
        assertTrue(commands.contains("start"));
        d = dialog();
        assertEquals(a.movedTitle, d.title);
        assertTrue(d.message.toString(), d.message.toString().startsWith(a.autoStartText + "\n(dist = 150 m)"));
        pump(7);
        assertNull(dialog());
    }

    // Button action 12 starts the alert (alert toast, vibration, the alert view every second);
    // a second press stops it.
    @Test
    public void alertToggle() {
        start(12);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        a.centerButton.performClick();
        pump(0);
        assertTrue(a.alertActive);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(IndoorTest.toasts(app).contains(a.alertText));
        vibrator.cancel();
        pump(1);
        assertEquals(View.VISIBLE, a.alertView.getVisibility());
        assertTrue(shadowOf(vibrator).isVibrating());
        a.centerButton.performClick();
        vibrator.cancel();
        pump(2);
        assertFalse(a.alertActive);
        assertEquals(View.GONE, a.alertView.getVisibility());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
