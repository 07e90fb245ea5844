/*
 * Drives the track and course lists that the main screen opens for a result. The first test checks
 * the rows of finished, recording and imported tracks and the live update of the recording row. It
 * also covers upload and server delete on the account server, moving a file to Trash and choosing
 * a course, whose points, chart series and distances reach the main screen. Other tests check
 * imperial rows read behind a progress dialog, and a route delete next to a failing Strava delete.
 * record, finish, open and menu are the shared steps, and root is the account server's folder.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.widgets.DataView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest extends AppRun {

    /**
     * The folder account() returns. The server's copies of tracks appear under the user's
     * subfolder here.
     */
    File root;

    // START, n fixes 50 m apart every 5 s
    void record(double lat, int n) {
        a.rightButton.performClick();
        pump(0);
        for (int i = 0; i < n; i++) {
            pump(5);
            // Latitude grows by i × 0.00045° from the given start, so tracks recorded with
            // different starts lie apart.
            fix(lat + i * 0.00045, 8.0, 400);
        }
    }

    // STOP, FINISH, OK
    void finish() {
        click(a.rightButton);
        click(a.leftButton);
        clickDialogOk();
    }

    TrackListActivity open(ShadowActivity.IntentForResult started, int request) {
        // The intent must target TrackListActivity and carry the expected request code before the
        // list is built from that same intent.
        assertEquals(TrackListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, started.intent).setup().get();
        // the rows are read behind a progress dialog, which closes when they show
        waitFor(() -> lastDialog(list) == null);
        return list;
    }

    // a long press on a row: its menu, then the item
    void menu(TrackListActivity list, int row, int item) {
        // The long press shows the row's menu as an AlertDialog. Clicking its list at position
        // item picks the entry, and each pump lets the UI catch up.
        list.listView.showContextMenuForChild(list.listView.getChildAt(row));
        pump(0);
        AlertDialog menu = contextMenu();
        menu.getListView().performItemClick(null, item, item);
        pump(0);
    }

    @Test
    public void trackListCourseAndDeletes() throws Exception {
        // action 7 on the left button's long press; page 1's first field is "Remaining Distance"
        root = account();
        // The preference pairs set up the left button's long press and the first data field, as
        // the comment above says.
        start("button_action_3", 7, "field-0-0", 55);
        File tracks = new File(app.getFilesDir(), "Tracks");
        // A hand-written track with summary begin=1700000000, 3723 s moving and 12345.6 m. Its
        // last-modified time is set to its end, and it shows as the last of the three rows.
        write(new File(tracks, "Lake.trk"), "T Lake\n"
            + "P 0 1700000000000 8.0000000 47.0000000 400.0 5.0 0.00 0.0 0.0 0 0 0 0\n"
            + "P 0 1700003723000 8.1000000 47.1000000 420.0 5.0 0.00 12345.6 20.0 0 0 0 0\n"
            + "S begin=1700000000 end=1700003723 moving=3723 break=0 points=2 laps=0 distance=12345.6 ascent=20.0 msg=\n");
        new File(tracks, "Lake.trk").setLastModified(1700003723000L);
        record(47.0, 3);
        finish();
        String first = a.fullTrackName;
        Thread.sleep(1100); // track names go by the second
        record(47.01, 3);
        String second = a.fullTrackName;

        // the track list while the second track records
        a.leftButton.performLongClick();
        TrackListActivity list = open(shadowOf(a).getNextStartedActivityForResult(), 9002);
        System.out.println("rows " + list.trackEntries);
        // The rows are the recording track first, then the finished one, then Lake. The names and
        // entries in the message help when the count is off.
        assertEquals(first + " " + second + " " + list.trackEntries, 3, list.listView.getCount());
        assertEquals(second + ".trk", list.trackFiles.get(0).getName());
        assertEquals(first + ".trk", list.trackFiles.get(1).getName());
        // The date uses the default time zone, as the row does. 12345.6 m shows as "12.35 km" and
        // 3723 s as "1:02 h" (62 min 3 s).
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(1700000000000L));
        assertEquals("Lake\n" + date + "   12.35 km   1:02 h", list.trackEntries.get(2));
        String before = list.trackEntries.get(0);
        assertTrue(before, before.startsWith(second + "\n"));
        // Two more fixes and a 5.5 s wait let the list refresh its recording row. The row's text
        // must change while still starting with the track's name.
        fix(47.0109, 8.0, 400);
        pump(5);
        fix(47.0114, 8.0, 400);
        Thread.sleep(5500);
        pump(0);
        System.out.println("recording row " + before.replace('\n', '|') + " -> " + list.trackEntries.get(0).replace('\n', '|'));
        assertNotEquals(before, list.trackEntries.get(0));
        assertTrue(list.trackEntries.get(0).startsWith(second + "\n"));

        // upload the finished one, delete it on the server, then once more: the server has no such track
        menu(list, 1, 2);
        File copy = new File(root, "anna/" + first + ".trk");
        TrackListActivity l = list;
        waitFor(() -> copy.exists() && dialog(l) != null && "sTracks".equals(dialog(l).title));
        menu(list, 1, 1);
        waitFor(() -> !copy.exists());
        menu(list, 1, 1);
        waitFor(() -> dialog(l) != null && "Track not found".equals(dialog(l).title));
        assertEquals(first, dialog(l).message);

        // delete: into Tracks/Trash, the row is gone
        menu(list, 2, 0);
        assertTrue(new File(tracks, "Trash/Lake.trk").exists());
        assertFalse(new File(tracks, "Lake.trk").exists());
        assertEquals(2, list.listView.getCount());
        list.finish();

        // the Courses list (menu): the chosen course is on the map, chart series 3 and "remaining"
        write(new File(app.getFilesDir(), "Courses/Ridge.trk"), "T Ridge\n"
            + "P 0 1700000000000 8.0000000 47.0000000 100.0 5.0 0.00 0.0 0.0 0 0 0 0\n"
            + "P 0 1700000060000 8.0000000 47.0009000 110.0 5.0 0.00 100.0 0.0 0 0 0 0\n"
            + "P 0 1700000120000 8.0000000 47.0018000 104.0 5.0 0.00 200.0 0.0 0 0 0 0\n"
            + "P 0 1700000180000 8.0000000 47.0027000 120.0 5.0 0.00 300.0 0.0 0 0 0 0\n");
        // Main menu item 12 opens the list in course mode under request 9008. Clicking row 0
        // finishes it, and receiveResult hands its result back to the main activity.
        a.mainMenu.onItemSelected(null, 0, 12);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        list = open(started, 9008);
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        pump(1);
        // All 4 Ridge points reach the overlay and chart series 3. Both course and remaining
        // distance are 300, the distance column of the last point.
        assertEquals(4, a.trackOverlay.coursePoints.size());
        assertEquals(4, a.altitudeChart.series.get(3).points.size());
        assertEquals(300.0, a.courseDistance, 0.0);
        assertEquals(300.0, a.remainingDistance, 0.0);
        // 100 -> 110 counts 10, the 6 m drop moves the anchor, 104 -> 120 counts 16
        assertEquals(26.0, a.courseAscent, 0.0);
        DataView remaining = (DataView) a.fieldListeners[0][0].view;
        System.out.println("remaining field: " + remaining.value);
        // Field 0,0 was set to 55 in start(), and it shows the remaining 300 as text.
        assertEquals("300", remaining.value);
    }

    // Imperial units: menu -> Tracks reads three tracks behind a progress dialog; each row gives its
    // summary's distance in miles.
    @Test
    public void imperialRowsLoadBehindProgress() throws Exception {
        // unit_system 1 switches the rows to miles.
        start("version_code", 1800, "unit_system", 1);
        for (int n = 3; n <= 5; n++) {
            Thread.sleep(1100); // track names go by the second
            // Tracks of 3, 4 and 5 fixes start at different latitudes.
            record(47.0 + n * 0.01, n);
            finish();
        }
        a.mainMenu.onItemSelected(null, 0, 11);
        TrackListActivity list = open(shadowOf(a).getNextStartedActivityForResult(), 9002);
        // The latest dialog is the one the rows were read behind. It must have closed already and
        // hold exactly one ProgressBar.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertEquals(1, find(progress.getWindow().getDecorView(), ProgressBar.class, new ArrayList<>()).size());
        assertEquals(3, list.listView.getCount());
        for (int i = 0; i < 3; i++) {
            // The regex takes the distance from the first "S " line. Dividing by 1609.344 m per
            // mile and formatting with two places must give the row's text, so 1609.344 would read
            // "   1.00 mi   ".
            String summary = lines(list.trackFiles.get(i), "S ").get(0).replaceAll(".* distance=([0-9.]+) .*", "$1");
            String miles = String.format(Locale.US, "   %.2f mi   ", Double.parseDouble(summary) / 1609.344);
            assertTrue(summary + " " + list.trackEntries.get(i), list.trackEntries.get(i).contains(miles));
        }
    }

    // The course list deletes routes on the server by "<name> xx:xx"; a Strava delete that fails
    // says so and the list stays as it was.
    @Test
    public void routeDeleteAndFailedStravaDelete() throws Exception {
        root = account();
        start();
        // strava_url points at port 1 on loopback, so the Strava delete below cannot reach a
        // server.
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putString("strava_url", "http://127.0.0.1:1").commit();
        // The server holds "Ridge 10:15.trk" and "Ridge.trk". The route delete (item 1) must
        // remove only the first, which has the time suffix.
        write(new File(root, "anna/Ridge 10:15.trk"), "T Ridge\n");
        write(new File(root, "anna/Ridge.trk"), "T Ridge\n");
        write(new File(app.getFilesDir(), "Courses/Ridge.trk"), "T Ridge\n");
        a.mainMenu.onItemSelected(null, 0, 12);
        TrackListActivity list = open(shadowOf(a).getNextStartedActivityForResult(), 9008);
        assertTrue(list.routeMode);
        menu(list, 0, 1);
        waitFor(() -> !new File(root, "anna/Ridge 10:15.trk").exists());
        assertTrue(new File(root, "anna/Ridge.trk").exists());
        // Item 4, the Strava delete, must report its failure. Once busy clears, the list still has
        // its one row.
        menu(list, 0, 4);
        waitFor(() -> dialog(list) != null && "Strava Delete".equals(dialog(list).title));
        assertEquals("Something went wrong.", dialog(list).message);
        waitFor(() -> !list.busy);
        assertEquals(1, list.listView.getCount());
    }
}
