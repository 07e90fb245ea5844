/*
 * Goes through the settings screen and its effects: values chosen in a group dialog are stored in
 * preferences, sent to the service as an update_config string, applied to the screen and read back
 * after a restart. An older stored version_code resets the settings but keeps account and sensor
 * entries, and sounds become sound commands that the service plays or speaks. start here destroys
 * the previous activity before launching, so each call is a fresh start reading the stored
 * preferences. sent drains every started-service intent and keeps those with the given cmd, so
 * sent("") serves to discard what came before.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.service.DataService;
import com.cyratia.widgets.DataView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

    // the app anew: the last activity is destroyed
    void start() {
        // Destroying the previous activity first makes every call a fresh start that reads
        // preferences anew.
        if (controller != null) controller.pause().stop().destroy();
        launch();
    }

    List<Intent> sent(String cmd) {
        List<Intent> list = new ArrayList<>();
        // getNextStartedService consumes the queue, so each call sees only intents started since
        // the last call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (cmd.equals(i.getStringExtra("cmd"))) list.add(i);
        return list;
    }

    // Menu "Settings" -> the group list -> the group's dialog.
    void openGroup(int group) {
        a.mainMenu.onItemSelected(null, 6, 10);
        clickItem(a, group);
    }

    void ok() {
        dialog(a, "settings").positiveButton.performClick();
        // Idles the main looper so work posted by the OK handler runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String units() {
        StringBuilder sb = new StringBuilder();
        // Units of every DataView on page 1, space-separated, for telling km/h from mph and m from
        // ft.
        for (DataView v : find(a.areaViews[0], DataView.class, new ArrayList<>())) sb.append(v.unit).append(' ');
        return sb.toString();
    }

    // Fresh install -> settings screen: unit system, track width, one sound -> stored, sent, shown,
    // read back after a restart; "abc" keeps the old value.
    @Test
    public void settingsScreenStoresAndSends() {
        start();
        SharedPreferences p = prefs();
        // Fresh install defaults: version_code 1800, track width 8, slot 4 tts, English, unit
        // system 0 with metric units.
        assertEquals(1800, p.getInt("version_code", 0));
        assertEquals(8, p.getInt("map_track_width", 0));
        assertEquals("tts", p.getString("sound_uri4", ""));
        assertEquals("English", p.getString("language", ""));
        assertEquals(0, a.unitSystem);
        assertTrue(units(), units().contains("km/h") && !units().contains("ft"));
        // Drops the service intents the launch started.
        sent("");

        openGroup(0);
        // the chosen value is drawn in a colour that stands out from the dialog's background
        TextView chosen = (TextView) ((Spinner) a.settingViews[0]).getSelectedView();
        assertEquals("Metric (km, m)", chosen.getText().toString());
        // The chosen entry's text must differ from the dialog background by more than half the
        // luminance range, lighter or darker.
        float contrast = Color.luminance(chosen.getCurrentTextColor()) - Color.luminance(dialog(a, "settings").backgroundColor);
        assertTrue("contrast " + contrast, Math.abs(contrast) > 0.5f);
        ((Spinner) a.settingViews[0]).setSelection(1);
        ok();
        openGroup(1);
        ((EditText) a.settingViews[1]).setText("12");
        ok();
        openGroup(3);
        ((Spinner) a.settingViews[1 + 4]).setSelection(3);    // "lap" -> Double Beep
        // Slot 4 is settingViews[1 + 4]; its choice 3 is stored as beep2.
        ok();
        assertEquals(1, p.getInt("unit_system", -1));
        assertEquals(12, p.getInt("map_track_width", -1));
        assertEquals("beep2", p.getString("sound_uri4", ""));
        // The stored width 12 is drawn by the overlay at 6.
        assertEquals(6f, a.trackOverlay.trackWidth, 0f);
        List<Intent> updates = sent("update_config");
        // One update_config per OK, three in all; the last carries the whole list with
        // sound_uri4=beep2 between semicolons.
        assertEquals(3, updates.size());
        String config = updates.get(2).getStringExtra("param1");
        assertTrue(config, config.contains(";sound_uri4=beep2;"));
        assertTrue(units(), units().contains("mph") && units().contains("ft"));

        // The service takes the list.
        DataService s = Robolectric.buildService(DataService.class, updates.get(2)).create().startCommand(0, 1).get();
        assertEquals("beep2", s.config.get("sound_uri4"));
        assertEquals(70, s.volume);

        // a phone in the US: the ready SIM's country wins over the locale's
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        start();
        // After the restart the stored settings are read back.
        assertEquals(1, a.unitSystem);
        assertEquals(12, a.mapTrackWidth);
        assertEquals("beep2", a.soundUris[4]);

        openGroup(1);
        ((EditText) a.settingViews[1]).setText("abc");
        // 'abc' can't be parsed: the width stays 12 and a toast names the value.
        ok();
        assertEquals(12, a.mapTrackWidth);
        assertTrue(toasts().contains("INVALID VALUE   'abc'"));

        // the screen turns with the settings list open: the list closes, the settings stay
        a.mainMenu.onItemSelected(null, 6, 10);
        // Recreating with the group list open leaves no dialog, yet the saved 12 shows when the
        // group is opened again.
        controller.recreate();
        a = controller.get();
        idle();
        assertNull(dialog(a));
        openGroup(1);
        assertEquals("12", ((EditText) a.settingViews[1]).getText().toString());
    }

    // A fresh US install ends in unit system 1; an older stored version resets the settings but
    // keeps the account and the sensors; sounds: silent sends nothing, tts the signal's name.
    @Test
    @Config(qualifiers = "en-rUS")
    public void resetOnNewVersionAndSounds() {
        // a phone in the US: the ready SIM's country wins over the locale's
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // With locale en-rUS and a US SIM, a fresh install stores unit system 1.
        start();
        assertEquals(1, a.unitSystem);
        assertEquals(1, prefs().getInt("unit_system", -1));

        // Writes the older version_code 1700 together with account, heart-rate sensor and changed
        // settings.
        prefs().edit().putInt("version_code", 1700).putString("user", "bob").putString("password", "pw")
                .putString("bt_hrate_connect_name", "HRM-1").putString("bt_hrate_connect_address", "AA:BB")
                .putInt("map_track_width", 20).putInt("unit_system", 0).putString("sound_uri2", "silent").commit();
        // The restart resets width, unit system and sounds to defaults, keeps account and sensor
        // entries, and stores version_code 1800.
        start();
        assertTrue(a.softwareUpdated);
        assertEquals(8, a.mapTrackWidth);
        assertEquals(1, a.unitSystem);
        assertEquals("tts", a.soundUris[2]);
        assertEquals("bob", a.userName);
        assertEquals("pw", prefs().getString("password", ""));
        assertEquals("HRM-1", prefs().getString("bt_hrate_connect_name", ""));
        assertEquals("AA:BB", a.btHrateConnectAddress);
        assertEquals(1800, prefs().getInt("version_code", 0));

        // Discards the intents sent so far.
        sent("");
        a.soundUris[0] = "tts";
        a.soundUris[1] = "silent";
        a.playSound(1);
        // A silent slot sends nothing.
        assertTrue(sent("sound").isEmpty());
        a.playSound(0);
        Intent sound = sent("sound").get(0);
        // A tts slot sends 'tts:' plus the signal's text with colons, and param2 is the volume 70;
        // with volume 0 nothing is sent.
        assertEquals("tts:heart:beat", sound.getStringExtra("param1"));
        assertEquals("70", sound.getStringExtra("param2"));
        a.acousticSignalsVolume = 0;
        a.playSound(0);
        assertTrue(sent("sound").isEmpty());

        // The service speaks the text once its speech engine is ready, plays tones, skips silent.
        DataService s = Robolectric.buildService(DataService.class, sound).create().startCommand(0, 1).get();
        // The service holds the text, colons turned to spaces, in ttsPending until speech is
        // ready.
        assertEquals("heart beat", s.ttsPending);
        s.playSound("beep", "50");
        assertEquals(50, s.toneLevel);
        s.playSound("silent", "50");
        s.playSound("ecg", "0");
        // A tone sets toneLevel from its volume; silent and a zero volume leave it at 50.
        assertEquals(50, s.toneLevel);
    }
}
