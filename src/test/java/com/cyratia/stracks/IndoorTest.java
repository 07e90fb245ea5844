/*
 * Drives the indoor-recording dialog that button action 13 opens, covering fixed speed,
 * speed-sensor mode, bad input, the help page and a power meter's wheel speed feeding the
 * recording. Each test first launches with stored settings and drains the queued service starts,
 * so that startCommand later finds only the start command that the dialog's START sends. The open
 * helper clicks the center button, checks that the speed row appears only in fixed mode, and hands
 * back the dialog for the test to confirm. Fake ANT devices live in a static list that is emptied
 * after every test.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.dialog.ThemedDialogFragment;

import com.cyratia.service.DataService;
import com.cyratia.share.activity.WebViewActivity1;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndoorTest extends AppRun {

    // The center button is mapped to action 13 in the stored settings (same version, so they are read).
    void start() {
        launch("version_code", 1800, "button_action_1", 13);
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    // Action 13 -> the dialog; returns it after choosing the mode (1 sensor, 2 fixed) and typing the speed.
    ThemedDialogFragment open(int mode, String speed) {
        a.centerButton.performClick();
        // The dialog is posted to the main looper, so it is run before dialog() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ThemedDialogFragment d = dialog();
        assertEquals("Indoor Recording", d.title);
        View root = d.getDialog().getWindow().getDecorView();
        // The first EditText in the dialog is the speed field, and its parent row is what gets
        // shown or hidden.
        EditText edit = find(root, EditText.class, new ArrayList<>()).get(0);
        View row = (View) edit.getParent();
        assertEquals(View.GONE, row.getVisibility());
        // The radio button ids equal the mode numbers, so check(mode) selects Speed Sensor for 1
        // and Fixed Speed for 2.
        find(root, RadioGroup.class, new ArrayList<>()).get(0).check(mode);
        // Only mode 2 reveals the speed row; mode 1 keeps it GONE.
        assertEquals(mode == 2 ? View.VISIBLE : View.GONE, row.getVisibility());
        if (speed != null) edit.setText(speed);
        return d;
    }

    Intent startCommand() {
        // Consumes queued service starts until it finds one whose cmd is "start", dropping others
        // on the way, and returns null when the queue runs out.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if ("start".equals(i.getStringExtra("cmd"))) return i;
        return null;
    }

    // Fixed Speed 12.5 km/h -> START: the service is told "start indoor 3.47" (m/s) and records indoors.
    @Test
    public void fixedSpeedIndoorRecording() {
        start();
        // negativeButton is the dialog's START.
        open(2, "12.5").negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = startCommand();
        assertEquals("indoor", start.getStringExtra("param1"));
        // 12.5 km/h / 3.6 = 3.4722 m/s, sent as the two-decimal text "3.47".
        assertEquals("3.47", start.getStringExtra("param2"));
        assertEquals(a.trackName + "   Indoor", a.statusText.getText().toString());
        assertTrue(a.rightButton.getText().toString().startsWith("STOP"));
        // Building the service from the very intent the activity sent checks that the service
        // reads the indoor parameters from it.
        DataService s = Robolectric.buildService(DataService.class, start).create().startCommand(0, 1).get();
        assertEquals(1, s.indoorMode);
        assertEquals(3.47f, s.indoorSpeed, 1e-6f);
        assertFalse(s.gpsEnabled);
    }

    // Speed Sensor starts indoors at speed 0 (the sensor gives it); while recording action 13 opens
    // nothing; a speed that does not parse keeps 25.0 and says so; the help button opens indoor.html.
    @Test
    public void sensorModeRecordingAndBadSpeed() throws Exception {
        start();
        ThemedDialogFragment d = open(1, null);
        d.titleButton.performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity1.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/help/indoor.html", help.getStringExtra("url"));
        // open throws if the asset is missing, so this proves that the help URL points at a real
        // file.
        a.getAssets().open("help/indoor.html").close();
        d.negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = startCommand();
        assertEquals("indoor", start.getStringExtra("param1"));
        // Sensor mode sends speed 0, formatted "0.00", because the speed comes from the sensor
        // later.
        assertEquals("0.00", start.getStringExtra("param2"));
        assertEquals(1, a.indoorMode);
        assertTrue(a.statusText.getText().toString().endsWith("   Indoor"));

        a.centerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While recording, action 13 adds no dialog fragment.
        assertNull(a.getFragmentManager().findFragmentByTag("MyDialogFragment"));

        // Finishing the track resets indoorMode to 0, so the dialog can be opened again.
        a.finishTrack(0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.indoorMode);
        open(2, "abc").negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts().contains("INVALID VALUE   'abc'"));
        // "abc" does not parse, so the default 25.0 km/h is used: 25 / 3.6 = 6.944, sent as
        // "6.94".
        assertEquals("6.94", startCommand().getStringExtra("param2"));
    }

    @After
    public void clear() {
        // The device list is static and outlives the test, so a power meter added here would
        // otherwise show up in later tests.
        AntPluginPcc.devices.clear();
    }

    // Speed Sensor: no data gives speed 0; the saved power meter's wheel speed, 18 km/h for 4 s
    // then 27 km/h for 4 s, is the recording's speed and drives its distance, points and summary.
    @Test
    public void speedSensorDrivesIndoorRecording() throws Exception {
        // A scanned power meter whose saved name matches the ant_power_connect_name setting, so
        // launch connects to it.
        AsyncScanResultDeviceInfo pm = new AsyncScanResultDeviceInfo(2, 5120, "Vector 5120");
        AntPluginPcc.devices.add(pm);
        launch("version_code", 1800, "button_action_1", 13, "ant_power_connect_name", "Vector 5120");
        pump(0);
        open(1, null).negativeButton.performClick();
        pass(2);
        // field(6) shows the speed and field(1) the distance; with no wheel data both read 0.
        assertEquals(0.0, Double.parseDouble(field(6).value), 0.01);
        assertEquals("0", field(1).value);
        double metres = 0;
        for (int kmh : new int[] {18, 27}) {
            // Wall-clock time around the wait gives the real elapsed seconds that the expected
            // distance is built from.
            long t = System.currentTimeMillis();
            ((AntPlusBikePowerPcc) pm.pcc).wheelSpeed(new BigDecimal(kmh));
            pass(4);
            // Distance adds kmh / 3.6 m/s times elapsed seconds: about 18/3.6 × 4 = 20 m, then
            // 27/3.6 × 4 = 30 m, about 50 m in all, checked to within 1.5 m.
            metres += kmh / 3.6 * (System.currentTimeMillis() - t) / 1000.0;
            assertEquals(kmh, Double.parseDouble(field(6).value), 0.01);
            assertEquals(metres, Double.parseDouble(field(1).value), 1.5);
        }
        // Stops the timer, then finishes the track and confirms, which writes the .trk file with
        // its point and summary lines.
        click(a.rightButton);
        click(a.leftButton);
        clickDialogOk();
        File trk = new File(app.getFilesDir(), "Tracks/" + a.fullTrackName + ".trk");
        List<String> points = lines(trk, "P 0 ");
        // The point lines carry speed in m/s: 18 km/h is 5.00 and 27 km/h is 7.50.
        assertTrue(points.get(1), points.get(1).contains(" 5.00 "));
        assertTrue(points.get(2), points.get(2).contains(" 7.50 "));
        String s = lines(trk, "S ").get(0);
        // The regex pulls the number after " distance=" from the summary line, to compare with the
        // summed metres.
        assertEquals(metres, Double.parseDouble(s.replaceAll(".* distance=([0-9.]+) .*", "$1")), 1.5);
        assertTrue(s, s.contains(" max_speed=7.50 "));
    }
}
