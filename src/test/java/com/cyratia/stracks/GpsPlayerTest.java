/*
 * Tests the GPS player service, which replays a track file as mock GPS fixes, started from the
 * developer menu and by direct start commands. A custom shadow passes test-provider locations to
 * location listeners, so replayed fixes can be seen both by a listener registered here and by a
 * running recording. The seen lists hold each fix and its arrival time, so the test can check
 * order, coordinates, accuracy, provider and pacing at the requested speed. A busy file in the
 * app's files folder and the notification show whether a replay is running; both must appear while
 * playing and go when the service stops.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.cyratia.service.GpsService;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import trackfile.TrackPoint;

/**
 * Puts the TestProviders shadow in place of Robolectric's location manager shadow for every test
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsPlayerTest.TestProviders.class)
public class GpsPlayerTest extends AppRun {
    // Robolectric's location manager drops test-provider fixes; Android hands them to the provider's listeners
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // The fix is posted to the main looper rather than delivered at once, so listeners see
            // it only when the looper runs.
            new android.os.Handler(Looper.getMainLooper()).post(() -> simulateLocation(location));
        }
    }

    /**
     * Fixes received by the listener, and the wall-clock milliseconds of their arrival at the same
     * index.
     */
    final List<Location> seen = new ArrayList<>();
    final List<Long> seenAt = new ArrayList<>();

    void start(int mockMode) {
        sTracksRoot.developerMode = true;
        // The app-op mode passed in decides whether the app may post mock locations; it is set
        // before the activity starts.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), app.getPackageName(), mockMode);
        start();
    }

    void developerItem(int pos) {
        // Main menu position 8 opens the developer popup; inside it, item 1 is the GPS Player and
        // item 2 stops it.
        a.mainMenu.onItemSelected(null, 0, 8);
        ShadowLooper.idleMainLooper();
        ListPopupWindow p = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(p.isShowing());
        p.performItemClick(pos);
        ShadowLooper.idleMainLooper();
        pump(0);
    }

    File track(String name, int points) throws Exception {
        File f = new File(a.trackFolder, name);
        FileWriter w = new FileWriter(f);
        // A header line with the name comes first, then one TrackPoint per line in its string
        // form.
        w.write("T " + name + "\n");
        TrackPoint p = new TrackPoint();
        for (int i = 0; i < points; i++) {
            // one point every 800 ms, heading north-east
            p.set(0, 1700000000000L + 800L * i, 11.5 + 0.0002 * i, 48.1 + 0.0001 * i, 520 + i, 4, 5.5, 18.0 * i, 0, 0, 0, 0, 0);
            w.write(p + "\n");
        }
        w.close();
        return f;
    }

    // the two lines of the player's notification (its custom view)
    String notification() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9662);
        // Null means no notification with the player's id is showing.
        if (n == null) return null;
        // Inflates the notification's custom view to read its title and text views.
        android.view.View v = n.contentView.apply(app, null);
        return ((TextView) v.findViewById(R.id.title)).getText() + " | " + ((TextView) v.findViewById(R.id.text)).getText();
    }

    void stopIfStopped() {
        // Only a service that stopped itself is destroyed and cleared, so a null gps afterwards
        // proves that it stopped.
        if (shadowOf(gps.get()).isStoppedBySelf()) {
            gps.destroy();
            gps = null;
        }
    }

    Intent play(File f, float speed) {
        Intent i = new Intent(app, GpsService.class);
        i.putExtra("cmd", "play");
        i.putExtra("file", f.getPath());
        i.putExtra("speed", speed);
        // With skip false every point is replayed, and the accuracy of 3 becomes each fix's
        // accuracy.
        i.putExtra("skip", false);
        i.putExtra("accuracy", 3.0f);
        return i;
    }

    @Test
    public void gpsPlayerReplaysTrackAsGpsAtDoubleSpeed() throws Exception {
        // At first the app is not allowed to post mock locations, so the first play request must
        // be refused.
        start(AppOpsManager.MODE_ERRORED);
        File ride = track("ride.trk", 6);
        File busy = new File(app.getFilesDir(), "gps_player.trk");

        // mock locations not allowed for the app: the service says so and stops
        developerItem(1);
        assertEquals("GPS Player: allow this app as mock location app", ShadowToast.getTextOfLatestToast());
        stopIfStopped();
        assertNull(gps);
        // The refused start left no busy file behind.
        assertFalse(busy.exists());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // the developer menu's GPS Player plays the newest track
        developerItem(1);
        assertEquals("GPS Player  1.0 x | ride.trk", notification());
        assertTrue(busy.exists());
        // a second play while it runs changes nothing
        File other = track("other.trk", 3);
        // A second start command with another file and speed 4 must only log that the player is
        // busy and keep the first replay's notification.
        gps.withIntent(play(other, 4.0f)).startCommand(0, 2);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("GpsPlayer").stream().anyMatch(l -> l.msg.equals("GPS-Player is busy.")));
        assertEquals("GPS Player  1.0 x | ride.trk", notification());
        // stop from the menu: the replay ends, the notification and the busy file go
        developerItem(2);
        stopIfStopped();
        assertNull(gps);
        assertNull(notification());
        assertFalse(busy.exists());
        seen.clear();
        seenAt.clear();

        // a recording runs: START; the data service's fixes reach the activity
        a.rightButton.performClick();
        ShadowLooper.idleMainLooper();
        pump(0);

        // play at speed 2, every point: all points in order, at half the recorded 800 ms
        gps = Robolectric.buildService(GpsService.class, play(ride, 2.0f)).create();
        gps.startCommand(0, 3);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Listens on the GPS provider with no minimum time or distance, so every replayed fix is
        // recorded.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, new LocationListener() {
            public void onLocationChanged(Location l) {
                seen.add(l);
                seenAt.add(System.nanoTime() / 1000000L);
            }
        }, Looper.getMainLooper());
        assertEquals("GPS Player  2.0 x | ride.trk", notification());
        // Polls for up to 100 rounds of 20 ms until all six fixes have arrived.
        for (int i = 0; i < 100 && seen.size() < 6; i++) {
            Thread.sleep(20);
            // the looper clock goes along with the replay (the service's fix interval counts on it)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(6, seen.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(48.1 + 0.0001 * i, seen.get(i).getLatitude(), 1e-7);
            assertEquals(11.5 + 0.0002 * i, seen.get(i).getLongitude(), 1e-7);
            assertEquals(3.0f, seen.get(i).getAccuracy(), 0.01f);
            assertEquals("gps", seen.get(i).getProvider());
        }
        // Five gaps of 800 ms at speed 2 are 400 ms each, 2000 ms from first to last; the 1800 to
        // 3000 range allows for scheduling.
        long span = seenAt.get(5) - seenAt.get(0);
        assertTrue("" + span, span >= 1800 && span < 3000);
        // the recording got them as fixes
        double lat = a.currentLocation.getLatitude();
        // The recording's current fix must be a replayed point after the first: above 48.1, below
        // the last point's 48.1005 plus a margin, and nearly whole when multiplied by 10000, as
        // every replayed latitude, 481000 + i over 10000, is.
        assertTrue("" + lat, lat > 48.1 + 0.00005 && lat < 48.1006 && Math.abs(lat * 10000 - Math.round(lat * 10000)) < 1e-3);
        Thread.sleep(200);
        // After a short wait, the finished replay has removed its busy file.
        assertFalse(busy.exists());
    }
}
