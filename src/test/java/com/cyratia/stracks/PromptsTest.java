/*
 * Covers the activity's prompts: the interaction-timeout countdown that can finish a recording,
 * the one-time home-position question when a barometer is present, the moved prompt and auto
 * start, and the alert toggled by a button. Tests feed fixes and pass or pump simulated time so
 * the activity's periodic checks run, then look at the dialog that is showing, the commands sent
 * to the service, stored preferences and the vibrator shadow. The interaction timeout is set
 * through the settings screen and read back only after the activity is rebuilt, so that part also
 * checks that the value survives a restart.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.ThemedDialogFragment;

import com.cyratia.activity.WayPointMapActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest extends AppRun {

    // The interaction timeout set to 1 min in the settings screen (General) is stored and read
    // back after a restart. A recording left alone: two minutes after the last touch the timeout
    // dialog counts down from 15 s; Cancel stops it, the next one runs out, finishes the track and
    // closes the app.
    @Test
    public void interactionTimeoutFinishesTheRecording() {
        start();
        // Position 6 of the main menu is Settings; item 0 of its list is the General screen, whose
        // view 7 is the timeout field.
        a.mainMenu.onItemSelected(null, 6, 10);
        clickItem(a, 0);
        ((EditText) a.settingViews[7]).setText("1");
        dialog(a, "settings").positiveButton.performClick();
        assertEquals(1, prefs().getInt("interaction_timeout", 0));
        // The activity is torn down and launched again so the timeout must be read from
        // preferences rather than from memory.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, a.interactionTimeout);
        a.rightButton.performClick();
        pump(4);    // the "No GPS" note closes itself after 3 s
        assertTrue(a.timerRunning);
        assertNull(dialog());
        // the last touch 50 s, then 2 min before the tick
        a.lastInteractionTime = System.currentTimeMillis() - 50000;
        // 50 s since the last touch is below the limit, so no dialog; 120 s on the next tick opens
        // it.
        pass(1);
        assertNull(dialog());
        a.lastInteractionTime = System.currentTimeMillis() - 120000;
        pass(1);
        ThemedDialogFragment d = dialog();
        assertEquals("Interaction Timeout", d.title);
        TextView text = (TextView) d.contentLayout.getChildAt(0);
        pump(5);
        String left = text.getText().toString();
        // About 5 s after the 15 s countdown starts it reads 9 to 11 s; the range absorbs timing
        // jitter.
        assertTrue(left, left.matches("Finish sTracks in (9|10|11) sec."));
        d.negativeButton.performClick();
        pump(20);
        // After Cancel the text stays frozen through 20 s, so the countdown has stopped and
        // nothing finishes.
        assertEquals(left, text.getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(a.dialogCancelTime > 0);

        // the back key (cancel) stops it too
        a.lastInteractionTime = System.currentTimeMillis() - 120000;
        pass(1);
        d = dialog();
        text = (TextView) d.contentLayout.getChildAt(0);
        pump(3);
        left = text.getText().toString();
        d.getDialog().cancel();
        pump(20);
        assertEquals(left, text.getText().toString());
        assertFalse(a.isFinishing());

        a.lastInteractionTime = System.currentTimeMillis() - 120000;
        pass(1);
        d = dialog();
        assertNotNull(d);
        // 16 s is past the 15 s countdown; pump(0) then runs the finish that the countdown posted.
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
        // The pressure sensor is added before start so the activity finds it; the home question
        // depends on it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        start();
        assertNotNull(a.pressureSensor);
        fix(47.0, 8.0, 400);
        ThemedDialogFragment d = dialog();
        assertEquals("Home Position", d.title);
        CheckBox again = find(d.contentLayout, CheckBox.class, new ArrayList<>()).get(0);
        again.performClick();
        // Ticking the box writes home_loc_remind = false straight away, before any button is
        // pressed.
        assertFalse(app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).getBoolean("home_loc_remind", true));
        d.negativeButton.performClick();
        Intent map = null;
        // The map activity starts a little later, so this polls for up to 5 s (50 × 100 ms).
        for (int i = 0; i < 50 && map == null; i++) {
            Thread.sleep(100);
            pump(0);
            map = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(WayPointMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Home", map.getStringExtra("waypoint_name"));
        assertEquals(47.0, map.getDoubleExtra("waypoint_latitude", 0), 1e-6);
        assertNull(dialog());
        // With the flag set back and the last fix cleared, another first fix still asks nothing.
        a.homeLocRemind = true;
        a.lastLocation = null;
        fix(47.0001, 8.0, 400);
        assertNull(dialog());
    }

    // Stopped and moved 150 m: the prompt asks, Yes starts the timer; with auto start the timer
    // starts by itself and says so.
    @Test
    public void movedPromptAndAutoStart() {
        start();
        fix(47.0, 8.0, 400);
        pump(2);
        // 0.00135° of latitude is about 150 m north of the stopped position, enough for the moved
        // prompt.
        fix(47.00135, 8.0, 400);
        ThemedDialogFragment d = dialog();
        assertEquals(a.movedTitle, d.title);
        assertEquals("Start recording ?", d.message.toString());
        d.negativeButton.performClick();
        pump(0);
        assertTrue(a.timerRunning);
        assertTrue(commands.toString(), commands.contains("sound") && commands.contains("start"));
        // The stop position is taken from the new track's first point, so one second must pass for
        // it to be written.
        pass(1);     // the new track's first point: the stop position comes from it

        a.rightButton.performClick();
        pump(0);
        assertFalse(a.timerRunning);
        a.trackAutoStart = true;
        commands.clear();
        pump(2);
        // Another 0.00135° (about 150 m) further; with auto start the timer starts without asking,
        // and the dialog only reports it with the distance.
        fix(47.0027, 8.0, 400);
        pump(0);
        assertTrue(a.timerRunning);
        assertTrue(commands.contains("start"));
        d = dialog();
        assertEquals(a.movedTitle, d.title);
        assertTrue(d.message.toString(), d.message.toString().startsWith(a.autoStartText + "\n(dist = 150 m)"));
        pump(7);
        // The auto-start note closes itself within 7 s.
        assertNull(dialog());
    }

    // Button action 12 starts the alert (alert toast, vibration, the alert view every second);
    // a second press stops it.
    @Test
    public void alertToggle() {
        // the center button is mapped to action 12 in the stored settings (same version, so read)
        start("version_code", 1800, "button_action_1", 12);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        a.centerButton.performClick();
        pump(0);
        assertTrue(a.alertActive);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(toasts().contains(a.alertText));
        // The vibration is cancelled by hand, so when it is found running again after a second,
        // the once-a-second alert has started it anew.
        vibrator.cancel();
        pump(1);
        assertEquals(View.VISIBLE, a.alertView.getVisibility());
        assertTrue(shadowOf(vibrator).isVibrating());
        a.centerButton.performClick();
        // The alert is switched off and the vibration cancelled; two seconds later nothing has
        // started it again and the alert view is hidden.
        vibrator.cancel();
        pump(2);
        assertFalse(a.alertActive);
        assertEquals(View.GONE, a.alertView.getVisibility());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
