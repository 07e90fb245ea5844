/*
 * Runs the Strava flows against a StravaServer on a loopback port. The flows are linking an
 * account through the OAuth redirect, refreshing an expired token from the settings, uploading a
 * finished track from the track list and deleting it, and keeping an upload pending while the
 * server is down. Each test gets a fresh temp folder that the server uses as its store, so files
 * under activities/, access/ and refresh/ show what it holds. setUp points the app's strava_url
 * preference at the server before any launch. tearDown stops whichever server the field holds at
 * the end.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;

import app.dialog.ThemedDialogFragment;

import com.cyratia.activity.TrackListActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.StravaServer;

// Issue 15: link a Strava account, refresh its token, upload a finished track, delete it again.
@RunWith(RobolectricTestRunner.class)
public class StravaTest extends AppRun {

    /**
     * The app's preferences, where the tests put strava_url and read back the tokens, user, expiry
     * and pending upload the app stores.
     */
    SharedPreferences prefs;
    File folder;
    StravaServer strava;

    @Before
    public void setUp() throws Exception {
        prefs = prefs();
        folder = Files.createTempDirectory("strava").toFile();
        // The preference URL below is built from port() after start(), so it names whatever port
        // this server ended up on.
        strava = new StravaServer(folder, 0, "Anna", "Berg");
        strava.start();
        // commit() writes synchronously, so the URL is stored before any launch() reads it.
        prefs.edit().putString("strava_url", "http://127.0.0.1:" + strava.port()).commit();
    }

    @After
    public void tearDown() {
        // uploadStaysPendingWhileStravaIsDown replaces the field with a second server. Stopping
        // the field therefore stops whichever instance is still running.
        strava.stop();
    }

    @Test
    public void linkUploadAndDelete() throws Exception {
        sTracksActivity a = launch();
        // Settings / Strava / OK opens the authorization page in the browser
        a.mainMenu.onItemSelected(null, 0, 10);
        clickItem(a, 6);
        dialog(a, "settings").positiveButton.performClick();
        // The authorization page goes out as an activity intent for the browser package. The test
        // then plays the browser itself.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.chrome", view.getPackage());
        // the browser: the user signs in, Strava redirects to the app with a code
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString().replace("https://www.strava.com", "http://127.0.0.1:" + strava.port())).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the code
        // back to the app, can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        assertTrue(redirect, redirect.startsWith("http://tracker.example/android/app/strava_redirect.html?state=mystate&code="));
        // The redirect reaches the running activity as a new ACTION_VIEW intent. waitFor polls
        // until both the refresh token and the user name have been stored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        waitFor(() -> !prefs.getString("strava_refresh_token", "").equals("") && "Anna Berg".equals(a.stravaUser));
        assertEquals("Anna Berg", prefs.getString("strava_user", ""));
        assertEquals(a.stravaAccessToken, prefs.getString("strava_access_token", ""));
        // strava_expires_at is held in epoch seconds, so it is compared with currentTimeMillis() /
        // 1000.
        assertTrue(prefs.getLong("strava_expires_at", 0) > System.currentTimeMillis() / 1000);
        System.out.println("linked: " + a.stravaUser + ", status " + a.statusText.getText());

        // a track with the Strava box checked goes to the track list, which uploads it
        File track = recordAndFinish(a, true);
        // The track list is built from the intent the finish step started, so it runs with the
        // same extras the app gave it.
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, nextActivity(TrackListActivity.class)).setup().get();
        // The server keeps an upload under activities/<id>/ with the track's own file name. This
        // lets the held copy be compared byte for byte with the local file.
        File held = new File(folder, "activities/1000/" + track.getName());
        waitFor(() -> held.isFile() && !prefs.getString("strava_activity_" + track.getName(), "").equals(""));
        assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(held.toPath()));
        assertEquals("", prefs.getString("strava_pending_upload", ""));
        System.out.println("stand-in holds " + held);

        // the track list's "Delete on Strava" removes the activity; a second time the id is unknown
        deleteOnStrava(list, track);
        // Waiting for busy to clear as well keeps the dialog check below from running while the
        // delete is still in progress.
        waitFor(() -> !held.getParentFile().exists() && !list.busy);
        assertNull(dialog(list));
        // The second delete uses the same stored id, which the server no longer knows. The app
        // answers with its generic error, and the local track file is kept.
        deleteOnStrava(list, track);
        waitFor(() -> dialog(list) != null);
        assertEquals("Something went wrong.", dialog(list).message);
        assertTrue(track.isFile());
    }

    @Test
    public void settingsRefreshTheToken() throws Exception {
        // an expired access token: the Strava settings refresh it and write the config
        String refresh = link();
        // An expiry of 1000 seconds after the epoch is long past, so opening the Strava settings
        // must refresh the token. "old" and the short user name make the rewrite visible.
        prefs.edit().putString("strava_access_token", "old").putLong("strava_expires_at", 1000).putString("strava_user", "A B").commit();
        sTracksActivity a = launch();
        a.mainMenu.onItemSelected(null, 0, 10);
        clickItem(a, 6);
        waitFor(() -> !prefs.getString("strava_access_token", "old").equals("old") && "Anna Berg".equals(prefs.getString("strava_user", "")));
        // The refresh keeps the refresh token that link() returned, and only the access token and
        // the expiry change.
        assertEquals(refresh, prefs.getString("strava_refresh_token", ""));
        assertTrue(prefs.getLong("strava_expires_at", 0) > System.currentTimeMillis() / 1000);
        assertEquals(a.stravaAccessToken, prefs.getString("strava_access_token", ""));
        // The server records each access token it issues as a file under access/, so the new token
        // must be among them.
        assertTrue(new File(folder, "access/" + a.stravaAccessToken).isFile());

        // a refresh token Strava doesn't know: "Strava Error", the stored tokens stay
        new File(folder, "refresh/" + refresh).delete();
        String token = a.stravaAccessToken;
        a.mainMenu.onItemSelected(null, 0, 10);
        clickItem(a, 6);
        waitFor(() -> dialog(a) != null && "Strava Error".equals(dialog(a).title));
        System.out.println("refresh error: " + dialog(a).message);
        assertTrue(dialog(a).message.toString().contains("400"));
        assertEquals(token, prefs.getString("strava_access_token", ""));
        assertEquals("Anna Berg", prefs.getString("strava_user", ""));
    }

    @Test
    public void uploadStaysPendingWhileStravaIsDown() throws Exception {
        link();
        // The port is saved so that the restarted server listens where the stored strava_url still
        // points.
        int port = strava.port();
        strava.stop();
        sTracksActivity a = launch();
        File track = recordAndFinish(a, true);
        Robolectric.buildActivity(TrackListActivity.class, nextActivity(TrackListActivity.class)).setup();
        // With no server, the upload fails and the track's path waits in strava_pending_upload.
        waitFor(() -> track.getPath().equals(prefs.getString("strava_pending_upload", "")));

        // the next start sends it
        strava = new StravaServer(folder, port, "Anna", "Berg");
        strava.start();
        a.finish();
        // A new main activity repeats the start, which sends the pending upload. The default "x"
        // keeps the wait going until the key exists and is empty.
        Robolectric.buildActivity(sTracksActivity.class).setup();
        File held = new File(folder, "activities/1000/" + track.getName());
        waitFor(() -> held.isFile() && prefs.getString("strava_pending_upload", "x").equals(""));
        assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(held.toPath()));
    }

    // a code from the stand-in, traded for tokens as the redirect would do; returns the refresh token
    String link() throws Exception {
        // The authorize request goes straight to the server, which answers with a redirect whose
        // Location carries the code. Redirects are not followed, so that header can be read.
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + strava.port()
            + "/oauth/authorize?client_id=1&redirect_uri=http://tracker.example/r&state=s").openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        // The client is bound to a plain Activity, apart from the main screen. login trades the
        // code for tokens, and a null error means it worked, with errorMessage as the failure
        // text.
        support.StravaClient client = new support.StravaClient(Robolectric.buildActivity(Activity.class).get(), 0);
        client.login(code, null, null);
        assertNull(client.errorMessage, client.error);
        return client.refreshToken;
    }

    // START, 14 fixes 20 m apart through the location provider, STOP, Finish (Strava box)
    File recordAndFinish(sTracksActivity a, boolean strava) throws Exception {
        a.rightButton.performClick();
        pump(0);
        for (int n = 0; n < 14; n++) {
            // Each step adds 0.00018° of latitude, about 20 m (0.00018 × 111 km). The 14 fixes
            // therefore span about 260 m over 13 gaps.
            Location l = location(49.555 + n * 0.00018, 6.823, 300);
            l.setAccuracy(4);
            fix(l);
            pump(1);
        }
        // Only 10 of the 14 fixes must become track points. The count is printed in the message
        // when it falls short.
        assertTrue("points: " + a.trackPointCount, a.trackPointCount >= 10);
        // The file is taken while the recording is still open, before STOP and Finish run.
        File track = a.trackWriter.file;
        a.rightButton.performClick();
        a.leftButton.performClick();
        idle();
        ThemedDialogFragment finish = dialog(a);
        // The strava flag sets the finish dialog's Strava box, and the dialog is then closed
        // through its negative button.
        finish.findCheckBox(2131100111).setChecked(strava);
        finish.negativeButton.performClick();
        idle();
        return track;
    }

    // the long-press menu's "Delete on Strava" (item 5) on the track's row
    void deleteOnStrava(TrackListActivity list, File track) {
        // The row is found by File equality in trackFiles. The overridden getMenuInfo gives
        // onContextItemSelected that row's view and position, as a real long press would.
        int position = list.trackFiles.indexOf(track);
        list.onContextItemSelected(new RoboMenuItem(5) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.listView.getChildAt(position), position, position);
            }
        });
    }

    Intent nextActivity(Class<?> type) {
        // Drains started activities, skipping and consuming those without a component or of
        // another class. The test fails if none of the wanted type was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        fail("no " + type.getSimpleName() + " started");
        return null;
    }
}
