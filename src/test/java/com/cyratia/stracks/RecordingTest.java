/*
 * Drives recording end to end through the main screen and the data service: fixes, sensor
 * broadcasts and button clicks go in, and the checks read back track totals, page-one fields,
 * charts, the resume file and the finished .trk file. The fix override stamps wall-clock times so
 * that moving time and current speed can be compared with what the test measured itself.
 * firstFixTime must be set back to zero before a second run so that the next fix restarts that
 * measurement. sensor and command deliver a broadcast or a service intent and then pump, so their
 * effects are visible to the next assertion. tones keeps a cursor in tonesSeen and returns only
 * the tones played since its previous call.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyratia.service.DataService;
import com.cyratia.widgets.DataView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppRun {

    /**
     * Set by fix: firstFixTime once while it is zero, lastFixTime at every fix, and lastStepTime
     * as the gap between the last two fixes, which the Speed check divides by.
     */
    long firstFixTime, lastFixTime, lastStepTime;

    // A fix, with the times the test measures by.
    @Override
    void fix(double lat, double lon, double alt) {
        if (firstFixTime == 0) firstFixTime = System.currentTimeMillis();
        // Taken before lastFixTime moves on, so it is the gap to the previous fix; on the very
        // first fix it is the whole clock value, which no check reads.
        lastStepTime = System.currentTimeMillis() - lastFixTime;
        lastFixTime = System.currentTimeMillis();
        super.fix(lat, lon, alt);
    }

    // The field of page 1 with this label.
    DataView field(String label) {
        // Walks page 1 as rows: each child of the page is a row group and each child of a row is a
        // DataView; a failed cast or no match fails the test.
        ViewGroup page = a.areaGroups[0];
        for (int r = 0; r < page.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) page.getChildAt(r)).getChildCount(); c++) {
                DataView v = (DataView) ((ViewGroup) page.getChildAt(r)).getChildAt(c);
                if (v.label.equals(label)) return v;
            }
        // Throwing instead of returning null makes a missing label fail with the label named.
        throw new AssertionError("no field " + label);
    }

    @Test
    public void recordStartLapStopFinish() throws Exception {
        // its server is pointed at this machine (nothing listens there)
        start("server_host", "127.0.0.1", "developer_host", "127.0.0.1");
        // The resume file kept while a track is active; it must exist after START and STOP and be
        // gone after FINISH.
        File resume = new File(app.getFilesDir(), "gps/current_track.gps");
        assertEquals("EXIT|START", buttons());
        click(a.rightButton);
        assertEquals("LAP|STOP", buttons());
        assertTrue(resume.exists());
        String name = a.fullTrackName;
        // The name is the start time as six dash-separated digit groups, four digits then five
        // pairs; it also names the .trk file read at the end.
        assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));

        // Eight fixes 50 m apart, 3 s apart, climbing 2 m each; LAP after the fourth.
        double distance = 0;
        Location prev = null;
        for (int i = 0; i < 8; i++) {
            if (i > 0) pass(3);
            Location l = new Location("x");
            // 0.00045 degrees of latitude is about 50 m, so seven steps make about 350 m; distance
            // sums distanceTo between consecutive fixes as the expected total.
            l.setLatitude(47.0 + i * 0.00045);
            l.setLongitude(8.0);
            if (prev != null) distance += prev.distanceTo(l);
            prev = l;
            // a power meter and a thermometer (1/100 degree) report twice
            if (i == 2 || i == 5) {
                sensor("bt_power", "pwr " + (i == 2 ? 310 : 250));
                sensor("bt_temp", "tmp " + (i == 2 ? -260 : 140));
            }
            // Altitude climbs 400, 402 and so on up to 414.
            fix(47.0 + i * 0.00045, 8.0, 400 + i * 2);
            // LAP after the fourth fix leaves exactly one lap marker in the file.
            if (i == 3) click(a.leftButton);
        }
        // Expected moving time is the span from the first fix to the last, seven 3 s gaps or about
        // 21000 ms, checked within 1 s.
        long moving = lastFixTime - firstFixTime;
        assertEquals("LAP|STOP", buttons());
        assertEquals(distance, a.trackDistance, 0.5);
        assertEquals(moving, a.movingTime, 1000);
        assertEquals(8, a.trackPointCount);
        // Status text is the track name, four spaces and the point count.
        assertEquals(a.trackName + "    8", a.statusText.getText().toString());
        assertEquals("" + Math.round(distance), field("Distance").value);
        assertEquals(a.formatHourMinuteSecond(a.movingTime), field("Time").value);
        // Current speed in km/h from the last 50 m step: with a 3000 ms step, 3.6 * 50 * 1000 /
        // 3000 = 60, checked within 3.
        assertEquals(3.6 * 50 * 1000 / lastStepTime, Double.parseDouble(field("Speed").value), 3.0);
        // Average speed in km/h: about 350 m over about 21000 ms gives 3.6 * 350 * 1000 / 21000 =
        // 60, checked within 0.1.
        assertEquals(3.6 * distance * 1000 / a.movingTime, Double.parseDouble(field("Avg Speed").value), 0.1);
        // At least one chart point per fix; extra points are allowed.
        assertTrue(a.speedChart.series.get(0).points.size() >= 8);
        assertTrue(a.altitudeChart.series.get(0).points.size() >= 8);

        // STOP pauses the track; the resume file stays until FINISH is confirmed with OK.
        click(a.rightButton);
        assertEquals("FINISH|START", buttons());
        assertTrue(resume.exists());
        click(a.leftButton);
        clickDialogOk();
        assertEquals("EXIT|START", buttons());
        assertFalse(resume.exists());

        File trk = new File(app.getFilesDir(), "Tracks/" + name + ".trk");
        // The track file starts with a T title line and holds one 'P 0 ' line per point, one 'M L'
        // lap marker and a single 'S ' summary of key=value fields.
        assertEquals("T " + a.trackName, Files.readAllLines(trk.toPath()).get(0));
        assertEquals(8, lines(trk, "P 0 ").size());
        assertEquals(1, lines(trk, "M L").size());
        List<String> summary = lines(trk, "S ");
        assertEquals(1, summary.size());
        String s = summary.get(0);
        // The summary writes distance with one decimal and a dot, hence Locale.US in the expected
        // text.
        assertTrue(s, s.contains(" points=8 laps=1 distance=" + String.format(java.util.Locale.US, "%.1f", a.trackDistance)));
        // Extracts the moving=N seconds value; it must match the measured span within one second.
        int movingSeconds = Integer.parseInt(s.replaceAll(".* moving=(\\d+) .*", "$1"));
        assertEquals(moving / 1000.0, movingSeconds, 1.0);
        assertTrue(s, s.contains(" max_power=310 min_temp=-3 max_temp=1 "));

        // A second run: the fixes move 1 m each, less than the minimum point distance (10 m).
        firstFixTime = 0;
        // With firstFixTime reset, a new START opens a second track with a fresh resume file and a
        // different time-stamped name.
        click(a.rightButton);
        assertTrue(resume.exists());
        String name2 = a.fullTrackName;
        assertNotEquals(name, name2);
        // Each fix moves 0.000009 degrees, about 1 m, north of the first run's last point, about 7
        // m in all over seven 2 s gaps.
        for (int i = 1; i <= 7; i++) {
            pass(2);
            fix(47.0 + 7 * 0.00045 + i * 0.000009, 8.0, 414);
        }
        // Only the first fix becomes a point, since the rest stay within the 10 m minimum; nothing
        // counts as moving and the time goes to breakTime, at least 12 s.
        assertEquals(1, a.trackPointCount);
        assertEquals(0, a.movingTime);
        assertTrue(a.breakTime >= 12000);
        // Break time is shown as the Time field's unit with a leading plus.
        assertEquals("+" + a.formatMinuteSecond(a.breakTime), field("Time").unit);
        click(a.rightButton);
        click(a.leftButton);
        clickDialogOk();
        File trk2 = new File(app.getFilesDir(), "Tracks/" + name2 + ".trk");
        assertEquals(1, lines(trk2, "P 0 ").size());
        s = lines(trk2, "S ").get(0);
        assertTrue(s, s.contains(" moving=0 "));
        // The summary's break= value is in seconds.
        assertTrue(s, Integer.parseInt(s.replaceAll(".* break=(\\d+) .*", "$1")) >= 12);
    }

    // Ascent Hysteresis 8 m set on the settings screen; ten fixes 40 m apart: the ascent counts from
    // the first point with that hysteresis, the Grade field shows percent. Then a minute of 4 m
    // jitter adds nothing; 150 m through an 11 s outage count.
    @Test
    public void elevationJitterAndOutage() throws Exception {
        start("server_host", "127.0.0.1", "developer_host", "127.0.0.1");
        // Menu item 6 opens the settings group list and item 2 the group whose fourth setting view
        // takes the hysteresis.
        a.mainMenu.onItemSelected(null, 6, 10);
        clickItem(a, 2);
        ((EditText) a.settingViews[3]).setText("8");
        dialog(a, "settings").positiveButton.performClick();
        click(a.rightButton);
        // One count giving 31: a rise counts once it reaches 8 m above the last counted height, so
        // 400 to 409 adds 9, the fall to 399 lowers the base, 413 adds 14 and 421 adds 8.
        int[] altitudes = {400, 406, 409, 405, 399, 404, 413, 417, 421, 425};
        // 0.00036 degrees of latitude is about 40 m, well over the 10 m point spacing, so all ten
        // fixes become points.
        for (int i = 0; i < 10; i++) fix(47.0 + i * 0.00036, 8.0, altitudes[i]);
        assertEquals(31.0, a.getAscent(), 0.01);
        // Fields are picked by index through an inherited overload; the last step climbs 4 m over
        // about 40 m, which is the 10 percent grade.
        assertEquals("31", field(10).value);
        assertEquals("10", field(12).value);

        double lat = 47.0 + 9 * 0.00036;
        // Sixty fixes swing between the last point and a few metres north at constant altitude,
        // too close to add a point, distance or ascent.
        for (int i = 0; i < 60; i++) fix(lat + i % 2 * 0.000072, 8.0, 425);
        assertEquals(10, a.trackPointCount);
        // After an 11 s gap, a fix 0.00135 degrees (about 150 m) on still counts, so the total
        // equals the straight line from the first fix.
        pass(11);
        fix(lat + 0.00135, 8.0, 425);
        // Altitude is passed as 0 because distanceTo uses only latitude and longitude.
        Location first = location(47.0, 8.0, 0), last = location(lat + 0.00135, 8.0, 0);
        assertEquals(first.distanceTo(last), a.trackDistance, 0.5);
        assertEquals(11, a.trackPointCount);

        click(a.rightButton);
        String name = a.fullTrackName;
        click(a.leftButton);
        clickDialogOk();
        String s = lines(new File(app.getFilesDir(), "Tracks/" + name + ".trk"), "S ").get(0);
        // The summary keeps ascent with one decimal.
        assertTrue(s, s.contains(" ascent=31.0 "));
    }

    // The service alone: what it keeps in the resume file and sends, by command.
    @Test
    public void serviceCommandsAndResumeFile() throws Exception {
        // Fine location is granted before the service connects; the simulated location below goes
        // through the LocationManager shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Intent> sent = new ArrayList<>();
        // Collects every STRACKS_UPDATE_TRACKPOINT broadcast so the test can count updates and
        // read the last distance extra.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { sent.add(i); }
        }, new IntentFilter("STRACKS_UPDATE_TRACKPOINT"));
        File resume = new File(app.getFilesDir(), "gps/current_track.gps");
        // connect, begin with the track name, update_config with semicolon-separated key=value
        // pairs setting accuracy_filter to 20, then start.
        String[][] commands = {{"connect"}, {"begin", "run one"}, {"update_config", "accuracy_filter=20;x=1"}, {"start"}};
        for (String[] c : commands) command(c);
        fix(47.0, 8.0, 400);
        fix(47.00045, 8.0, 400);       // 50 m while running
        command("stop");
        // While stopped, the 50 m step adds no distance.
        fix(47.0009, 8.0, 400);        // 50 m while stopped: not counted
        command("lap");
        command("start");
        Location bad = new Location(LocationManager.GPS_PROVIDER);
        bad.setLatitude(47.01);
        bad.setLongitude(8.0);
        bad.setAccuracy(50f);
        // Advances the inherited fixNanos by one second, as the other fixes are stamped, and uses
        // it as this location's elapsed-realtime time.
        bad.setElapsedRealtimeNanos(fixNanos += 1000000000L);
        int before = sent.size();
        // Accuracy 50 m is worse than the configured 20 m, so no trackpoint broadcast may follow.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bad);
        pump(0);
        assertEquals("worse than the accuracy filter: dropped", before, sent.size());
        fix(47.00135, 8.0, 400);       // 50 m while running again
        // The last broadcast's distance is two running 50 m steps, 100 m; the stopped step and the
        // dropped fix add nothing.
        double d = sent.get(sent.size() - 1).getDoubleExtra("distance", 0);
        assertEquals(100.0, d, 0.5);

        List<String> records = Files.readAllLines(resume.toPath());
        assertTrue(records.get(0), records.get(0).matches("B \\d+ run one"));
        StringBuilder kinds = new StringBuilder();
        for (String r : records) kinds.append(r.charAt(0));
        // One letter per record, in command order: begin, start, two running fixes, stop, the
        // stopped fix, lap, start again, the last fix; the dropped fix leaves no record.
        assertEquals("BSPPEPLSP", kinds.toString());
        // The ninth record ends with the distance as its last space-separated field.
        assertEquals(d, Double.parseDouble(records.get(8).replaceAll(".* ", "")), 0.05);

        // A crash keeps the file; a restarted service goes on from it; finish deletes it.
        command("crash");
        // Destroying the service without finish leaves the resume file on disk.
        service.destroy();
        service = null;
        assertTrue(resume.exists());
        // A new connect builds a fresh service that reads the file back: track active, timer
        // running, the same name and distance.
        command("connect");
        assertTrue(service.get().trackActive && service.get().timerRunning);
        assertEquals("run one", service.get().trackName);
        assertEquals(d, service.get().distance, 0.05);
        // finish ends the track and deletes the file.
        command("finish");
        assertFalse(resume.exists());
    }

    // the tones the service played since the last look
    List<Integer> tones() {
        // Pumps first so tones from earlier events are played before the shadow's list is read.
        pump(0);
        List<Integer> types = new ArrayList<>();
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) types.add(t.type());
        // The shadow lists every tone played since the test began; tonesSeen cuts off those
        // already returned.
        List<Integer> played = new ArrayList<>(types.subList(tonesSeen, types.size()));
        tonesSeen = types.size();
        return played;
    }
    /**
     * Count of tones already returned by tones; 0 at the start of each test.
     */
    int tonesSeen;

    // Sounds set in the settings screen play at their events; a silent slot sends nothing.
    @Test
    public void soundSlotsPlayAtTheirEvents() throws Exception {
        start();
        a.mainMenu.onItemSelected(null, 6, 10);
        // Group 3 holds the sound spinners: slot k is settingViews[1 + k], and setting view 19
        // takes the distance interval in km.
        clickItem(a, 3);
        // gps fix Beep, gps lost Double Beep, lap ECG, timer start Silent, distance Beep, heart rate limit ECG; every km
        int[] slots = {1, 3, 4, 5, 9, 11}, sounds = {2, 3, 4, 0, 2, 4};
        // Slots 1, 3, 4, 5, 9 and 11 get sounds 2, 3, 4, 0, 2 and 4; by the list above, 0 is
        // Silent, 2 Beep, 3 Double Beep and 4 ECG.
        for (int i = 0; i < slots.length; i++) ((Spinner) a.settingViews[1 + slots[i]]).setSelection(sounds[i]);
        ((EditText) a.settingViews[19]).setText("1");
        dialog(a, "settings").positiveButton.performClick();
        pump(0);
        // Beep plays as TONE_PROP_BEEP and ECG as TONE_SUP_PIP.
        List<Integer> beep = List.of(ToneGenerator.TONE_PROP_BEEP), ecg = List.of(ToneGenerator.TONE_SUP_PIP);
        // Saving the settings plays nothing.
        assertEquals(List.of(), tones());

        fix(47.0, 8.0, 400);
        assertEquals(beep, tones());
        // Clears the recorded commands so the check sees only what START sent; the silent
        // timer-start slot must send no sound command.
        commands.clear();
        click(a.rightButton);
        assertTrue(a.timerRunning);
        assertFalse(commands.toString(), commands.contains("sound"));
        click(a.leftButton);
        // LAP plays the lap slot's ECG.
        assertEquals(ecg, tones());

        // heart rate 150, 165 (above the limit 160), 170
        for (int hr : new int[] {150, 165, 170}) {
            sensor("bt_hrate", "hrt " + hr);
            // Only the crossing above 160 plays ECG; 170, still above, stays silent.
            assertEquals(hr == 165 ? ecg : List.of(), tones());
        }
        // 1.06 km, 1.6 km, 2.1 km
        for (double lat : new double[] {47.0095, 47.0144, 47.019}) {
            pass(1);
            fix(lat, 8.0, 400);
            // From 47.0, 0.0095 degrees is about 1.06 km and crosses km 1, 47.0144 crosses no new
            // km, and 47.019 crosses km 2; crossings beep.
            assertEquals(lat == 47.0144 ? List.of() : beep, tones());
        }
        pass(11);
        // Eleven seconds without a fix play the gps-lost Double Beep, TONE_PROP_BEEP2.
        assertEquals(List.of(ToneGenerator.TONE_PROP_BEEP2), tones());
    }

    void sensor(String sensor, String data) {
        // Package-scoped, so only this app receives it; data carries the reading text, such as
        // 'hrt 165'.
        app.sendBroadcast(new Intent("STRACKS_UPDATE_DEVICE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("sensor", sensor).putExtra("status", "data").putExtra("data", data));
        pump(0);
    }

    void command(String... c) {
        // The command name goes in cmd and an optional argument in param1.
        Intent intent = new Intent(app, DataService.class).putExtra("cmd", c[0]);
        if (c.length > 1) intent.putExtra("param1", c[1]);
        app.startService(intent);
        pump(0);
    }
}
