/*
 * Robolectric tests of waypoints end to end: a long press or the Home menu item starts
 * WayPointMapActivity for a result, and the saved .wpt files appear in the track overlay and in
 * WayPointListActivity. From that list they are sent to a server folder under the account root,
 * deleted, fetched back and deleted again. srtmTile writes zipped SRTM3 tiles whose height depends
 * only on the row, so each expected altitude follows from latitude alone, and elevationFromTiles
 * checks ElevationLookup on them directly. openMap and save run in that order for each started
 * map, because its result reaches the caller only through receiveResult. Background work is
 * awaited by polling with sleep or waitFor.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;

import com.cyratia.activity.ElevationLookup;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WayPointMapActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WayPointTest extends AppRun {

    // An SRTM3 tile whose height is 100 + row (north row first).
    static void srtmTile(File folder, String name) throws Exception {
        folder.mkdirs();
        // The tile's name plus .hgt.zip holds one entry, the name plus .hgt, which is the layout
        // ElevationLookup reads from its folder in elevationFromTiles.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name + ".hgt.zip")));
        zip.putNextEntry(new ZipEntry(name + ".hgt"));
        // DataOutputStream writes each short big-endian, the byte order of SRTM .hgt samples.
        DataOutputStream out = new DataOutputStream(zip);
        // 1201 by 1201 samples with row 0 at the north edge: row 0 is 100 m and row 1200 is 1300
        // m, so latitude 49.5 in N49 is row 600 and 700 m.
        for (int row = 0; row < 1201; row++)
            for (int col = 0; col < 1201; col++) out.writeShort(100 + row);
        out.flush();
        zip.closeEntry();
        // Closing the zip writes its central directory, without which the archive cannot be read,
        // and also closes the file stream.
        zip.close();
    }

    // Runs the waypoint map the main activity asked for, saves, and hands the result back.
    WayPointMapActivity openMap(ShadowActivity.IntentForResult started) throws Exception {
        assertEquals(WayPointMapActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9003, started.requestCode);
        WayPointMapActivity map = Robolectric.buildActivity(WayPointMapActivity.class, started.intent).setup().get();
        // Polls up to 100 times at 100 ms, about 10 s in all, for the overlay's altitude to leave
        // -9999, the no-height value.
        for (int i = 0; i < 100 && map.overlay.altitude == -9999.0; i++) Thread.sleep(100);
        return map;
    }

    void save(WayPointMapActivity map, ShadowActivity.IntentForResult started) {
        // View id 2 saves, and saving must finish the activity.
        map.findViewById(2).performClick();
        assertTrue(map.isFinishing());
        // Robolectric does not deliver results by itself: this passes the map's result code and
        // intent back as the reply to started.intent, and pump(0) runs before the caller checks
        // counts and names.
        shadowOf(a).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        pump(0);
    }

    @Test
    public void addWaypointHomeListAndServer() throws Exception {
        File root = account();
        // N49E006 covers 49 to 50 N and 6 to 7 E, so every position used below falls in this local
        // tile.
        srtmTile(new File(app.getFilesDir(), "srtm3"), "N49E006");
        start();
        fix(49.5, 6.25, 300);

        // action 5 (long press on the right button): a new waypoint at the current position
        a.rightButton.performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent intent = started.intent;
        // New waypoints are named by the next number, and the latitude comes from the fix above.
        assertEquals("Waypoint 1", intent.getStringExtra("waypoint_name"));
        assertEquals(15, intent.getIntExtra("waypoint_zoom", 0));
        assertEquals(49.5, intent.getDoubleExtra("waypoint_latitude", 0), 1e-9);
        WayPointMapActivity map = openMap(started);
        // row 600 of the tile: 49.5 N
        assertEquals(700.0, map.location.getAltitude(), 0.0);
        save(map, started);
        File wpt = new File(app.getFilesDir(), "WayPoints/Waypoint 1.wpt");
        System.out.println(new String(Files.readAllBytes(wpt.toPath())));
        assertEquals(1, a.numWaypoints);
        assertEquals("Waypoint 1", a.trackOverlay.names.get(0));
        assertEquals(1, a.trackOverlay.points.size());
        a.rightButton.performLongClick();
        // This second map is never saved, so the count below grows only by the Home waypoint.
        assertEquals("Waypoint 2", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("waypoint_name"));

        // the menu's Home item: the home waypoint, saved, is the home position the map's home button uses
        a.mainMenu.onItemSelected(null, 0, 2);
        started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("Home", started.intent.getStringExtra("waypoint_name"));
        assertEquals(16, started.intent.getIntExtra("waypoint_zoom", 0));
        map = openMap(started);
        // (50 - 49.52) × 1200 = 576, so once button 1 takes the position from the map centre the
        // altitude should read 100 + 576 = 676 m.
        map.mapView.setCenter(49.52, 6.3);
        map.findViewById(1).performClick();
        for (int i = 0; i < 100 && map.overlay.altitude == -9999.0; i++) Thread.sleep(100);
        assertEquals(676.0, map.location.getAltitude(), 0.0);
        save(map, started);
        assertEquals(2, a.numWaypoints);
        assertEquals(49.52, a.homeLocation.getLatitude(), 1e-6);
        // assertSame requires the overlay to hold the very Location object set as home, not an
        // equal one.
        assertSame(a.homeLocation, a.trackOverlay.home);
        System.out.println("map centre " + a.mapView.centerLat + " " + a.mapView.centerLon);
        a.mapCenterButton.performClick();
        pump(0);
        // the map animates to home: centre plus the remaining steps
        assertFalse(a.mapView.following);
        // Centre plus remaining steps × per-step delta is where the animation ends, so the check
        // holds however far it has run.
        assertEquals(49.52, a.mapView.centerLat + a.mapView.animSteps * a.mapView.animDeltaLat, 1e-6);
        assertEquals(6.3, a.mapView.centerLon + a.mapView.animSteps * a.mapView.animDeltaLon, 1e-6);

        // the waypoint list (menu item 16)
        a.mainMenu.onItemSelected(null, 0, 16);
        Intent listIntent = shadowOf(a).getNextStartedActivity();
        WayPointListActivity list = Robolectric.buildActivity(WayPointListActivity.class, listIntent).setup().get();
        pump(0);
        // Two rows: Waypoint 1 and Home.
        assertEquals(2, list.listView.getCount());
        File server = new File(root, "anna/waypoints");

        // send all to the server (a row's menu)
        menu(list, 0, 2);
        // The upload runs in the background; the test waits until both files exist in the server
        // folder.
        waitFor(() -> server.list() != null && server.list().length == 2);
        // The uploaded copy must match the local file byte for byte.
        assertEquals(new String(Files.readAllBytes(wpt.toPath())), new String(Files.readAllBytes(new File(server, "Waypoint 1.wpt").toPath())));

        // the header's Delete removes the chosen waypoint (a row's menu chose it)
        menu(list, 1, -1);
        // Opening row 1's menu without picking an item still makes Waypoint 1 the chosen one, and
        // the list keeps its name for the delete dialog.
        assertEquals("Waypoint 1", list.dialogMessage);
        touch(list, 2131099839);
        // In this dialog the negative button carries out the delete.
        dialog(list).negativeButton.performClick();
        pump(0);
        // Only the local file goes; the server copy stays, which is what the fetch below restores.
        assertFalse(wpt.exists());
        assertEquals(1, list.listView.getCount());

        // the header's sTracks dialog fetches them back
        touch(list, 2131099838);
        dialog(list).negativeButton.performClick();
        WayPointListActivity l = list;
        // The fetch runs in the background; the count returns to 2 once the server's files are
        // written back.
        waitFor(() -> l.listView.getCount() == 2);
        assertTrue(wpt.exists());

        // delete on the server, then again: the server no longer has it
        menu(list, 0, 3);
        waitFor(() -> !new File(server, "Home.wpt").exists());
        // A second delete of the same name finds no server file and reports it in the fragment
        // tagged MyDialogFragment, with the name as message.
        menu(list, 0, 3);
        waitFor(() -> list.getFragmentManager().findFragmentByTag("MyDialogFragment") != null);
        assertEquals("No such Waypoint on server", dialog(list).title);
        assertEquals("Home", dialog(list).message);
    }

    // SRTM3 rows run north to south; a void sample or a tile that cannot be fetched gives -9999.
    @Test
    public void elevationFromTiles() throws Exception {
        File srtm = Files.createTempDirectory("srtm").toFile();
        srtmTile(srtm, "N49E006");
        // The server is port 1 on the local host, where nothing is expected to answer, so any tile
        // that must be fetched fails.
        ElevationLookup lookup = new ElevationLookup(srtm, "http://127.0.0.1:1/local/data/SRTM3/all");
        // Row = (50 - lat) × 1200: 49.99999 gives row 0 (100 m), 49.0 gives row 1200 (1300 m) and
        // 49.75 gives row 300 (400 m); longitude does not matter, since every row is flat.
        assertEquals(100.0, lookup.lookup(49.99999, 6.0), 0.0);
        assertEquals(1300.0, lookup.lookup(49.0, 6.9999), 0.0);
        assertEquals(400.0, lookup.lookup(49.75, 6.5), 0.0);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(srtm, "N48E006.hgt.zip")));
        zip.putNextEntry(new ZipEntry("N48E006.hgt"));
        DataOutputStream out = new DataOutputStream(zip);
        // -32768 is the SRTM void marker, so this tile has no height anywhere.
        for (int i = 0; i < 1201 * 1201; i++) out.writeShort(-32768);
        // Closing the data stream also finishes and closes the zip.
        out.close();
        assertEquals(-9999.0, lookup.lookup(48.5, 6.5), 0.0);
        // N47E006 is neither on disk nor fetchable, which also gives -9999, and the failed fetch
        // must leave neither the zip nor its .thr file behind.
        assertEquals(-9999.0, lookup.lookup(47.5, 6.5), 0.0);
        assertFalse(new File(srtm, "N47E006.hgt.zip").exists());
        assertFalse(new File(srtm, "N47E006.hgt.zip.thr").exists());
    }

    // A refused login: fetching reports the server's reason and closes the progress dialog.
    @Test
    public void fetchRefused() throws Exception {
        account();
        // A wrong password makes the server refuse the login.
        prefs("password", "wrong");
        File folder = Files.createTempDirectory("wp").toFile();
        // An empty temporary folder is the waypoint folder, so any file found in it afterwards
        // came from the fetch.
        Intent intent = new Intent(app, WayPointListActivity.class).putExtra("waypoint_folder", folder.getPath());
        WayPointListActivity list = Robolectric.buildActivity(WayPointListActivity.class, intent).setup().get();
        // The header's sTracks control; as in the test above, the dialog's negative button starts
        // the fetch.
        touch(list, 2131099838);
        dialog(list).negativeButton.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("fetch waypoints: Wrong password for 'anna'", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(list));
        assertEquals(0, list.listView.getCount());
        // The refused fetch must add no rows and leave no tmp.wpt in the folder.
        assertFalse(new File(folder, "tmp.wpt").exists());
    }

    // a tap on a row opens its menu; item < 0 just closes it
    void menu(WayPointListActivity list, int row, int item) {
        // The row's own child view is clicked, with its index as both position and id.
        list.listView.performItemClick(list.listView.getChildAt(row), row, row);
        pump(0);
        AlertDialog menu = contextMenu();
        // Item positions count from 0 within the menu's list.
        if (item >= 0) menu.getListView().performItemClick(null, item, item);
        // The menu is dismissed even after a choice, so no dialog stays open for the next call.
        menu.dismiss();
        pump(0);
    }
}
